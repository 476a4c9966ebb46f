/*
 * Lists the trails, and on a tap either selects the trail and opens the menu, or opens
 * TrailActivationActivity for a trail that needs an activation and has none that is valid. On both
 * paths this screen finishes and slides out to the left.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvotro.adelaide_zoo.deployment_config.TopicIDs;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;

/**
 * Picks the trail that beacon names follow. Threatened Species and Career Trail open only within
 * 24 hours of their activation; otherwise TrailActivationActivity looks for an activation beacon.
 */
public class TrailActivity extends Activity {

    /**
     * Order matters: the tapped list position indexes this array directly.
     */
    private static final String[] TRAILS = {TopicIDs.TRAIL_1_REQUEST, TopicIDs.TRAIL_2_REQUEST,
            TopicIDs.TRAIL_3_REQUEST, TopicIDs.TRAIL_4_REQUEST};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trail);

        ListView listTrails = (ListView) findViewById(R.id.listTrails);
        listTrails.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TRAILS));
        listTrails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches an index of TRAILS because the adapter shows this same array.
                selectTrail(TRAILS[position]);
            }
        });
    }

    private void selectTrail(String trail) {
        // Only the second and third trails need activation. contentEquals compares text, so an
        // equal string built elsewhere still matches.
        boolean needsActivation = trail.contentEquals(TopicIDs.TRAIL_2_REQUEST) || trail.contentEquals(TopicIDs.TRAIL_3_REQUEST);
        // An activation that is absent or no longer valid sends the user to look for an activation
        // beacon instead of selecting the trail.
        if (needsActivation && !new OfflineHelpers(this).isTrailActivatedAndValid(this, trail)) {
            startActivity(new Intent(this, TrailActivationActivity.class));
        } else {
            ((ApplicationGlobals) getApplication()).selectedTrailRequest = trail;
            Intent intent = new Intent(this, MenuActivity.class);
            // CLEAR_TOP brings an existing MenuActivity in the task forward and removes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // finish runs on both branches, so Back never returns to this list.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
