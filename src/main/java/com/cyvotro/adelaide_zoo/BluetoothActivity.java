/*
 * Shows the Bluetooth layout and offers a single action: moving on to LocationActivity with a
 * slide animation.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;

public class BluetoothActivity extends Activity {

    private static final String TAG = "BluetoothActivity";

    ApplicationGlobals appglobals;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
    }

    /**
     * Has the public void (View) form that a layout onClick attribute calls; only the next image
     * reacts.
     */
    public void itemSelected(View v) {
        switch (v.getId()) {
            case R.id.imageNext:
                Intent locationIntent = new Intent(BluetoothActivity.this, LocationActivity.class);
                startActivity(locationIntent);
                // Finishing removes this screen from the back stack, so pressing back from the
                // location screen does not return here.
                finish();
                // Called right after starting and finishing, so the slide-in-right, slide-out-left
                // pair replaces the default transition.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }
}
