/*
 * Tests the menu's Beacons near me now list by passing made-up sightings straight to the range
 * notifier that the menu's fragment registers. bluetoothDevice sets up Bluetooth LE, an enabled
 * adapter, the location permissions, and a distance rule that turns signal strength back into
 * metres, then logs in. openMenu then opens MenuActivity. Beacons are looked up in
 * app.siteBeaconList by UUID plus id2 plus id3. A first close sighting starts loading the beacon's
 * content, which sets its preview URL. A later pass puts the beacon in nearMeNowBeaconsList, and
 * it drops out once its last sighting is more than eleven seconds old.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beacons near me now: sightings fed to the range notifier the menu's fragment registers. */
public class BeaconTest extends AppTestBase {

    /**
     * siteBeaconList keys are this UUID followed by id2 and id3, so UUID + "11" is id2 1, id3 1.
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /** The radio's part: a beacon seen at a distance (metres) of a tenth of its signal loss. */
    static Beacon sighting(int minor, double metres) {
        // RSSI is round(-metres × 10). For example, 5 m gives -50, which the distance rule set in
        // bluetoothDevice turns back into 5 m. Tx power is ignored by that rule.
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                .setTxPower(0).setRssi((int) Math.round(-metres * 10)).build();
    }

    /** Lets the menu's near-me-now fragment bind, and returns the notifier it registers. */
    static RangeNotifier rangeNotifier() throws Exception {
        // The fragment registers its notifier asynchronously, so the looper is run until one
        // appears. Because bluetoothDevice removed all earlier notifiers, the first one found is
        // the menu's.
        waitFor(() -> !BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers().isEmpty());
        return BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers().iterator().next();
    }

