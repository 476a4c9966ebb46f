/*
 * Tests the collection screen. logIn logs in and keeps the first item of topic 8. favourite()
 * serializes an item into the Capture/Favourites folder as a .favourite file, which the collection
 * then lists. row() builds a list row from the adapter, and tap() clicks a row through the
 * ListView. The tests cover the media filter with its ordering, sharing and editors, reopening a
 * favourite online from the server and offline from saved item arrays, and the toasts shown when
 * the item no longer exists.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The collection: its two filters, the editors and shares it opens, and favourites reopened. */
public class CollectionTest extends AppTestBase {

    private ElockerItem lions;

    @SuppressWarnings("unchecked")
    @Before
    public void logIn() throws Exception {
        StartTest.launchAndLogIn();
        lions = ((ArrayList<ElockerItem>) new PinboardTest.Loader().load("topic", 8).getSerializableExtra("itemsList")).get(0);
    }

    private static void favourite(ElockerItem item, String name) throws Exception {
        // The file name is name + ".favourite" in the public data folder's Capture/Favourites
        // subfolder. Its contents are the item in Java serialization.
        File dir = OfflineHelpers.getPublicDataFolder(RuntimeEnvironment.getApplication(), "/Capture/Favourites/");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name + ".favourite")))) {
            out.writeObject(item);
        }
    }

    private static View row(CollectionActivity collection, int position) {
        ListView list = (ListView) collection.findViewById(R.id.listCollection);
        // A null convertView makes the adapter build a new view on every call, so each call to row
        // returns a separate view.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(CollectionActivity collection, int position) {
        ListView list = (ListView) collection.findViewById(R.id.listCollection);
        // The item id passed is the same as the position.
        list.performItemClick(row(collection, position), position, position);
    }

    @Test
    public void mediaListsCapturesNewestFirstAndOpensTheirEditors() throws Exception {
        CaptureVideoObject video = new CaptureVideoObject();
        // The video is given an empty name and a fixed 2020 timestamp. The text file, created
        // after it, sorts above it.
        video.createVideoFile(RuntimeEnvironment.getApplication(), "");
        video.setTimestamp("Jan 01 2020 - 10:00:00 AM");
        video.saveExtraFields(RuntimeEnvironment.getApplication());
        CaptureTextObject text = new CaptureTextObject();
        text.createTextFile(RuntimeEnvironment.getApplication(), "Lions");
        text.setDescription("Big and sleepy");
        text.saveTextFields(RuntimeEnvironment.getApplication());

        CollectionActivity collection = Robolectric.setupActivity(CollectionActivity.class);
        // The list stays hidden until a filter is chosen.
        assertEquals(View.GONE, collection.findViewById(R.id.listCollection).getVisibility());
        collection.findViewById(R.id.layoutFilterMedia).performClick();
        assertEquals(2, ((ListView) collection.findViewById(R.id.listCollection)).getAdapter().getCount());
        // The text capture made with "Lions" is titled "Challenge - Lions" and comes first, while
        // the older video comes second.
        assertEquals("Challenge - Lions", ((TextView) row(collection, 0).findViewById(R.id.textCollectionTitle)).getText().toString());
        assertEquals("Jan 01 2020 - 10:00:00 AM", ((TextView) row(collection, 1).findViewById(R.id.textCollectionTimestamp)).getText().toString());

        row(collection, 0).findViewById(R.id.imageShare).performClick();
        Intent chooser = shadowOf(collection).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing a text capture sends its description as EXTRA_TEXT inside a chooser intent.
        assertEquals("Big and sleepy", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(collection, 1);
        // Idling commits the fragment transaction that the tap started, so the video editor is in
        // the tools container.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(collection.getSupportFragmentManager().findFragmentById(R.id.tools_fragment_container) instanceof CaptureEditVideoFragment);
    }

    @Test
    public void favouriteReopensItsItemFromTheServer() throws Exception {
        favourite(lions, "Lions");
        CollectionActivity collection = Robolectric.setupActivity(CollectionActivity.class);
        assertEquals("Lions", ((TextView) row(collection, 0).findViewById(R.id.textCollectionTitle)).getText().toString());
        tap(collection, 0);
        // The collection finishes itself once it has loaded the item and started the folder
        // screen, so this wait covers the server round trip.
        waitFor(collection::isFinishing);
        Intent folder = shadowOf(collection).getNextStartedActivity();
        assertEquals(PinboardFolderViewActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(lions.getObjectReferenceId(), ((ElockerItem) folder.getSerializableExtra("selectedItem")).getObjectReferenceId());
    }

    @Test
    public void favouriteGoneFromServerOrSavedFilesToasts() throws Exception {
        // Topic 8 now serves an empty array. Logging in again makes the app use the restarted
        // server.
        serveData("pinned/topic-8.xml", "<array/>");
        StartTest.launchAndLogIn();
        favourite(lions, "Lions");
        CollectionActivity online = Robolectric.setupActivity(CollectionActivity.class);
        tap(online, 0);
        waitFor(() -> online.findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE);
        // The favourite's item is missing from the server's list for its topic, which gives the
        // removed-from-server toast.
        assertEquals(online.getString(R.string.item_removed_from_server), ShadowToast.getTextOfLatestToast());

        new OfflineHelpers(RuntimeEnvironment.getApplication()).saveBooleanToSharedPrefs("offlineMode", true);
        // Offline, the saved item array for topic 8 is empty, so the item cannot be found and a
        // different toast is shown.
        new TopicOrBeaconOrGeoLocationArrayObject().saveTopicElockerItemArray(RuntimeEnvironment.getApplication(), new ArrayList<>(), 8);
        CollectionActivity offline = Robolectric.setupActivity(CollectionActivity.class);
        ((com.cyvotro.adelaide_zoo.globals.ApplicationGlobals) offline.getApplication()).offlineMode = true;
        tap(offline, 0);
        assertEquals(offline.getString(R.string.item_no_longer_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGeoLocationFavouriteReopensFromItsSavedLocationOffline() throws Exception {
        // Setting a parent geo location of 101 makes the favourite look for its item among the
        // items saved for location "101".
        lions.setParentGeoLocationId(101);
        favourite(lions, "Lions");
        ArrayList<ElockerItem> saved = new ArrayList<>();
        saved.add(lions);
        new TopicOrBeaconOrGeoLocationArrayObject().saveGeoLocationElockerItemArray(RuntimeEnvironment.getApplication(), saved, "101");
        new OfflineHelpers(RuntimeEnvironment.getApplication()).saveBooleanToSharedPrefs("offlineMode", true);
        CollectionActivity offline = Robolectric.setupActivity(CollectionActivity.class);
        ((com.cyvotro.adelaide_zoo.globals.ApplicationGlobals) offline.getApplication()).offlineMode = true;
        tap(offline, 0);
        // Offline, the folder screen is started at once from the saved array, so no wait comes
        // before the check.
        assertEquals(PinboardFolderViewActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }
}
