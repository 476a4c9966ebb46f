/*
 * Drives the map screen against served data after a real login. openMap starts MapActivity and
 * checks that it loaded the bundled page. It then calls onPageFinished itself, because the WebView
 * shadow runs no page, and waits until the activity either finishes or makes its last setup call.
 * The tests read the saved data files through local, push a GPS fix by broadcast and tap locations
 * through the JavaScript interface. They also vary the server files' dates, contents and presence,
 * and record every URL given to the page to check that text arrives unchanged. The server and wait
 * helpers are inherited from AppTestBase.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.MapData;
import com.cyvotro.adelaide_zoo.services.LocationMonitoringService;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen: its page, the data files it fetches and pushes in, taps and GPS fixes. */
public class MapTest extends AppTestBase {

    @Before
    public void logIn() throws Exception {
        // Each test starts logged in. Tests that change the served data log in again afterwards so
        // that the new data is used.
        StartTest.launchAndLogIn();
    }

    /** Opens the map and finishes its page as the WebView would, then waits for the loads. */
    private static MapActivity openMap() throws Exception {
        MapActivity map = Robolectric.setupActivity(MapActivity.class);
        WebView page = (WebView) map.findViewById(R.id.webViewMap);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("file:///android_asset/map/index.html", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        // Either outcome ends the wait. The finishing check covers the error path in
        // failingMapListToastsAndCloses, and the initFilterOptions call covers a normal load,
        // where it is the last URL given to the page.
        waitFor(() -> map.isFinishing() || "javascript:initFilterOptions();".equals(shadow.getLastLoadedUrl()));
        return map;
    }

    private static String local(String file) throws Exception {
        // Reads a saved map data file whole, with the platform default charset, from the folder
        // MapData reports.
        return new String(Files.readAllBytes(new File(MapData.getMapDataFolder(), file).toPath()));
    }

    @Test
    public void mapFetchesItsDataPushesItInAndOpensATappedLocation() throws Exception {
        MapActivity map = openMap();
        // Each of the five saved files must begin with "var ", that is, be stored as a script
        // assignment.
        for (String file : new String[]{"backbone_json.js", "labels_json.js", "locations_list_def.js", "routing_json.js", "static_markers_json.js"})
            assertTrue(file, local(file).startsWith("var "));
        // A non-empty backboneLMD preference shows that the fetch recorded a value for the
        // backbone file.
        assertFalse(new OfflineHelpers(map).getStringFromSharedPrefs("backboneLMD", "").isEmpty());

        // The service's static last fix is set before the broadcast so that the map reads this fix
        // when it handles the update.
        LocationMonitoringService.lastKnownLocation = new Location("gps");
        LocationMonitoringService.lastKnownLocation.setLongitude(138.6066);
        LocationMonitoringService.lastKnownLocation.setLatitude(-34.9134);
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent(LocationMonitoringService.ACTION_LOCATION_UPDATED_BROADCAST));
        waitFor(() -> shadowOf(map.webViewMap).getLastLoadedUrl().contains("updateUserLocationLonLat"));
        // Coordinates reach the page longitude first: setLongitude 138.6066 and setLatitude
        // -34.9134 become [138.6066,-34.9134].
        assertEquals("javascript:appConnector.updateUserLocationLonLat([138.6066,-34.9134]);", shadowOf(map.webViewMap).getLastLoadedUrl());

        // Cleared so that the next getNextStartedActivity returns what the tap starts.
        shadowOf(map).clearNextStartedActivities();
        map.JSInterface.mapLocationClicked("101");
        // The tap loads a pinboard behind the progress view; once that view is hidden, the started
        // screen can be read.
        waitFor(() -> map.findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE);
        Intent folder = shadowOf(map).getNextStartedActivity();
        assertEquals(PinboardFolderViewActivity.class.getName(), folder.getComponent().getClassName());
        // Location 101 leads to the folder screen, carrying an ElockerItem named Lions, while 102
        // below leads to the single item screen.
        assertEquals("Lions", ((ElockerItem) folder.getSerializableExtra("selectedItem")).getName());

        map.JSInterface.mapLocationClicked("102");
        waitFor(() -> map.findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE);
        Intent item = shadowOf(map).getNextStartedActivity();
        assertEquals(PinboardItemViewActivity.class.getName(), item.getComponent().getClassName());
    }

