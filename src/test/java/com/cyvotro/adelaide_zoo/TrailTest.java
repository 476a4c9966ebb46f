package com.cyvotro.adelaide_zoo;

import android.widget.ListView;

import com.cyvotro.adelaide_zoo.deployment_config.TopicIDs;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;

import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Trails: choosing one, names that follow it, and the activation of the locked ones. */
public class TrailTest extends AppTestBase {

    private ApplicationGlobals app;

    @Before
    public void logIn() throws Exception {
        BeaconTest.bluetoothDevice();
        app = (ApplicationGlobals) RuntimeEnvironment.getApplication();
    }

    private static String choose(int position) {
        TrailActivity trails = Robolectric.setupActivity(TrailActivity.class);
        ListView list = (ListView) trails.findViewById(R.id.listTrails);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(trails).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void generalTrailIsSelectedAndBeaconNamesFollowIt() {
        assertEquals(MenuActivity.class.getName(), choose(0));
        assertEquals(TopicIDs.TRAIL_1_REQUEST, app.selectedTrailRequest);
        assertEquals("Lions", app.siteBeaconList.get(BeaconTest.UUID + "11").getName(app, app));
    }

    @Test
    public void lockedTrailOpensAfterAnActivationBeaconIsSeen() throws Exception {
        assertEquals(TrailActivationActivity.class.getName(), choose(1));
        TrailActivationActivity activation = Robolectric.setupActivity(TrailActivationActivity.class);
        BeaconTest.rangeNotifier().didRangeBeaconsInRegion(Collections.singletonList(BeaconTest.sighting(2, 5)), new Region("r", null, null, null));

        assertEquals(MenuActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TopicIDs.TRAIL_2_REQUEST, app.selectedTrailRequest);
        assertEquals("Lions (threatened)", app.siteBeaconList.get(BeaconTest.UUID + "11").getName(app, app));
        assertEquals(MenuActivity.class.getName(), choose(1));
    }

    @Test
    public void expiredActivationToastsIsClearedAndAsksAgain() {
        OfflineHelpers prefs = new OfflineHelpers(app);
        prefs.saveLongToSharedPrefs(TopicIDs.TRAIL_3_REQUEST, System.currentTimeMillis() - 25L * 3600 * 1000);
        assertEquals(TrailActivationActivity.class.getName(), choose(2));
        assertEquals(app.getString(R.string.trail_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.checkIfKeyExistsInPrefs(TopicIDs.TRAIL_3_REQUEST));
    }
}
