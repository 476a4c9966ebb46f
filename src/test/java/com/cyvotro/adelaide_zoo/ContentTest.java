/*
 * Runs the item screens under Robolectric against the test server from AppTestBase. Each test logs
 * in through StartTest, takes a real ElockerItem from the itemsList extra that PinboardTest.Loader
 * yields for a topic, and starts a screen with it in the selectedItem extra. Assertions read the
 * laid-out views, the next started activity recorded by the shadow, the latest toast or the shadow
 * media player. Clicks that trigger fragment transactions or player callbacks are followed by
 * idling the main looper, since that work is posted rather than run at once. The document test is
 * ordered: its downloaded file must exist for the second open and be deleted before each failure
 * case.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvotro.adelaide_zoo.item_models.ElockerItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folder, event and item views and the image viewer, on items loaded from the server. */
public class ContentTest extends AppTestBase {

    /**
     * Created in logIn after the session exists; the webloc test replaces it after serving new
     * data and logging in again.
     */
    private PinboardTest.Loader loader;

    /**
     * JUnit runs this before every test, so each test starts logged in with a fresh loader.
     */
    @Before
    public void logIn() throws Exception {
        StartTest.launchAndLogIn();
        loader = new PinboardTest.Loader();
    }

    /**
     * The extra comes back as Serializable, hence the unchecked cast; item("topic", 8, 0) is the
     * first item of topic 8, the folder the first test checks.
     */
    @SuppressWarnings("unchecked")
    private ElockerItem item(String type, int topic, int index) throws Exception {
        return ((ArrayList<ElockerItem>) loader.load(type, topic).getSerializableExtra("itemsList")).get(index);
    }