    @Test
    public void aDataFileIsFetchedAgainAtTheStartAndOnTheMapOnlyWhenTheServerHasALaterOne() throws Exception {
        String[] files = {"labels_json.js", "static_markers_json.js"};
        Path data = serveData();
        ApplicationGlobals app = (ApplicationGlobals) RuntimeEnvironment.getApplication();
        // Later than the sample files' dates the login stored, the same again, then a later day
        // at an earlier hour: fetched, kept, fetched.
        String[] dates = {"2099-03-04T18:00:00Z", "2099-03-04T18:00:00Z", "2099-03-09T09:00:00Z"};
        for (int i = 0; i < dates.length; i++) {
            for (String file : files)
                Files.setLastModifiedTime(data.resolve("maps/3/" + file), FileTime.from(Instant.parse(dates[i])));
            StartTest.launchAndLogIn();
            // Cleared before each round so that openMap loads the map data anew instead of reusing
            // the previous round's.
            app.mapData = null;
            openMap();
            for (String file : files) {
                // Only round 1, whose date equals the stored one, keeps the marked local copy;
                // rounds 0 and 2 replace it with the server's file.
                assertEquals(file + " " + i, i == 1, local(file).contains("local"));
                // Overwrites the saved file with a marker, for example var labels_json = {"local":
                // 1};, so the next round can tell a kept copy from a fetched one.
                Files.write(new File(MapData.getMapDataFolder(), file).toPath(), ("var " + file.replace(".js", "") + " = {\"local\": 1};").getBytes());
            }
        }
        // A 12-hour clock reads 12:30 as 00:30.
        assertTrue(MapData.isServerDateNewer("Mon Mar 09 12:30:00 +0000 2026", "Mon Mar 09 09:00:00 +0000 2026"));
    }

    @Test
    public void anEmptyStaticMarkersFileLeavesNoMarkersAndTheStartGoesOn() throws Exception {
        // The static markers file is served with an empty body, and the login must still reach the
        // screen whose next button shows.
        serveData("maps/3/static_markers_json.js", "");
        assertEquals(View.VISIBLE, StartTest.launchAndLogIn().findViewById(R.id.imageNext).getVisibility());
        // No markers are parsed, so the shared geoLocationList ends up empty.
        assertTrue(MapData.geoLocationList.isEmpty());
    }

    @Test
    public void failingMapListToastsAndCloses() throws Exception {
        // The backbone file is served as null, which this test expects to make the map's data load
        // fail.
        serveData("maps/3/backbone_json.js", null);
        StartTest.launchAndLogIn();
        MapActivity map = openMap();
        // openMap returned through its finishing branch, and the toast carries the map data error
        // text.
        assertTrue(map.isFinishing());
        assertEquals(map.getString(R.string.map_data_error), ShadowToast.getTextOfLatestToast());
    }

    /** Records every URL the map's page is given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects URLs from every WebView instance and keeps them between tests;
         * the test clears it before use.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Passes each URL on so that the shadow still tracks the last loaded URL that openMap
            // waits on.
            super.loadUrl(url);
        }
    }

    @Config(shadows = RecordingWebView.class)
    @Test
    public void serverTextReachesThePageIntactInMarkersAndInLargeDataSentInChunks() throws Exception {
        // The name holds an apostrophe and a JSON-escaped backslash, and 200,000 'x' characters of
        // padding make the data large enough to reach the page as appendTempString pieces.
        String labels = "{\"name\": \"Lion's den \\\\ east\", \"pad\": \"" + new String(new char[200000]).replace('\0', 'x') + "\"}";
        String summary = "Say \"roar\" \\ loudly";
        serveData("maps/3/labels_json.js", "var labels_json =" + labels + ";",
                "pinned/map-3.xml", new String(Files.readAllBytes(Paths.get("stubs/data/pinned/map-3.xml"))).replace("Coffee and cake", summary));
        StartTest.launchAndLogIn();
        // Drops the URLs recorded during login so that only the map's calls remain.
        RecordingWebView.urls.clear();
        openMap();

        String append = "javascript:appConnector.appendTempString('labelsJSON',", markers = "javascript:appConnector.setActivePinboardMarkersJSON(JSON.stringify(";
        StringBuilder sent = new StringBuilder();
        JSONObject markersSent = null;
        for (String url : RecordingWebView.urls) {
            if (url.startsWith(append))
                sent.append((String) new JSONTokener(url.substring(append.length(), url.length() - 2)).nextValue());
            if (url.startsWith(markers))
                markersSent = new JSONObject(url.substring(markers.length(), url.length() - 3));
        }
        assertEquals(labels, sent.toString());
        // After the pieces arrive, the page is told to take its labels from the assembled
        // temporary data.
        assertTrue(RecordingWebView.urls.contains("javascript:appConnector.setLabelsJSON(appConnector.tempData['labelsJSON']);"));
        // The first marker's popupText must match the summary exactly, quotes and backslash
        // included.
        assertEquals(summary, markersSent.getJSONObject(markersSent.keys().next()).getString("popupText"));
    }
}