    /** A device with Bluetooth LE, the location permission granted, and a session. */
    static void bluetoothDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Distance is -rssi/10 in integer division, so an RSSI of -45 would give 4. The sightings
        // built here always use multiples of ten.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 10);
        // The beacon manager is one per process: drop what an earlier screen registered.
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).removeAllRangeNotifiers();
        StartTest.launchAndLogIn();
    }

    private ApplicationGlobals app;
    private MenuActivity menu;

    @Before
    public void openMenu() throws Exception {
        // The device is set up before the menu is created, so Bluetooth, the permissions and the
        // session are already there when the menu's fragments start.
        bluetoothDevice();
        app = (ApplicationGlobals) RuntimeEnvironment.getApplication();
        menu = Robolectric.setupActivity(MenuActivity.class);
    }

    @Test
    public void aBeaconWithContentJoinsNearMeNowAndOpensItsPinboard() throws Exception {
        RangeNotifier notifier = rangeNotifier();
        Region region = new Region("TopicMenuRanging", null, null, null);
        // A single sighting of the lion beacon at 5 m starts the content load. The list is only
        // checked after a later pass, once the preview URL is set.
        notifier.didRangeBeaconsInRegion(Collections.singletonList(sighting(1, 5)), region);
        SiteBeacon lion = app.siteBeaconList.get(UUID + "11");
        waitFor(() -> !lion.getPreviewUrl().isEmpty());
        // This pass also reports id3 3 at 4 m, yet only the lion beacon ends up in the list.
        notifier.didRangeBeaconsInRegion(Arrays.asList(sighting(3, 4), sighting(1, 5)), region);

        assertEquals(1, app.nearMeNowBeaconsList.size());
        // The preview URL is built from the current server's base URL plus the file path, so it
        // changes with each test's server port.
        assertEquals(server.url() + "files/lion.png", app.nearMeNowBeaconsList.get(0).getPreviewUrl());
        // The count label updates asynchronously, so the test runs the looper until it reads "1".
        waitFor(() -> "1".contentEquals(((TextView) menu.findViewById(R.id.textToolMenuNMNCount)).getText()));

        menu.findViewById(R.id.textToolMenuNMNCount).performClick();
        menu.hideShowBeaconFragment(null);
        // Idling commits any pending fragment transaction before the grid is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView grid = (GridView) menu.findViewById(R.id.gridNMNTool);
        // Takes the first cell straight from the adapter and clicks it through the grid, with
        // position 0 and id 0.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Lion Beacon", ((TextView) cell.findViewById(R.id.text_name)).getText().toString());
        grid.performItemClick(cell, 0, 0);
        // The progress view is hidden once the pinboard load finishes. Only then has the beacon
        // pinboard screen been started.
        waitFor(() -> menu.findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE);
        assertEquals(PinboardBeaconActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beaconsOutOfTheirZoneAreIgnoredAndLeaveElevenSecondsAfterTheLastSighting() throws Exception {
        RangeNotifier notifier = rangeNotifier();
        Region region = new Region("TopicMenuRanging", null, null, null);
        SiteBeacon lion = app.siteBeaconList.get(UUID + "11");
        // At 9 m the lion beacon is out of its zone. Its preview stays empty, which shows that no
        // load was started.
        notifier.didRangeBeaconsInRegion(Collections.singletonList(sighting(1, 9)), region);
        assertTrue(lion.getPreviewUrl().isEmpty());
        notifier.didRangeBeaconsInRegion(Collections.singletonList(sighting(1, 5)), region);
        waitFor(() -> !lion.getPreviewUrl().isEmpty());
        notifier.didRangeBeaconsInRegion(Collections.singletonList(sighting(1, 5)), region);
        assertEquals(1, app.nearMeNowBeaconsList.size());

        // Ten seconds since the last sighting keeps the beacon, and twelve seconds drops it, which
        // brackets the eleven-second limit. An empty pass still checks every listed beacon's age.
        lion.setTimestamp(System.currentTimeMillis() - 10000);
        notifier.didRangeBeaconsInRegion(Collections.emptyList(), region);
        assertEquals(1, app.nearMeNowBeaconsList.size());
        lion.setTimestamp(System.currentTimeMillis() - 12000);
        notifier.didRangeBeaconsInRegion(Collections.emptyList(), region);
        assertEquals(0, app.nearMeNowBeaconsList.size());
    }

    @Test
    public void everyKnownBeaconInRangeOfAPassIsHandled() throws Exception {
        RangeNotifier notifier = rangeNotifier();
        Region region = new Region("TopicMenuRanging", null, null, null);
        SiteBeacon lion = app.siteBeaconList.get(UUID + "11"), penguin = app.siteBeaconList.get(UUID + "14");
        // Each beacon has its own zone: the penguin at 20 m counts, while the lion at 9 m did not
        // in the test above.
        notifier.didRangeBeaconsInRegion(Arrays.asList(sighting(4, 20), sighting(1, 5)), region);
        waitFor(() -> !lion.getPreviewUrl().isEmpty() && !penguin.getPreviewUrl().isEmpty());
        notifier.didRangeBeaconsInRegion(Arrays.asList(sighting(4, 20), sighting(1, 5)), region);
        // The list order is lion then penguin, even though the pass reported the penguin first.
        assertEquals(Arrays.asList(lion, penguin), app.nearMeNowBeaconsList);
    }

    @Test
    public void beaconsWithoutAPrimaryOrAnInternalIdLinkToNoOther() throws Exception {
        // The replace calls must match the file's exact text, including a newline and four spaces
        // of indent. If the XML layout changes, they silently remove nothing.
        String locations = new String(Files.readAllBytes(Paths.get("stubs/data/locations.xml")), "UTF-8");
        serveData("locations.xml", locations.replace("<key>internalId</key>\n    <integer>2</integer>", "").replace("<key>internalId</key>\n    <integer>6</integer>", ""));
        // Logging in again reloads the locations from the edited copy that the restarted server
        // now serves.
        StartTest.launchAndLogIn();
        // With the internalId entries 2 and 6 removed, beacons 12 and 14 keep their own names.
        assertEquals("Trail Gate", app.siteBeaconList.get(UUID + "12").getName(app, app));
        assertEquals("Penguin Beacon", app.siteBeaconList.get(UUID + "14").getName(app, app));
    }
}
