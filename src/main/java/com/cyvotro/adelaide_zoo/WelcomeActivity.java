/*
 * Shows the welcome screen and moves on to LocationActivity when its next image is selected.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;

public class WelcomeActivity extends Activity {

    ApplicationGlobals appglobals;
    private static final String TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
    /**
     * Dispatches on view id. Only imageNext is handled: it starts LocationActivity and finishes
     * this screen, so going back does not return here. Other ids are ignored.
     */
    public void itemSelected(View view)
    {
        switch(view.getId())
        {
            case R.id.imageNext:
                Intent intent = new Intent(this, LocationActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }
}