    /**
     * The item travels in the selectedItem extra, and setup() drives the activity through create,
     * start and resume so its views exist before any assertion.
     */
    private static <T extends Activity> T open(Class<T> screen, ElockerItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("selectedItem", item);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Casts to TextView, so it only suits ids of text views.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void folderShowsItsSectionsChallengesAudioAndStrips() throws Exception {
        PinboardFolderViewActivity folder = open(PinboardFolderViewActivity.class, item("topic", 8, 0));
        assertEquals("Lions", text(folder, R.id.txtTitle));
        assertEquals("African lion", text(folder, R.id.txtCommonName));
        assertEquals("Panthera leo", text(folder, R.id.txtScientificName));
        // The resource entry name is the assertion message, so a failure names the section that
        // was hidden.
        for (int id : new int[]{R.id.layoutCommonName, R.id.layoutScientificName, R.id.layoutGenus, R.id.layoutSpecies, R.id.webViewCaption, R.id.layoutFactFile, R.id.layoutCredit,
                R.id.layoutInTheWild, R.id.layoutConservationMessage, R.id.layoutInquiryQuestion, R.id.imageAboriginalSignificance,
                R.id.audio_fragment_container, R.id.layoutOne})
            assertTrue(folder.getResources().getResourceEntryName(id), shown(folder, id));
        assertEquals("Record a lion roar", text(folder, R.id.textAudioChallengeText));
        assertEquals("Describe the lions in three words", text(folder, R.id.textTextChallengeText));
        // The call-to-action text is three string resources joined by newlines in this order.
        assertEquals(folder.getString(R.string.call_to_action_mapping_4) + "\n" + folder.getString(R.string.call_to_action_mapping_5)
                + "\n" + folder.getString(R.string.call_to_action_mapping_6), text(folder, R.id.textCallToActionDescription));
        assertEquals("Gallery", text(folder, R.id.textOneHeading));

        // The second child of the first strip opens PinboardItemViewActivity with the video item
        // as its selectedItem.
        ViewGroup strip = (ViewGroup) folder.findViewById(R.id.layoutOneItems);
        strip.getChildAt(1).performClick();
        Intent next = shadowOf(folder).getNextStartedActivity();
        assertEquals(PinboardItemViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Feeding time.mp4", ((ElockerItem) next.getSerializableExtra("selectedItem")).getName());

        // The status fragment is added through a posted transaction, so the looper is idled before
        // its list is looked up.
        folder.findViewById(R.id.imageConservationStatusIcon).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView statuses = (ListView) folder.findViewById(R.id.list);
        assertEquals(4, statuses.getCheckedItemPosition());
        // Closing must remove the fragment from its holder, again only after the looper runs.
        folder.findViewById(R.id.imageClose).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(((FragmentActivity) folder).getSupportFragmentManager().findFragmentById(R.id.frameLayoutConservationStatusFragmentHolder));

        // The photo challenge icon puts a CaptureToolFragment into the tools container.
        folder.findViewById(R.id.imagePhotoChallengeIcon).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(folder.getSupportFragmentManager().findFragmentById(R.id.tools_fragment_container) instanceof CaptureToolFragment);
    }

    @Test
    public void eventViewShowsStatusTimeAndDurationInWords() throws Exception {
        EventFolderViewActivity event = open(EventFolderViewActivity.class, item("events", 4, 2));
        assertEquals("Night walk", text(event, R.id.txtTitle));
        assertEquals(event.getString(R.string.temp_closed), text(event, R.id.txtStatus));
        // The status colour is read from resources with a null theme and compared with the text
        // view's current colour.
        assertEquals(event.getResources().getColor(R.color.event_status_text, null), ((TextView) event.findViewById(R.id.txtStatus)).getCurrentTextColor());
        assertEquals("Bookings close soon", text(event, R.id.txtStatusText));
        assertEquals("19:00", text(event, R.id.txtEventTime));
        assertEquals("2 hours 15 minutes", text(event, R.id.txtEventDuration));
        assertEquals("Night walk at the zoo", text(event, R.id.txtSummary));
    }

    @Test
    public void videoPlaysInlineAndAudioPreparesItsPlayer() throws Exception {
        // Child 1 of strip 0 in topic 8 is the video; its VideoView gets the file URL rooted at
        // the test server.
        PinboardItemViewActivity video = open(PinboardItemViewActivity.class, item("topic", 8, 0).getStripItemsList().get(0).getChildItems().get(1));
        VideoView videoView = (VideoView) video.findViewById(R.id.videoView);
        assertTrue(shown(video, R.id.videoView));
        assertEquals(server.url() + "files/feeding.mp4", shadowOf(videoView).getVideoURIString());

        // EMULATE makes every shadow player answer calls made in the wrong state as a real player
        // would, rather than ignoring them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Registers the audio source with a 2000 ms duration and no preparation delay, so
        // getDuration can report 2000 once prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/roar.m4a"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinboardItemViewActivity.class)
                .putExtra("selectedItem", item("topic", 8, 0).getStripItemsList().get(1).getChildItems().get(0));
        ActivityController<PinboardItemViewActivity> controller = Robolectric.buildActivity(PinboardItemViewActivity.class, intent).setup();
        PinboardItemViewActivity audio = controller.get();
        // Idling delivers the prepared callback, after which playback has started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("M4A file", text(audio, R.id.txtItemType));
        assertTrue(audio.isPlaying());
        assertEquals(2000, audio.getDuration());

        // Leaving releases the player; coming back, touching and leaving again must not reuse it.
        controller.pause().stop().restart().resume();
        // A touch down at (10, 10) while resumed, between the two stops.
        audio.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        controller.pause().stop();
    }

    @Test
    public void imageWithoutCaptionOpensTheViewerAtOnce() throws Exception {
        // An image with no caption hands off to the viewer and finishes itself while being set up.
        PinboardItemViewActivity image = open(PinboardItemViewActivity.class, item("topic", 3, 0));
        assertTrue(image.isFinishing());
        Intent viewer = shadowOf(image).getNextStartedActivity();
        // The viewer receives the server file URL in the imagePath extra.
        assertEquals(server.url() + "files/lion.png", viewer.getStringExtra("imagePath"));
        ImageViewer imageViewer = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
        assertTrue(imageViewer.findViewById(R.id.imageView) instanceof com.cyvotro.adelaide_zoo.helpers.TouchImageView);
    }

    /**
     * Started with no imagePath extra, ImageViewer must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void imageViewerRefusesAMissingPath() {
        Robolectric.setupActivity(ImageViewer.class);
    }

    @Test
    public void documentIsDownloadedThenOpenedAndNextTimeOpenedDirectly() throws Exception {
        ElockerItem pdf = item("topic", 3, 1);
        PinboardItemViewActivity view = open(PinboardItemViewActivity.class, pdf);
        view.findViewById(R.id.imgPreview).performClick();
        // The download runs off the main thread, so the test polls until the screen finishes.
        waitFor(() -> view.isFinishing());
        Intent opened = shadowOf(view).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        // The started intent carries a file URI; its path must hold a non-empty download.
        File file = new File(opened.getData().getPath());
        assertTrue(Files.readAllBytes(file.toPath()).length > 0);

        // With the file already on disk, the second open starts the same URI straight after the
        // click, without waiting.
        PinboardItemViewActivity again = open(PinboardItemViewActivity.class, pdf);
        again.findViewById(R.id.imgPreview).performClick();
        assertEquals(opened.getData(), shadowOf(again).getNextStartedActivity().getData());
        // Deleted so the next case has to download again.
        file.delete();

        // With checkActivities(true) an intent no installed activity handles makes startActivity
        // throw, which the screen reports with the no_application toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PinboardItemViewActivity noApp = open(PinboardItemViewActivity.class, pdf);
        noApp.findViewById(R.id.imgPreview).performClick();
        waitFor(() -> noApp.isFinishing());
        assertEquals(noApp.getString(R.string.no_application), ShadowToast.getTextOfLatestToast());

        // No file and a stopped server: the download fails and the connection error text reaches
        // the toast.
        file.delete();
        server.stop();
        PinboardItemViewActivity failed = open(PinboardItemViewActivity.class, pdf);
        failed.findViewById(R.id.imgPreview).performClick();
        waitFor(() -> failed.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void weblocItemOpensItsUrl() throws Exception {
        PinboardItemViewActivity view = open(PinboardItemViewActivity.class, item("topic", 3, 2));
        view.findViewById(R.id.imgPreview).performClick();
        waitFor(() -> view.isFinishing());
        // Tapping the preview of the webloc item starts an intent whose data is the URL taken from
        // the file.
        assertEquals("https://tickets.zoo.example/", shadowOf(view).getNextStartedActivity().getDataString());
    }

    @Test
    public void topicWithOnlyAWeblocOpensItInACustomTab() throws Exception {
        // One pinned item template; %s fills the file name into fileViewUrl.
        String webloc = "<dict><key>eLockerItem</key><dict><key>name</key><string>Tickets.webloc</string><key>objectReferenceId</key><integer>9</integer>"
                + "<key>fileViewUrl</key><string>/files/%s</string></dict></dict>";
        // Topic 2 points at tickets.webloc and topic 11 at nourl.webloc, a plist with a title but
        // no URL.
        serveData("pinned/topic-2.xml", "<array>" + String.format(webloc, "tickets.webloc") + "</array>",
                "pinned/topic-11.xml", "<array>" + String.format(webloc, "nourl.webloc") + "</array>",
                "files/nourl.webloc", "<plist version=\"1.0\"><dict><key>Title</key><string>No address</string></dict></plist>");
        // Logging in again after serving makes the app fetch the new topic data.
        StartTest.launchAndLogIn();
        loader = new PinboardTest.Loader();
        // Loading a topic that holds only a webloc returns an intent carrying its URL; with no URL
        // in the file, load returns null and the webloc_no_url toast appears.
        assertEquals("https://tickets.zoo.example/", loader.load("topic", 2).getDataString());
        assertNull(loader.load("topic", 11));
        assertEquals(loader.menu.getString(R.string.webloc_no_url), ShadowToast.getTextOfLatestToast());
    }
}
