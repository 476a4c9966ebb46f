/*
 * Checks where the menu's shortcuts and topic tiles lead after a real login. Each tile is tapped
 * through the inherited tap helper, and the returned intent's target screen and extras are
 * checked. The tests also check the notice shown when Bluetooth LE is unavailable, and that taps
 * start nothing while the progress view is visible.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.view.View;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's shortcuts and topics, after a real login. */
public class MenuTest extends AppTestBase {

    private MenuActivity menu;

    @Before
    public void logInAndOpenMenu() throws Exception {
        StartTest.launchAndLogIn();
        // A fresh menu is created for each test, after the login.
        menu = Robolectric.setupActivity(MenuActivity.class);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void eventsShortcutOpensTodaysEventsOfTopic4() throws Exception {
        Intent events = tap(menu, R.id.layoutMenuShortcut1);
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        ArrayList<ElockerItem> items = (ArrayList<ElockerItem>) events.getSerializableExtra("itemsList");
        assertEquals(3, items.size());
        // The default of 0 makes a missing extra fail the check instead of passing it.
        assertEquals(4, events.getIntExtra("selectedTopicId", 0));
    }

    @Test
    public void foodShortcutOpensTopic11Pinboard() throws Exception {
        Intent food = tap(menu, R.id.layoutMenuShortcut3);
        assertEquals(PinboardActivity.class.getName(), food.getComponent().getClassName());
        assertEquals(11, food.getIntExtra("selectedTopicId", 0));
    }

    @Test
    public void mapAnimalExperiencesAndArOpenTheirScreens() throws Exception {
        assertEquals(MapActivity.class.getName(), tap(menu, R.id.layoutMenuShortcut2).getComponent().getClassName());
        assertEquals(MapActivity.class.getName(), tap(menu, R.id.layoutMenuTopic2).getComponent().getClassName());
        // The animal experiences tile opens a web address instead of an app screen.
        assertEquals("https://www.wildlife-park.example/animal-experiences/", tap(menu, R.id.layoutMenuTopic3).getData().toString());
        Intent ar = tap(menu, R.id.layoutMenuTopic4);
        assertEquals(UnityPlayerActivity.class.getName(), ar.getComponent().getClassName());
        // The AR screen is given the app language, here en.
        assertEquals("en", ar.getStringExtra("appLanguage"));
    }

    @Test
    public void withoutBluetoothLeNearMeNowSaysSoAndDoesNotRange() {
        // The test environment offers no Bluetooth LE, so the menu shows this toast and leaves
        // beacon support off.
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.bluetoothLE_unavailable)));
        assertFalse(((ApplicationGlobals) menu.getApplication()).beaconSupportEnabled);
    }

    @Test
    public void tapsAreIgnoredWhileLoading() {
        // A visible progress view marks a load in progress, so the click that follows must start
        // nothing.
        menu.findViewById(R.id.pinboard_progress).setVisibility(View.VISIBLE);
        shadowOf(menu).clearNextStartedActivities();
        menu.findViewById(R.id.layoutMenuShortcut2).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
