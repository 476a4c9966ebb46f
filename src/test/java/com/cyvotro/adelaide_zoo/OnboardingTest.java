/*
 * Checks the onboarding screens one at a time, without logging in. Each screen is built by
 * Robolectric, its next button is clicked or its permission result delivered directly, and next()
 * reads which screen it started. prefs() reads back the preference values the screens save through
 * OfflineHelpers.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome, Bluetooth, Location and Prepare: each screen's next step. */
public class OnboardingTest extends AppTestBase {

    private static String next(Activity activity) {
        // Throws if nothing was started, because getNextStartedActivity then returns null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static OfflineHelpers prefs() {
        // A new helper over the application context, so it sees what the screens stored.
        return new OfflineHelpers(RuntimeEnvironment.getApplication());
    }

    @Test
    public void welcomeAndBluetoothLeadToLocation() {
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.findViewById(R.id.imageNext).performClick();
        assertEquals(LocationActivity.class.getName(), next(welcome));

        Activity bluetooth = Robolectric.setupActivity(BluetoothActivity.class);
        bluetooth.findViewById(R.id.imageNext).performClick();
        assertEquals(LocationActivity.class.getName(), next(bluetooth));
    }

    @Test
    public void locationGrantedIsStoredAndLeadsToPrepare() {
        LocationActivity location = Robolectric.setupActivity(LocationActivity.class);
        location.findViewById(R.id.imageNext).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // The next button first shows a dialog; the permission is requested only after the dialog
        // is dismissed and the looper idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system prompt, so the permission is granted on the application and
        // the result is delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.onRequestPermissionsResult(6, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs().getBooleanFromSharedPrefs("locationPermissionGranted", false));
        assertEquals(PrepareActivity.class.getName(), next(location));
    }

    @Test
    public void locationDeniedShowsNoticeThenGoesOnToMenuWhenOffline() {
        // Stored beforehand so that, after the denial, the screen goes on to the menu.
        prefs().saveBooleanToSharedPrefs("offlineMode", true);
        LocationActivity location = Robolectric.setupActivity(LocationActivity.class);
        location.onRequestPermissionsResult(6, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // With a default of true, reading false shows that false was actually stored.
        assertFalse(prefs().getBooleanFromSharedPrefs("locationPermissionGranted", true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // The notice is dismissed and the looper run before the menu start is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MenuActivity.class.getName(), next(location));
    }

    @Test
    public void prepareOnlineOpensMenuAndOfflineOpensDownload() {
        Activity prepare = Robolectric.setupActivity(PrepareActivity.class);
        prepare.findViewById(R.id.layoutOnline).performClick();
        // The default is true again, so this shows that the online choice stored false.
        assertFalse(prefs().getBooleanFromSharedPrefs("offlineMode", true));
        assertEquals(MenuActivity.class.getName(), next(prepare));

        // A fresh screen is needed, since the first one has already started the menu.
        prepare = Robolectric.setupActivity(PrepareActivity.class);
        prepare.findViewById(R.id.layoutOffline).performClick();
        assertEquals(DownloadActivity.class.getName(), next(prepare));
    }
}
