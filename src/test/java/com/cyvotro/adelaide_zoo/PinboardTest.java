/*
 * Loads topic and beacon pinboards through MenuActivity.loadPinboard, as the menu itself does,
 * then builds the started screen from its intent to check the banner, rows and row taps. Loader
 * wraps one menu and returns the intent each load starts, or null when the load only shows a
 * toast. The tests also cover an empty topic, a stopped server, and a server restarted so that the
 * earlier session is no longer accepted.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topic pinboards loaded from the server: the list, its rows and what a row opens; the errors. */
public class PinboardTest extends AppTestBase {

    /** Loads pinboards through a menu screen, as the menu does. */
    static class Loader {
        /**
         * Created with the Loader, so every load from one Loader goes through the same menu.
         */
        final MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);

        /** Loads a pinboard and returns the screen it starts. */
        Intent load(String type, int topic) throws Exception {
            return load(type, topic, null);
        }

        Intent load(String type, int topic, Object beaconOrLocation) throws Exception {
            shadowOf(menu).clearNextStartedActivities();
            // The selected name becomes the pinboard's banner heading, for example Topic 8.
            menu.selectedTopicID = topic;
            menu.selectedTopicName = "Topic " + topic;
            // The 0 and the optional beacon or location are passed on unchanged; topic loads pass
            // null.
            menu.loadPinboard(type, topic, 0, beaconOrLocation);
            // The load runs behind the progress view; once that view is hidden, whatever it
            // started can be read.
            waitFor(() -> menu.findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE);
            return shadowOf(menu).getNextStartedActivity();
        }
    }

    private MenuActivity menu;
    private Loader loader;

    @Before
    public void logIn() throws Exception {
        StartTest.launchAndLogIn();
        loader = new Loader();
        menu = loader.menu;
    }

    private Intent load(String type, int topic) throws Exception {
        return loader.load(type, topic);
    }

    @Test
    public void topicListShowsRowsThatOpenTheirItemOrFolder() throws Exception {
        Intent intent = load("topic", 8);
        // Built from the intent so that the screen receives the loaded items and topic.
        PinboardActivity pinboard = Robolectric.buildActivity(PinboardActivity.class, intent).setup().get();
        assertEquals("Topic 8", ((TextView) pinboard.findViewById(R.id.textBannerHeading)).getText().toString());
        ListView list = (ListView) pinboard.findViewById(R.id.listPinboard);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lions", ((TextView) row.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals("Meet our pride", ((TextView) row.findViewById(R.id.txtSummary)).getText().toString());

        // Row 0 opens a folder screen, and row 1 opens a single item.
        list.performItemClick(row, 0, 0);
        assertEquals(PinboardFolderViewActivity.class.getName(), shadowOf(pinboard).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(PinboardItemViewActivity.class.getName(), shadowOf(pinboard).getNextStartedActivity().getComponent().getClassName());

        pinboard.findViewById(R.id.layoutBannerText).performClick();
        // Tapping the banner closes the screen.
        assertTrue(pinboard.isFinishing());
    }

    @Test
    public void beaconListShowsTheBeaconsItems() throws Exception {
        SiteBeacon lion = ((ApplicationGlobals) menu.getApplication()).siteBeaconList.get("f7826da6-4fa2-4e98-8024-bc5b71e0893e11");
        // A beacon load passes topic 0 and the lion beacon itself.
        Intent intent = loader.load("beacon", 0, lion);
        assertEquals(PinboardBeaconActivity.class.getName(), intent.getComponent().getClassName());
        PinboardBeaconActivity pinboard = Robolectric.buildActivity(PinboardBeaconActivity.class, intent).setup().get();
        ListView list = (ListView) pinboard.findViewById(R.id.listPinboard);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Giraffe feeding.png", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtHeading)).getText().toString());
    }

    @Test
    public void emptyTopicAndMissingReplyToast() throws Exception {
        // Topic 99 has no items, so only a toast appears.
        load("topic", 99);
        assertEquals(menu.getString(R.string.no_pinboard_items_topic), ShadowToast.getTextOfLatestToast());
        server.stop();
        // With the server stopped there is no reply, which gives a different toast.
        load("topic", 3);
        assertEquals(menu.getString(R.string.server_response_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionGoesBackToTheSplashWhoseLoginIsUsedAfter() throws Exception {
        int port = URI.create(server.url()).getPort();
        server.stop();
        // A new server on the same port serves the same data but, as this test expects, no longer
        // accepts the earlier login's session.
        server = ContentServer.start(new File("stubs/data"), port);
        // The load then sends the user back to the splash screen.
        assertEquals(VideoSplashActivity.class.getName(), load("topic", 3).getComponent().getClassName());
        assertEquals(menu.getString(R.string.session_expired_redirect), ShadowToast.getTextOfLatestToast());

        StartTest.launchAndLogIn();
        // A fresh login makes the same load open the pinboard again.
        assertEquals(PinboardActivity.class.getName(), load("topic", 3).getComponent().getClassName());
    }
}
