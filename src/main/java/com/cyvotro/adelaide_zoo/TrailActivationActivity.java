package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.os.Bundle;

import com.cyvotro.adelaide_zoo.deployment_config.TopicIDs;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

/**
 * Ranges for a trail activation beacon through the NearMeNowFragment its layout holds. A sighting
 * activates the trail the beacon names for 24 hours, selects it and opens the menu.
 */
public class TrailActivationActivity extends NavDrawerBaseActivity implements LoadPinboardTask.LoadPinboardInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trail_activation);
        super.onCreateDrawer();
    }

    public void activateBeaconFound(String activationTrail) {
        String trail = activationTrail.contains(TopicIDs.TRAIL_2_REQUEST) ? TopicIDs.TRAIL_2_REQUEST : TopicIDs.TRAIL_3_REQUEST;
        new OfflineHelpers(this).saveActivationDate(trail);
        appglobals.selectedTrailRequest = trail;

        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
