package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.widget.MediaController;

/**
 * A MediaController that ignores every hide() call, including its own timed ones.
 */
public class MediaControllerAlwaysVisible extends MediaController {

    public MediaControllerAlwaysVisible(Context context) {
        super(context);
    }

    @Override
    public void hide() {
        // Keep the controller visible; use hideController() to hide it
    }

    public void hideController() {
        super.hide();
    }
}
