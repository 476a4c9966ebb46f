package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.deployment_config.DeploymentConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity against the stub server, grants storage as
 * a user would, runs until Continue shows, prints the screen's texts and writes target/start.png.
 */
public class StartTest extends AppTestBase {

    static Activity launchAndLogIn() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity splash = Robolectric.buildActivity(VideoSplashActivity.class, launcher).setup().get();
        if (splash.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            splash.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        waitFor(() -> splash.findViewById(R.id.imageNext).getVisibility() == View.VISIBLE || splash.isFinishing());
        return splash;
    }

    @Test
    public void startsLogsInAndOffersContinue() throws Exception {
        Activity splash = launchAndLogIn();
        View root = splash.findViewById(android.R.id.content);
        printTexts(root);
        System.out.println("Continue button shown: " + splash.findViewById(R.id.imageNext).isShown());
        System.out.println("Screenshot: " + screenshot(root, "start").getAbsolutePath());

        assertEquals("v1.0", ((TextView) splash.findViewById(R.id.textVersion)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageNext).getVisibility());
        splash.findViewById(R.id.imageNext).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continueGoesOnWithoutMountedStorage() throws Exception {
        Activity splash = launchAndLogIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(splash).clearNextStartedActivities();
        splash.findViewById(R.id.imageNext).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordToastsAuthFailedAndCloses() throws Exception {
        serveData("account.properties", "username=appuser\npassword=other\n");
        Activity splash = launchAndLogIn();
        assertTrue(splash.isFinishing());
        assertEquals(splash.getString(R.string.login_authfailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerToastsAndCloses() throws Exception {
        DeploymentConfig.DEPLOYMENT_URL = "http://127.0.0.1:1/";
        Activity splash = launchAndLogIn();
        assertTrue(splash.isFinishing());
        assertEquals(splash.getString(R.string.login_othererror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStorageShowsNoticeThenCloses() {
        Activity splash = Robolectric.buildActivity(VideoSplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        splash.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.storage_map_access_denied_title), shadowOf(notice).getTitle().toString());
        notice.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("Screen text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
