/*
 * Stand-in for the Unity player that hosts the app's AR experience. Unity is a whole engine and is
 * not rebuilt here: this plain screen only shows that it was opened with the "appLanguage" extra.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("AR player (stand-in), language: " + getIntent().getStringExtra("appLanguage"));
        setContentView(text);
    }
}
