/*
 * Opens MenuActivity after login in each test and taps drawer entries through tap, comparing the
 * started intents by target class, extras or data. A null from tap is asserted where a tap is
 * expected to start nothing. The tests cover each entry's target, retrying a topic whose load
 * failed, switching the app language through the flags, and scrolling entries into full view.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.cyvotro.adelaide_zoo.deployment_config.DeploymentConfig;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer's items and language flags, from the menu. */
public class DrawerTest extends AppTestBase {

    /**
     * Built afresh in logIn; the language test rebuilds it so later requests use the new language.
     */
    private MenuActivity menu;

    @Before
    public void logIn() throws Exception {
        StartTest.launchAndLogIn();
        menu = Robolectric.setupActivity(MenuActivity.class);
    }

    /**
     * Reduces an intent to the class name of the activity it targets.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        // Info opens PinboardActivity on topic 3, passed as selectedTopicId.
        Intent info = tap(menu, R.id.layoutNavMenuInfo);
        assertEquals(PinboardActivity.class.getName(), screen(info));
        assertEquals(3, info.getIntExtra("selectedTopicId", 0));
        // A second Info tap from the menu starts nothing, and neither does Info inside the
        // PinboardActivity already showing that topic.
        assertNull(tap(menu, R.id.layoutNavMenuInfo));
        PinboardActivity pinboard = Robolectric.buildActivity(PinboardActivity.class, info).setup().get();
        assertNull(tap(pinboard, R.id.layoutNavMenuInfo));
        assertEquals(2, tap(menu, R.id.layoutNavMenuAbout).getIntExtra("selectedTopicId", 0));
        assertEquals(EventsActivity.class.getName(), screen(tap(menu, R.id.layoutNavMenuEvents)));
        assertEquals(MapActivity.class.getName(), screen(tap(menu, R.id.layoutNavMenuMaps)));
        assertEquals(CollectionActivity.class.getName(), screen(tap(menu, R.id.layoutNavMenuFavourites)));
        assertEquals("https://www.wildlife-society.example/memberships/", tap(menu, R.id.layoutNavMenuMembership).getData().toString());
        assertEquals("https://www.surveymonkey.com/r/8RM8PCD", tap(menu, R.id.layoutNavMenuFeedback).getData().toString());
        assertEquals("https://www.wildlife-park.example/animal-experiences/", tap(menu, R.id.layoutNavMenuAnimalExperiences).getData().toString());
        assertNull(tap(menu, R.id.layoutNavMenuHome));
        assertEquals(TrailActivity.class.getName(), screen(tap(menu, R.id.layoutNavMenuPreferences)));
        // After Preferences has opened TrailActivity the menu is finishing.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aTopicThatFailedToLoadCanBeTappedAgain() throws Exception {
        // An unreachable port makes the Info load fail without starting a screen; restoring the
        // server URL must let the same tap succeed.
        DeploymentConfig.DEPLOYMENT_URL = "http://127.0.0.1:1/";
        assertNull(tap(menu, R.id.layoutNavMenuInfo));
        DeploymentConfig.DEPLOYMENT_URL = server.url();
        assertEquals(PinboardActivity.class.getName(), screen(tap(menu, R.id.layoutNavMenuInfo)));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void chineseFlagSwitchesLanguageAndLaterRequestsAskInChinese() throws Exception {
        // The Chinese flag restarts through PrepareActivity and stores "zh" as the app language.
        assertEquals(PrepareActivity.class.getName(), screen(tap(menu, R.id.imageNavLanguageChinese)));
        assertEquals("zh", new LanguageHandler().getAppLanguage(menu));

        // A fresh menu is needed so the next topic request is made in Chinese; the served list's
        // first item name is then in Chinese.
        menu = Robolectric.setupActivity(MenuActivity.class);
        ArrayList<ElockerItem> items = (ArrayList<ElockerItem>) tap(menu, R.id.layoutNavMenuInfo).getSerializableExtra("itemsList");
        assertEquals("动物园地图.png", items.get(0).getName());

        assertEquals(PrepareActivity.class.getName(), screen(tap(menu, R.id.imageNavLanguageAus)));
        assertEquals("en", new LanguageHandler().getAppLanguage(menu));
    }

    @Test
    public void eachDrawerItemCanBeScrolledIntoViewOnASmallScreen() throws Exception {
        // Opened at once: the slide needs drawn frames, which no screen draws here.
        ((DrawerLayout) menu.findViewById(R.id.nav_drawer_layout)).openDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.layoutNavMenuMembership, R.id.layoutNavMenuFeedback, R.id.imageNavLanguageAus, R.id.imageNavLanguageChinese}) {
            View item = menu.findViewById(id);
            // With immediate set to true the scrolling parent is asked to bring the whole item
            // rectangle into view at once.
            item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            Rect shown = new Rect();
            // The item counts as shown only if it is on screen and its visible height equals its
            // full height, so a partly scrolled item fails.
            assertTrue(item.getGlobalVisibleRect(shown));
            assertEquals(item.getHeight(), shown.height());
        }
    }
}
