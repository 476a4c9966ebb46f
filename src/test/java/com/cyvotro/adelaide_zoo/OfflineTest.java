/*
 * Runs the offline download as a user would, with the test doing Android's part. DownloadActivity
 * queues each file with DownloadManager and keeps the request ids as strings in
 * app.downloadRequestList. The shadow manager transfers nothing, so complete() copies each file
 * from its URI to its destination, sets the status, broadcasts the completion and runs the main
 * looper so the app's receivers act. The tests then check the offline mode preference and the
 * screen started at the end, browsing from saved files once the server is stopped, and cancelling.
 * They also cover completions that arrive after the screen is gone, a sync with nothing to fetch,
 * and failed downloads or requests.
 */
package com.cyvotro.adelaide_zoo;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.services.LocationMonitoringService;

import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline download with DownloadManager's transfers done as the system would, then offline browsing. */
public class OfflineTest extends AppTestBase {

    /**
     * The application object the screens share; the tests read its download list and offline state
     * directly.
     */
    private ApplicationGlobals app;

    @Before
    public void logIn() throws Exception {
        StartTest.launchAndLogIn();
        app = (ApplicationGlobals) RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the system DownloadManager, through which queued requests are looked up by id.
     */
    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The system's part: fetches a queued file into its destination and reports it ended with the status. */
    private void complete(String id, int status) throws Exception {
        // Ids are kept as strings in the app's list, so they are parsed to the long ids
        // DownloadManager uses.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(Long.parseLong(id)));
        File destination = new File(request.getDestination().getPath());
        // The destination folders may not exist yet, and the copy below needs the parent folder.
        destination.getParentFile().mkdirs();
        // Fetches the queued URI from the test server; REPLACE_EXISTING lets a file be fetched
        // again over an earlier copy.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(status);
        // The broadcast names the finished id. Idling the main looper lets the receivers, and any
        // screen they start, run before this method returns.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.parseLong(id)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void completeDownloads() throws Exception {
        // Loops over a copy, since the app's completion handling runs inside each call and may
        // change the list.
        for (String id : new ArrayList<>(app.downloadRequestList))
            complete(id, DownloadManager.STATUS_SUCCESSFUL);
    }

    private DownloadActivity downloadAll() throws Exception {
        DownloadActivity download = Robolectric.setupActivity(DownloadActivity.class);
        TextView progress = (TextView) download.findViewById(R.id.textProgress);
        // Queuing counts as done once queuingFinished is set and the progress text shows the files
        // remaining.
        waitFor(() -> download.queuingFinished && progress.getText().toString().contains(download.getString(R.string.files_remaining)));
        return download;
    }

    @Test
    public void everythingIsSavedAndQueuedOnceThenOfflineModeOpensTheMenu() throws Exception {
        // An empty list for beacon-1-4 gives one beacon nothing to save, which the ranging at the
        // end relies on.
        serveData("pinned/beacon-1-4.xml", "<array/>");
        BeaconTest.bluetoothDevice();
        DownloadActivity download = downloadAll();
        int queued = app.downloadRequestList.size();
        assertEquals(queued, download.totalDownloads);
        // The progress text leads with the queued count; for example, 12 queued gives text
        // starting with "12 ".
        assertTrue(((TextView) download.findViewById(R.id.textProgress)).getText().toString().startsWith(queued + " "));
        for (String id : app.downloadRequestList)
            assertTrue(shadowOf(downloads().getRequest(Long.parseLong(id))).getDestination().getPath().contains("/AdelaideZoo/"));

        completeDownloads();
        // Once all downloads succeed, offline mode is saved, the menu opens, and saved documents
        // such as the visitor guide are on external storage.
        assertTrue(new OfflineHelpers(app).getBooleanFromSharedPrefs("offlineMode", false));
        assertEquals(MenuActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "AdelaideZoo/docs/Visitor guide.pdf").exists());

        // Offline browsing: the server is gone and everything comes from the saved files.
        server.stop();
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        // The new menu takes offline mode from the saved preference.
        assertTrue(app.offlineMode);
        menu.findViewById(R.id.layoutNavMenuInfo).performClick();
        Intent topic = shadowOf(menu).getNextStartedActivity();
        assertEquals(PinboardActivity.class.getName(), topic.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ElockerItem map = ((ArrayList<ElockerItem>) topic.getSerializableExtra("itemsList")).get(2);
        // The third item of the info topic has its preview saved locally.
        assertTrue(map.getLocalPreviewLocation(app).exists());

        menu.findViewById(R.id.layoutMenuShortcut1).performClick();
        assertEquals(EventsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.selectedTopicID = 0;
        menu.findViewById(R.id.layoutMenuShortcut3).performClick();
        Intent food = shadowOf(menu).getNextStartedActivity();
        // Offline, the food shortcut lists two saved items.
        assertEquals(2, ((ArrayList<?>) food.getSerializableExtra("itemsList")).size());

        // Starts the location service with flags 0 and start id 1.
        LocationMonitoringService service = Robolectric.buildService(LocationMonitoringService.class).create().startCommand(0, 1).get();
        Location here = new Location("fused");
        here.setLongitude(138.6066);
        here.setLatitude(-34.9134);
        // Feeds a fix straight to the service's listener; the first nearby location's preview must
        // then be a saved file.
        service.new MyLocationListener().onLocationChanged(here);
        assertTrue(app.nearMeNowGeoList.get(0).getLocalPreviewUrl().exists());

        // A beacon without saved items is passed over; the lion beacon's saved items show, also
        // after its linked east beacon is seen.
        BeaconTest.rangeNotifier().didRangeBeaconsInRegion(Arrays.asList(BeaconTest.sighting(4, 20), BeaconTest.sighting(1, 5), BeaconTest.sighting(3, 4)), new Region("TopicMenuRanging", null, null, null));
        SiteBeacon lion = app.siteBeaconList.get(BeaconTest.UUID + "11");
        // Only the lion beacon ends up in the near-me list.
        assertEquals(Collections.singletonList(lion), app.nearMeNowBeaconsList);
        assertTrue(lion.getLocalPreviewUrl().exists());
        menu.hideShowBeaconFragment(null);
        // Opening the beacon panel and idling lets its grid fill before the first cell is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView grid = (GridView) menu.findViewById(R.id.gridNMNTool);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent beacon = shadowOf(menu).getNextStartedActivity();
        assertEquals(PinboardBeaconActivity.class.getName(), beacon.getComponent().getClassName());
        // The beacon screen receives the lion beacon's two saved items.
        assertEquals(2, ((ArrayList<?>) beacon.getSerializableExtra("itemsList")).size());
    }

    @Test
    public void offlineWhileADownloadRunsToastsAndCancelReturnsToPrepare() throws Exception {
        DownloadActivity download = downloadAll();
        PrepareActivity prepare = Robolectric.setupActivity(PrepareActivity.class);
        shadowOf(prepare).clearNextStartedActivities();
        prepare.findViewById(R.id.layoutOffline).performClick();
        // While a download runs, the offline choice only shows a toast and starts nothing.
        assertEquals(prepare.getString(R.string.already_downloading), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(prepare).getNextStartedActivity());

        // Kept to check that the request is removed from DownloadManager after cancelling.
        long first = Long.parseLong(app.downloadRequestList.get(0));
        download.findViewById(R.id.layoutCancel).performClick();
        // Cancelling empties the app's queue, removes the queued request, returns to Prepare and
        // leaves no offline mode key.
        assertTrue(app.downloadRequestList.isEmpty());
        assertEquals(null, downloads().getRequest(first));
        assertEquals(PrepareActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new OfflineHelpers(app).checkIfKeyExistsInPrefs("offlineMode"));
        // With nothing downloading, the offline choice opens the download screen again.
        prepare = Robolectric.setupActivity(PrepareActivity.class);
        prepare.findViewById(R.id.layoutOffline).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCompletionAfterTheScreenIsGoneIsHandledByTheManifestReceiverAlsoAcrossARestart() throws Exception {
        DownloadActivity download = downloadAll();
        // finish and onDestroy together stand for the screen going away, so the completions that
        // follow must be handled without it.
        download.finish();
        download.onDestroy();
        ArrayList<String> ids = new ArrayList<>(app.downloadRequestList);
        complete(ids.get(0), DownloadManager.STATUS_SUCCESSFUL);
        app.downloadRequestList.clear(); // the process restarts
        // These completions carry ids that the app's list no longer holds, yet the sync must still
        // end in offline mode.
        for (String id : ids.subList(1, ids.size()))
            complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(new OfflineHelpers(app).getBooleanFromSharedPrefs("offlineMode", false));
        Intent menu = shadowOf(app).getNextStartedActivity();
        // The application may have started other screens first; they are skipped until the menu is
        // found or none remain.
        while (menu != null && !MenuActivity.class.getName().equals(menu.getComponent().getClassName()))
            menu = shadowOf(app).getNextStartedActivity();
        assertTrue(menu != null);
    }

    @Test
    public void nothingToFetchOpensTheMenuAtOnce() throws Exception {
        // These topic, location and beacon lists all come back empty, leaving nothing to queue.
        serveData("pinned/topic-2.xml", "<array/>", "pinned/topic-3.xml", "<array/>", "pinned/topic-4.xml", "<array/>",
                "pinned/topic-8.xml", "<array/>", "pinned/topic-11.xml", "<array/>", "pinned/location-101.xml", "<array/>", "pinned/location-102.xml", "<array/>",
                "pinned/beacon-1-1.xml", "<array/>", "pinned/beacon-1-4.xml", "<array/>");
        StartTest.launchAndLogIn();
        DownloadActivity download = Robolectric.setupActivity(DownloadActivity.class);
        // With nothing queued, the screen finishes by itself, opening the menu and saving offline
        // mode.
        waitFor(download::isFinishing);
        assertEquals(MenuActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new OfflineHelpers(app).getBooleanFromSharedPrefs("offlineMode", false));
    }

    @Test
    public void aFailedLastDownloadOrAFailedRequestEndsTheSyncOnThePrepareScreen() throws Exception {
        DownloadActivity download = downloadAll();
        ArrayList<String> ids = new ArrayList<>(app.downloadRequestList);
        shadowOf(app).clearNextStartedActivities();
        for (String id : ids)
            complete(id, id.equals(ids.get(ids.size() - 1)) ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(PrepareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A failed download removes both the in-progress key and the offline mode key.
        assertFalse(new OfflineHelpers(app).checkIfKeyExistsInPrefs("downloadInProgress"));
        assertFalse(new OfflineHelpers(app).checkIfKeyExistsInPrefs("offlineMode"));

        // A dict where a list is expected makes the topic-8 request fail before any download is
        // queued.
        serveData("pinned/topic-8.xml", "<dict/>");
        StartTest.launchAndLogIn();
        DownloadActivity failing = Robolectric.setupActivity(DownloadActivity.class);
        waitFor(failing::isFinishing);
        assertEquals(PrepareActivity.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.downloadRequestList.isEmpty());
        // The failed request ends on Prepare with an empty queue and no in-progress key.
        assertFalse(new OfflineHelpers(app).checkIfKeyExistsInPrefs("downloadInProgress"));
    }
}
