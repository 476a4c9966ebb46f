/*
 * Base activity for screens that share a left navigation drawer and a tool panel at the bottom;
 * subclasses call onCreateDrawer once their layout is set, because it looks up the drawer,
 * progress view and tool container by id. At most one tool fragment shows in the container at a
 * time, tracked by activeFragment and opened, swapped or closed through handleFragment and
 * closeToolFragment. Drawer choices fill eLockerItemsList, either synchronously from local data in
 * offline mode or through LoadPinboardTask, whose callback loadPinboardTaskComplete builds and
 * sorts the list before openNextActivity picks the next screen by how many items came back. On the
 * home screen, onResume runs a chain of checks (Play services, location permission, location
 * settings) that ends by starting LocationMonitoringService, guarded by static flags shared by
 * every instance. Topic selection, capture holders and the item list are per-instance fields that
 * tool fragments and subclasses read and write.
 */
package com.cyvotro.adelaide_zoo.nav_drawer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cyvotro.adelaide_zoo.CaptureEditAudioFragment;
import com.cyvotro.adelaide_zoo.CaptureEditPhotoFragment;
import com.cyvotro.adelaide_zoo.CaptureEditTextFragment;
import com.cyvotro.adelaide_zoo.CaptureEditVideoFragment;
import com.cyvotro.adelaide_zoo.CaptureToolFragment;
import com.cyvotro.adelaide_zoo.CollectionActivity;
import com.cyvotro.adelaide_zoo.EventFolderViewActivity;
import com.cyvotro.adelaide_zoo.EventsActivity;
import com.cyvotro.adelaide_zoo.MapActivity;
import com.cyvotro.adelaide_zoo.MenuActivity;
import com.cyvotro.adelaide_zoo.NearMeNowFragment;
import com.cyvotro.adelaide_zoo.NearMeNowToolFragment;
import com.cyvotro.adelaide_zoo.PinboardActivity;
import com.cyvotro.adelaide_zoo.PinboardBeaconActivity;
import com.cyvotro.adelaide_zoo.PinboardFolderViewActivity;
import com.cyvotro.adelaide_zoo.PinboardItemViewActivity;
import com.cyvotro.adelaide_zoo.PrepareActivity;
import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.TrailActivity;
import com.cyvotro.adelaide_zoo.VideoSplashActivity;
import com.cyvotro.adelaide_zoo.deployment_config.TopicIDs;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.helpers.NearMeNowToolAdapter;
import com.cyvotro.adelaide_zoo.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_zoo.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.services.LocationMonitoringService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class NavDrawerBaseActivity extends FragmentActivity implements LoadPinboardTask.LoadPinboardListener {

    /**
     * Null until onCreateDrawer runs, so drawer handlers must not be reached before then.
     */
    DrawerLayout drawerLayoutNav;
    OfflineHelpers offlineHelpers;
    /**
     * Its visibility doubles as a busy flag: toolMenuItemSelected and navMenuItemSelected ignore
     * taps while it is visible, so a second navigation cannot start during a load.
     */
    View mProgressView;
    /**
     * Hosts the single tool fragment; set to GONE whenever no tool is showing so it takes no
     * layout space.
     */
    FrameLayout toolsFragmentContainer;
    /**
     * Challenge type codes passed to CaptureToolFragment under the "challengeTypeId" argument by
     * openCaptureFragmentForChallenge.
     */
    public static final int PHOTO_CHALLENGE_ID = 1;
    public static final int VIDEO_CHALLENGE_ID = 2;
    public static final int AUDIO_CHALLENGE_ID = 3;
    public static final int TEXT_CHALLENGE_ID = 4;

    /**
     * Set to this in onCreateDrawer; the dialogs, permission checks and Custom Tab colours read
     * it.
     */
    private Context context;

    private static final String TAG = "NavDrawerBase";
    /**
     * Static, so it is shared by every activity in the process; set when the service is started
     * and cleared only when a MenuActivity pauses while finishing or is destroyed, which keeps the
     * service from being started twice.
     */
    private static boolean locationServiceStarted;
    /**
     * Set when the user cancels the location settings dialog; from then on MenuActivity.onResume
     * no longer runs the location checks for the life of the process.
     */
    private static boolean locationOffPrompted;

    /**
     * Static and filled from the Application on the first onCreateDrawer; holds the offline flag,
     * beacon and near-me-now lists, and the progress helper used here.
     */
    public static ApplicationGlobals appglobals;

    /**
     * Every tool fragment transaction in this class goes through this manager.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Non-null only while a webloc download runs; openNextActivity starts a new one only when this
     * is null, and onPostExecute clears it.
     */
    private ProcessWebLoc mProcessWebLocTask = null;
    /**
     * The tool fragment currently shown, or null when the panel is closed; handleFragment compares
     * its class with the requested one to decide whether to toggle or swap.
     */
    Fragment activeFragment;
    /**
     * Set true by checkWriteExternalAccess when the permission is already held, or by
     * onRequestPermissionsResult on a grant, and false on a denial. While the explanation dialog
     * is up it keeps its previous value, so the action that asked runs only on a later tap.
     */
    public boolean writeAccessible = false;
    /**
     * Distinct request codes let onRequestPermissionsResult and onActivityResult tell the write,
     * location and settings flows apart.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL = 5;
    private static final int PERMISSION_REQUEST_LOCATION = 6;
    private static final int REQUEST_CHECK_LOCATION_SETTINGS = 7;

    /**
     * Capture holders a tool fragment can fill in; closeToolFragment resets all five to null so
     * the next capture starts empty.
     */
    public CapturePhotoObject capturePhotoObjectHolder = null;
    public CaptureVideoObject captureVideoObjectHolder = null;
    public CaptureTextObject captureTextObjectHolder = null;
    public CaptureAudioObject captureAudioObjectHolder = null;
    public CaptureFavouriteObject captureFavouriteObject = null;
    /**
     * Topic being opened. The drawer handlers skip a reload when the tapped topic equals it, 0
     * means none, and failure paths reset it to 0 so a retry of the same topic is not ignored.
     */
    public int selectedTopicID;
    public String selectedTopicName = "";
    /**
     * Filled by the offline loader or loadPinboardTaskComplete and consumed by openNextActivity;
     * the offline loader can leave it null.
     */
    public ArrayList<ElockerItem> eLockerItemsList = new ArrayList<>();

    /**
     * loadPinboard returns early while this is non-null, and loadPinboardTaskComplete clears it.
     */
    private LoadPinboardTask mPinboardTask = null;

    // Registered in onCreateDrawer and unregistered in onDestroy.
    private BroadcastReceiver locationReceiver, nearMeNowCountReceiver;

    /**
     * Must run after the subclass has set its content view, since every view lookup below depends
     * on it. It also registers the two local receivers that onDestroy unregisters and fills the
     * near-me-now badge.
     */
    public void onCreateDrawer() {

        // Only the first activity to get here reads the Application; later ones reuse the static
        // value.
        if (appglobals == null) appglobals = (ApplicationGlobals) getApplication();


        offlineHelpers = new OfflineHelpers(this);
        context = this;

        //set the language
        LanguageHandler lh = new LanguageHandler();
        // onResume applies the language again each time the screen returns.
        lh.setAppLanguage(this);

        mProgressView = findViewById(R.id.pinboard_progress);
        toolsFragmentContainer = (FrameLayout) findViewById(R.id.tools_fragment_container);
        // The panel starts hidden; handleFragment and the edit methods make it visible when a tool
        // opens.
        toolsFragmentContainer.setVisibility(View.GONE);


        drawerLayoutNav = (DrawerLayout) findViewById(R.id.nav_drawer_layout);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                locationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        String latitude = intent.getStringExtra("extra_latitude");
                        String longitude = intent.getStringExtra("extra_longitude");
                    }
                }, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_UPDATED_BROADCAST)
        );

        // Refreshes the near-me-now badge and grid whenever NearMeNowFragment broadcasts that its
        // count changed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                nearMeNowCountReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        updateBeaconCount();
                    }
                }, new IntentFilter(NearMeNowFragment.ACTION_UPDATE_NMN_COUNT_BROADCAST)
        );

        // Fills the badge once now so it is correct before the first broadcast arrives.
        updateBeaconCount();
    }

    /**
     * Click handler from the layout; clears any tool first so the drawer and a tool panel are not
     * shown together.
     */
    public void openCloseNavDrawer(View view) {

        clearToolFragment();
        drawerLayoutNav.openDrawer(Gravity.LEFT);
    }

    /**
     * Lighter than closeToolFragment: it runs no remove transaction and leaves the capture holders
     * alone. It only drops the reference, removes the container's views, hides it and pops the
     * back stack synchronously, so callers can navigate right after it.
     */
    private void clearToolFragment() {

        activeFragment = null;
        toolsFragmentContainer.removeAllViews();
        toolsFragmentContainer.setVisibility(View.GONE);
        fragmentManager.popBackStackImmediate();

    }

    /**
     * Toggles the near-me-now tool through handleFragment: opens it, closes it if it is already
     * showing, or swaps it in for another tool.
     */
    public void hideShowBeaconFragment(View view) {

        handleFragment(new NearMeNowToolFragment());
    }

    /**
     * The capture tool needs write access to external storage, so it opens only when
     * writeAccessible is true after the check; while the explanation dialog is up, the flag keeps
     * its earlier value.
     */
    public void hideShowCaptureFragment() {

        checkWriteExternalAccess();

        if (writeAccessible) handleFragment(new CaptureToolFragment());

    }

    /**
     * Skips the toggle in handleFragment, so it always replaces whatever tool is showing. The
     * challenge type (one of the *_CHALLENGE_ID values) and its name travel as fragment arguments.
     */
    public void openCaptureFragmentForChallenge(int challengeID, String challengeName) {

        Fragment f = new CaptureToolFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("challengeTypeId", challengeID);
        bundle.putString("filename", challengeName);
        f.setArguments(bundle);
        toolsFragmentContainer.setVisibility(View.VISIBLE);
        activeFragment = f;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        ft.replace(R.id.tools_fragment_container, activeFragment);
        ft.commit();

    }

    /**
     * Opens the photo editor for the given file in the tool panel with the same push-up animation
     * as other tools, and records it as activeFragment so closeToolFragment and handleFragment can
     * later remove or swap it.
     */
    public void editCapturedPhoto(String filename) {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        CaptureEditPhotoFragment testFragment = new CaptureEditPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filename", filename);
        testFragment.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        ft.replace(R.id.tools_fragment_container, testFragment);
        ft.commit();
        activeFragment = testFragment;

    }

    /**
     * Same flow as editCapturedPhoto, with the video editor fragment and the file name under
     * "filename".
     */
    public void editCapturedVideo(String filename) {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        CaptureEditVideoFragment testFragment = new CaptureEditVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filename", filename);
        testFragment.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        ft.replace(R.id.tools_fragment_container, testFragment);
        ft.commit();
        activeFragment = testFragment;

    }

    /**
     * Same flow as editCapturedPhoto, with the text editor fragment and the file name under
     * "filename".
     */
    public void editTextItem(String filename) {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        CaptureEditTextFragment testFragment = new CaptureEditTextFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filename", filename);
        testFragment.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        ft.replace(R.id.tools_fragment_container, testFragment);
        ft.commit();
        activeFragment = testFragment;

    }

    /**
     * Same flow as editCapturedPhoto, with the audio editor fragment and the file name under
     * "filename".
     */
    public void editAudioItem(String filename) {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        CaptureEditAudioFragment testFragment = new CaptureEditAudioFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filename", filename);
        testFragment.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        ft.replace(R.id.tools_fragment_container, testFragment);
        ft.commit();
        activeFragment = testFragment;

    }

    /**
     * Layout click handler; the View parameter is required by the onClick signature.
     */
    public void closeTool(View view) {

        closeToolFragment();
    }

    /**
     * Removes the shown tool with a push-down animation and then calls clearToolFragment, which
     * hides the container again and pops the back stack. Last, it drops every capture holder so
     * nothing from this session leaks into the next tool.
     */
    public void closeToolFragment() {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.push_down_out, R.anim.push_down_out);
        ft.remove(activeFragment);
        ft.commit();
        activeFragment = null;

        toolsFragmentContainer.setVisibility(View.GONE);
        clearToolFragment();

        capturePhotoObjectHolder = null;
        captureVideoObjectHolder = null;
        captureAudioObjectHolder = null;
        captureTextObjectHolder = null;
        captureFavouriteObject = null;

    }


    /**
     * Three cases: with nothing open, f is shown with a push-up animation; when a tool of the same
     * class is open, the panel closes and f is discarded, which makes a repeated button tap a
     * toggle; otherwise f crossfades in. For example, tapping near-me-now twice opens it and then,
     * with both classes equal, closes it.
     */
    public void handleFragment(Fragment f) {

        if (activeFragment == null) {

            toolsFragmentContainer.setVisibility(View.VISIBLE);
            activeFragment = f;

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
            ft.replace(R.id.tools_fragment_container, activeFragment);
            ft.commit();

        } else if (activeFragment.getClass() == f.getClass()) {

            closeToolFragment();
        } else {

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The four-argument form also sets the pop enter and exit animations.
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.tools_fragment_container, f);
            ft.commit();
            activeFragment = f;
        }

    }

    /**
     * Handles the tool bar icons; taps are ignored while a load shows progress.
     */
    public void toolMenuItemSelected(View v) {

        if (mProgressView.getVisibility() == View.VISIBLE) return;


        drawerLayoutNav.closeDrawer(Gravity.LEFT);

        switch (v.getId()) {

            case R.id.imageCapture:
                hideShowCaptureFragment();
                break;

            case R.id.imageCollection:
                // Going to the collection from the collection screen itself does nothing besides
                // closing the tool and drawer.
                clearToolFragment();
                drawerLayoutNav.closeDrawer(Gravity.LEFT);
                if (!(this instanceof CollectionActivity)) {

                    checkWriteExternalAccess();

                    if (writeAccessible) {

                        Intent intent = new Intent(this, CollectionActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

                        // The menu stays underneath so going back returns to it; any other screen
                        // is replaced.
                        if (!(this instanceof MenuActivity)) finish();
                    }
                }
                break;

            case R.id.imageMap:
                clearToolFragment();
                // The map opens on top without finishing the current screen.
                if (!(this instanceof MapActivity)) {

                    Intent intent = new Intent(this, MapActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
                break;

        }
    }

    /**
     * The tool panel is cleared before the busy check, so even an ignored tap closes an open tool.
     */
    public void navMenuItemSelected(View v) {

        clearToolFragment();
        if (mProgressView.getVisibility() == View.VISIBLE) return;

        switch (v.getId()) {

            case R.id.layoutNavMenuInfo:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);
                // Re-tapping the topic already selected only closes the drawer; failure paths
                // reset selectedTopicID to 0 so the next tap loads again.
                if (selectedTopicID == TopicIDs.TOPIC_ID_VISITOR_INFO) break;

                selectedTopicID = TopicIDs.TOPIC_ID_VISITOR_INFO;
                selectedTopicName = getString(R.string.topic_3);

                // In offline mode the items are read locally and opened synchronously. A null list
                // means nothing opens and the topic is cleared for a retry. Online, the result
                // arrives in loadPinboardTaskComplete.
                if (appglobals.offlineMode) {

                    eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadTopicElockerItemArray(this, selectedTopicID);

                    if (eLockerItemsList != null) openNextActivity("topic");
                    else selectedTopicID = 0;
                } else {

                    // Shows progress and returns; loadPinboardTaskComplete later fills the list
                    // and opens the screen.
                    loadPinboard("topic", selectedTopicID, 0, null);
                }
                break;

            case R.id.layoutNavMenuAbout:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);

                // Same repeat guard and offline or online split as the visitor info case, for the
                // about topic.
                if (selectedTopicID == TopicIDs.TOPIC_ID_ABOUT) break;
                selectedTopicID = TopicIDs.TOPIC_ID_ABOUT;
                selectedTopicName = getString(R.string.topic_2);

                if (appglobals.offlineMode) {

                    eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadTopicElockerItemArray(this, selectedTopicID);

                    if (eLockerItemsList != null) openNextActivity("topic");
                    else selectedTopicID = 0;
                } else {

                    loadPinboard("topic", selectedTopicID, 0, null);
                }
                break;

            // Opens a fixed page in a Chrome Custom Tab rather than inside the app.
            case R.id.layoutNavMenuAnimalExperiences:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                String url = "https://www.wildlife-park.example/animal-experiences/";
                // getColor(int, Theme) exists only from API 23 (M), so older versions use the
                // deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setToolbarColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
                } else {
                    builder.setToolbarColor(context.getResources().getColor(R.color.bold_headers_text));
                }
                customTabsIntent.launchUrl(this, Uri.parse(url));
                break;

            case R.id.layoutNavMenuEvents:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);
                // The repeat guard here checks the current screen rather than the topic id, so
                // events reload from any screen other than EventsActivity; the loaded items are
                // filtered to events.
                if (this instanceof EventsActivity) break;

                selectedTopicID = TopicIDs.TOPIC_ID_WHATS_ON;
                selectedTopicName = getString(R.string.topic_7);

                if (appglobals.offlineMode) {

                    eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadTopicElockerItemArray(this, selectedTopicID);

                    if (eLockerItemsList != null) openNextActivity("events");
                } else {

                    loadPinboard("events", selectedTopicID, 0, null);
                }
                break;

            case R.id.layoutNavMenuMaps:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);

                if (this instanceof MapActivity) break;

                // Resets the topic so a later tap on a topic is not taken as a repeat.
                selectedTopicID = 0;
                selectedTopicName = getString(R.string.topic_4);

                startActivity(new Intent(this, MapActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                break;

            case R.id.layoutNavMenuFavourites:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);

                if (this instanceof CollectionActivity) break;

                checkWriteExternalAccess();

                if (writeAccessible) {

                    startActivity(new Intent(this, CollectionActivity.class));
                    // finishAffinity ends this activity and those below it in the task with the
                    // same affinity, leaving the collection on top; from the menu only the
                    // collection is pushed.
                    if (!(this instanceof MenuActivity)) this.finishAffinity();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
                break;

            // Opens TrailActivity and finishes the current screen in every case, the menu
            // included, without closing the drawer first.
            case R.id.layoutNavMenuPreferences:

                Intent intent = new Intent(this, TrailActivity.class);
                startActivity(intent);
                this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            case R.id.layoutNavMenuMembership:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);
                // Hands the membership page to whatever app handles ACTION_VIEW for the link.
                Intent membership = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.wildlife-society.example/memberships/"));
                startActivity(membership);
                break;

            case R.id.layoutNavMenuHome:

                if (this instanceof MenuActivity) {

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                } else {

                    // CLEAR_TOP brings the existing MenuActivity forward and finishes the screens
                    // above it instead of stacking a new menu.
                    intent = new Intent(this, MenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                }
                break;

            case R.id.layoutNavMenuFeedback:

                drawerLayoutNav.closeDrawer(Gravity.LEFT);
                // Opens the feedback survey in an external app through ACTION_VIEW.
                Intent feedback = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.surveymonkey.com/r/8RM8PCD"));
                startActivity(feedback);
                break;
        }
    }

    /**
     * Switching language clears the selected topic, then acts only when the tapped language
     * differs from the current one. It resets every beacon, drops the saved offlineMode key,
     * switches language, restarts from PrepareActivity and finishes this screen.
     */
    public void languageIconClicked(View v) {

        LanguageHandler lh = new LanguageHandler();

        drawerLayoutNav.closeDrawer(Gravity.LEFT);
        selectedTopicID = 0;
        selectedTopicName = "";

        switch (v.getId()) {

            case R.id.imageNavLanguageAus:
                // Compares the stored language code with the request string resource for that
                // language; a match means nothing changes.
                if (!lh.getAppLanguage(this).contentEquals(getString(R.string.english_request))) {

                    resetBeacons();
                    offlineHelpers.removeKeyFromPrefs("offlineMode");
                    lh.switchToEnglish(this);
                    goToPrepareActivity(this);
                    finish();
                }

                break;

            case R.id.imageNavLanguageChinese:

                if (!lh.getAppLanguage(this).contentEquals(getString(R.string.chinese_request))) {

                    resetBeacons();
                    offlineHelpers.removeKeyFromPrefs("offlineMode");
                    lh.switchToChinese(this);
                    goToPrepareActivity(this);
                    finish();
                }
                break;
        }
    }


    /**
     * Static helper so the same transition is used for both language switches.
     */
    private static void goToPrepareActivity(NavDrawerBaseActivity activity) {

        Intent intent = new Intent(activity, PrepareActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Calls resetMe on each SiteBeacon in the shared appglobals map, so beacon state does not
     * carry across a language change.
     */
    private void resetBeacons() {

        for (Map.Entry<String, SiteBeacon> entry : appglobals.siteBeaconList.entrySet()) {

            entry.getValue().resetMe();
        }
    }


    /**
     * Beacon loads are skipped in offline mode, and nothing new starts while mPinboardTask is set.
     * The passed object chooses the task: a SiteBeacon gives a "beacon" load carrying the beacon,
     * a GeoLocation gives a "geo_location" load whose secondary key is the location id instead of
     * the passed one, and null uses itemsType as given. For example loadPinboard("topic", 3, 0,
     * null) starts a topic load with primary key 3.
     */
    public void loadPinboard(String itemsType, int primaryKey, int secondaryKey, Object passedObject) {

        if (appglobals.offlineMode && itemsType.contentEquals("beacon")) return;

        LoadPinboardTask dataTask = null;

        if (mPinboardTask != null) return;

        // Progress is shown before the task starts and hidden in loadPinboardTaskComplete, which
        // also makes the menu handlers ignore taps meanwhile.
        appglobals.showProgress(mProgressView, true);

        if (passedObject != null) {

            if (passedObject instanceof SiteBeacon) {

                SiteBeacon siteBeacon = (SiteBeacon) passedObject;
                // The beacon's or location's name becomes the title that openNextActivity passes
                // to the next screen.
                selectedTopicName = siteBeacon.getName(this, appglobals);
                dataTask = new LoadPinboardTask("beacon", primaryKey, secondaryKey, siteBeacon, this, appglobals, offlineHelpers);
            } else if (passedObject instanceof GeoLocation) {

                GeoLocation myLocation = (GeoLocation) passedObject;
                selectedTopicName = myLocation.getName();
                dataTask = new LoadPinboardTask("geo_location", primaryKey, myLocation.getLocation_id(), null, this, appglobals, offlineHelpers);
            }
        } else {

            dataTask = new LoadPinboardTask(itemsType, primaryKey, secondaryKey, null, this, appglobals, offlineHelpers);
        }

        // Runs asynchronously; this activity is the listener and gets the result in
        // loadPinboardTaskComplete on the UI thread.
        dataTask.execute();

    }


    /**
     * Checks run in order: network and unknown-host errors show a toast and reset the topic, an
     * auth failure sends the user to the splash screen, a null array reports an empty response,
     * and anything else becomes the item list. The list is replaced at the start, so an earlier
     * list is discarded even when the load fails.
     */
    @Override
    public void loadPinboardTaskComplete(String resultString, String itemsType, SiteBeacon siteBeacon, int secondaryId, NSArray responseArray) {

        mPinboardTask = null;
        eLockerItemsList = new ArrayList<>();
        appglobals.showProgress(mProgressView, false);

        if (resultString.contentEquals(getString(R.string.login_unknownhost)) || resultString.contentEquals(getString(R.string.no_network))) {

            Toast.makeText(getBaseContext(), resultString, Toast.LENGTH_LONG).show();
            // Nothing opened, so a retry of the same topic is not swallowed.
            selectedTopicID = 0;
        } else if (resultString.contentEquals(getString(R.string.login_authfailed))) {

            Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
            redirectToSplash();
        } else if (responseArray == null) {

            Toast.makeText(getBaseContext(), getString(R.string.server_response_empty), Toast.LENGTH_LONG).show();
            selectedTopicID = 0;
        } else {

            // The 1-based counter reads indices 0 through count-1; each entry is expected to be a
            // plist dictionary.
            for (int i = 1; i <= responseArray.count(); i++) {

                NSDictionary dict = (NSDictionary) responseArray.objectAtIndex(i - 1);
                ElockerItem elockItem = new ElockerItem(dict);

                // Each item records where it came from: the selected topic for topic and event
                // loads, the SiteBeacon for beacon loads, or the location id in secondaryId for
                // geo_location loads.
                if (itemsType.contentEquals("topic") || itemsType.contentEquals("events")) {

                    elockItem.setParentTopicId(selectedTopicID);
                } else if (itemsType.contentEquals("beacon")) {

                    elockItem.myBeacon = siteBeacon;

                } else if (itemsType.contentEquals("geo_location")) {

                    elockItem.setParentGeoLocationId(secondaryId);
                }

                // Event loads keep only event items; for example, 5 returned items of which 2 are
                // events give a list of 2.
                if (itemsType.contentEquals("events")) {

                    if (elockItem.isEventItem()) eLockerItemsList.add(elockItem);
                } else {

                    eLockerItemsList.add(elockItem);
                }



            }

            // Uses ElockerItem's natural ordering, which Collections.sort requires it to provide.
            Collections.sort(eLockerItemsList);

            // Called even when filtering left nothing; openNextActivity then shows the no-items
            // toast.
            openNextActivity(itemsType);
        }

    }

    /**
     * Chooses by list size: none shows a beacon or topic toast; more than one opens a list screen
     * (beacon, events or pinboard) with the whole list, topic id and name; exactly one opens the
     * item itself. In every case the screen finishes afterwards unless it is the menu, including
     * when only a toast was shown.
     */
    public void openNextActivity(String pinboardType) {

        clearToolFragment();
        //Here we check if eLockerItemsList contains at least one item, and if so open next Activity
        if (eLockerItemsList == null || eLockerItemsList.size() < 1) {

            if (pinboardType.contentEquals("beacon")) {

                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_beacon, Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_topic, Toast.LENGTH_LONG).show();
            }
        } else if (eLockerItemsList.size() > 1) {

            Intent intent;

            if (pinboardType.contentEquals("beacon")) {

                intent = new Intent(this, PinboardBeaconActivity.class);
            } else if (pinboardType.contentEquals("events")) {

                intent = new Intent(this, EventsActivity.class);
            } else {

                intent = new Intent(this, PinboardActivity.class);
            }

            Bundle bundle = new Bundle();
            // The list travels to the next activity as a Serializable extra, so ElockerItem and
            // what it holds must be serializable.
            bundle.putSerializable("itemsList", eLockerItemsList);
            bundle.putInt("selectedTopicId", selectedTopicID);
            bundle.putString("selectedTopicName", selectedTopicName);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

        } else {
            // one item only so get it and open the correct activity

            ElockerItem currentItem = eLockerItemsList.get(0);
            // The single item is tagged with the current topic id here, also for beacon and
            // geo_location loads.
            currentItem.setParentTopicId(selectedTopicID);

            if (currentItem.isFolder()) {

                //If this is an event, open the folderEventActivity, otherwise the pinboard folder activity
                Intent intent;
                if(currentItem.isEventItem()) {

                    intent = new Intent(context, EventFolderViewActivity.class);
                } else {

                    intent = new Intent(context, PinboardFolderViewActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedItem", currentItem);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            } else if (currentItem.getName().contains(".webloc")) {

                // A single .webloc item is downloaded and opened as a link; only one such task
                // runs at a time, so a second request made during a download does nothing.
                if (mProcessWebLocTask == null) {

                    mProcessWebLocTask = new ProcessWebLoc(currentItem);
                    mProcessWebLocTask.execute();
                }
            } else {

                //If this is an event, open the folderEventActivity, otherwise the pinboard item activity

                Intent intent;
                if(currentItem.isEventItem()) {

                    intent = new Intent(this, EventFolderViewActivity.class);
                }else {

                    intent = new Intent(this, PinboardItemViewActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedItem", currentItem);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

            }
        }

        //close this activity unless it is the menu
        if (!(this instanceof MenuActivity)) finish();
    }


    /**
     * Rebuilds the shared combined list as all beacons followed by all geo locations, then updates
     * whichever of three views the current layout contains. The menu badge is hidden with
     * INVISIBLE, keeping its space, when the count is 0; the tool fragment's count shows even at
     * 0; the grid gets a new adapter. For example, 2 beacons and 1 location make the badge read 3.
     */
    public void updateBeaconCount() {

        appglobals.nearMeNowCombinedList = new ArrayList<>();

        for (SiteBeacon siteBeacon : appglobals.nearMeNowBeaconsList) {

            appglobals.nearMeNowCombinedList.add(siteBeacon);
        }

        for (GeoLocation location : appglobals.nearMeNowGeoList) {

            appglobals.nearMeNowCombinedList.add(location);
        }

        TextView textViewNMNCount = (TextView) findViewById(R.id.textToolMenuNMNCount);

        if (textViewNMNCount != null) {

            if (appglobals.nearMeNowCombinedList.size() > 0) {

                textViewNMNCount.setVisibility(View.VISIBLE);
                textViewNMNCount.setText(String.valueOf(appglobals.nearMeNowCombinedList.size()));
            } else {

                textViewNMNCount.setVisibility(View.INVISIBLE);
            }
        }

        textViewNMNCount = (TextView) findViewById(R.id.textToolFragmentNMNCount);

        if (textViewNMNCount != null) {

            textViewNMNCount.setText(String.valueOf(appglobals.nearMeNowCombinedList.size()));
        }

        GridView gridNMNTool = (GridView) findViewById(R.id.gridNMNTool);

        if (gridNMNTool != null) {

            gridNMNTool.setAdapter(new NearMeNowToolAdapter(this, appglobals.nearMeNowCombinedList));
        }
    }

    /**
     * Downloads a .webloc property list from the item's file view URL, reads its "URL" entry and
     * opens that link in a Custom Tab. doInBackground returns 1 for any error, with the text in
     * mError, and 2 after a successful parse.
     */
    public class ProcessWebLoc extends AsyncTask<Void, Void, Integer> {

        protected String mError;
        /**
         * Collects the downloaded lines; readLine strips line endings, so each one is appended
         * with a newline.
         */
        StringBuilder weblocStringBuilder = new StringBuilder();
        protected String itemName;
        protected String fileViewUrl;
        protected String weblocUrl;

        /**
         * Reads the item's name and URL when the task is created, so the background thread never
         * touches the item.
         */
        public ProcessWebLoc(ElockerItem item) {

            itemName = item.getName();
            fileViewUrl = item.getFileViewUrl();
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the download, so the progress view is up while the work
            // happens.
            appglobals.showProgress(mProgressView, true);
        }


        @Override
        protected Integer doInBackground(Void... params) {

            InputStream is = null;

            try {

                try {

                    URL fileUrl = new URL(fileViewUrl);
                    is = fileUrl.openConnection().getInputStream();
                    // The body is decoded as UTF-8 whatever encoding the server declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;

                    while ((line = reader.readLine()) != null) {

                        weblocStringBuilder.append(line + "\n");
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                    mError = e.toString();
                    return 1;

                } finally {

                    if (is != null) is.close();
                }

            } catch (IOException e) {

                e.printStackTrace();
                mError = e.toString();
                return 1;

            }

            // appglobals.GetWeblocDictFromXMLResponse turns the downloaded text into the XML that
            // the plist parser reads next.
            String weblocString = appglobals.GetWeblocDictFromXMLResponse(weblocStringBuilder.toString());

            // String.getBytes uses the platform default charset, UTF-8 on Android.
            ByteArrayInputStream stream = new ByteArrayInputStream(weblocString.getBytes());

            try{

                // The payload must parse to a dictionary root. A missing "URL" key leaves
                // weblocUrl null, which shows webloc_no_url.
                NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(stream);
                // toString on the stored plist string object gives its text.
                weblocUrl = rootDict.containsKey("URL") ? rootDict.objectForKey("URL").toString() : null;
                return 2;

            }catch (Exception e){

                // Catches parse failures and a ClassCastException when the root is not a
                // dictionary, so both end as result 1.
                Log.d(TAG, e.toString());
                mError = e.toString();
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            appglobals.showProgress(mProgressView, false);
            mProcessWebLocTask = null;

            switch (result) {

                case 1:

                    // The toast shows the raw exception text from doInBackground.
                    Toast.makeText(getBaseContext(), mError, Toast.LENGTH_LONG).show();
                    break;

                case 2:

                    if (weblocUrl != null) {

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        CustomTabsIntent customTabsIntent = builder.build();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder.setToolbarColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
                        } else {
                            builder.setToolbarColor(context.getResources().getColor(R.color.bold_headers_text));
                        }

                        customTabsIntent.launchUrl(NavDrawerBaseActivity.this, Uri.parse(weblocUrl));
                    } else {

                        Toast.makeText(getBaseContext(), getString(R.string.webloc_no_url), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Runtime permissions apply from Android 6.0 (M). When write access is missing, an explanation
     * dialog shows first and the system request follows on its dismissal; the answer arrives in
     * onRequestPermissionsResult. This method never sets writeAccessible to false.
     */
    public void checkWriteExternalAccess() {

        //for Android versions < 6.0, permissions were granted at install time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //check permission to write to external storage
            int writeExternalAccessPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writeExternalAccessPermission != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.write_external_access_title));
                builder.setMessage(getString(R.string.write_external_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // Requesting on dismiss, not on the OK button, means the request also
                        // follows when the dialog is closed with back or an outside tap.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_WRITE_EXTERNAL);
                    }
                });
                builder.show();
            } else {
                //permission granted
                writeAccessible = true;
            }

        } else {

            writeAccessible = true;
        }
    }


    /**
     * Returns true and stores "locationPermissionGranted" as true when fine location is already
     * allowed; returns false after showing the explanation dialog. A later grant is handled in
     * onRequestPermissionsResult, which starts the service directly without the settings check in
     * checkLocationEnabled.
     */
    public boolean checkLocationPermission() {

        //for Android versions < 6.0, permissions were granted at install time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //check permission for fine location
            int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

            if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {

                //show explanation for fine location permission
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.location_access_title));
                builder.setMessage(getString(R.string.location_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // ActivityCompat routes the result back to this activity's
                        // onRequestPermissionsResult with PERMISSION_REQUEST_LOCATION.
                        ActivityCompat.requestPermissions(NavDrawerBaseActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_LOCATION);
                    }
                });

                builder.show();

                return false;

            } else {
                //permission granted
                Boolean granted = true;
                offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", granted);
                return true;
            }
        } else {
            //otherwise we have permission
            Boolean granted = true;
            offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", granted);
            return true;
        }
    }


    /**
     * Asks Play services whether the device settings allow high-accuracy location. If they do, the
     * service starts; if the status is RESOLUTION_REQUIRED, the system dialog opens and its answer
     * returns to onActivityResult; any other status does nothing.
     */
    private void checkLocationEnabled() {

        LocationRequest locRequest = LocationRequest.create();
        locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locRequest);
        // setAlwaysShow(true) shows the settings dialog without the option to never ask again.
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {

                try {

                    // getResult with ApiException.class rethrows a failed check as that exception,
                    // so the catch can read its status code.
                    LocationSettingsResponse response = task.getResult(ApiException.class);

                    startLocationMonitorService();


                } catch (ApiException exception) {

                    switch (exception.getStatusCode()) {

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED :

                            try{

                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Opens the system dialog for turning location on; the outcome
                                // arrives in onActivityResult with
                                // REQUEST_CHECK_LOCATION_SETTINGS.
                                resolvable.startResolutionForResult(NavDrawerBaseActivity.this, REQUEST_CHECK_LOCATION_SETTINGS);
                            }catch (IntentSender.SendIntentException e) {

                                // Ignore the error.

                            } catch (ClassCastException e) {

                                // Ignore, should be an impossible error.
                            }

                            break;
                    }
            }
        }
    });
}
    /**
     * Result code 0 is Activity.RESULT_CANCELED and -1 is RESULT_OK. A refusal sets
     * locationOffPrompted so MenuActivity stops asking; acceptance starts the service, whose
     * static flag prevents a second start. super is called last so fragments still receive their
     * own results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("onActivityResult()", Integer.toString(resultCode));
        if(requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {

            switch (resultCode) {

                case 0:

                    Toast.makeText(this, getString(R.string.location_access_denied_body), Toast.LENGTH_LONG).show();
                    locationOffPrompted = true;

                    break;

                case -1:

                    //Location is On so start (we check later that its not already started)
                    startLocationMonitorService();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands a tool fragment's own requests (their codes carry the fragment) back to it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case PERMISSION_REQUEST_WRITE_EXTERNAL:

                // An empty grantResults array, as with an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    writeAccessible = true;

                } else {

                    // On denial the flag is cleared and a second dialog explains why capture and
                    // collection stay unavailable.
                    writeAccessible = false;
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.write_external_access_denied_title));
                    builder.setMessage(getString(R.string.write_external_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();
                }
                break;
            case PERMISSION_REQUEST_LOCATION:

                // On a grant, the permission is checked again through ContextCompat before the
                // choice is saved and the service is started; a denial only stores false.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        //permission is granted

                        Boolean granted = true;
                        offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", granted);
                        startLocationMonitorService();
                    }
                } else {

                    //permission denied
                    Boolean granted = false;
                    offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", granted);
                }

                break;
        }
    }


    /**
     * First step of the location chain: Play services, then permission, then device settings. Each
     * check that fails stops the chain here, and the permission and settings steps resume later
     * through their callbacks.
     */
    private void checkGooglePlayServices() {

        if (isGooglePlayServicesAvailable()) {

            if (checkLocationPermission()) {

                checkLocationEnabled();
            }
        } else {

            Toast.makeText(getApplicationContext(), R.string.location_access_denied_body, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Any status other than SUCCESS returns false; when the user can fix it, Play services' own
     * error dialog is shown first.
     */
    public boolean isGooglePlayServicesAvailable() {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {

            if (googleApiAvailability.isUserResolvableError(status)) {

                googleApiAvailability.getErrorDialog(this, status, 2404).show();
            }
            return false;
        }

        return true;
    }

    /**
     * The static flag makes repeated calls from the settings check, the settings dialog and the
     * permission grant start the service only once.
     */
    private void startLocationMonitorService() {

        if (!locationServiceStarted) {

            startService(new Intent(this, LocationMonitoringService.class));
            locationServiceStarted = true;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The language is applied again on every return to a screen. Only MenuActivity starts the
     * location chain, and only while the service is not running and the user has not refused the
     * settings dialog. Once the service has a location request, the map asks it for the fastest
     * updates and every other screen for the slowest, unless it already runs at the slowest rate.
     */
    @Override
    protected void onResume() {

        super.onResume();

        //set the language
        LanguageHandler lh = new LanguageHandler();
        lh.setAppLanguage(this);

        if (this instanceof MenuActivity) {

            if (!locationServiceStarted && !locationOffPrompted) {

                checkGooglePlayServices();
            }
        }

        if (LocationMonitoringService.mLocationRequest != null) {
            if (this instanceof MapActivity) {

                LocationMonitoringService.setFastestLocationUpdates(true);
            } else {

                if (!LocationMonitoringService.locationIntervalSlowest)
                    LocationMonitoringService.setSlowestLocationUpdates(true);
            }
        }
    }

    /**
     * When the menu is finishing, the service is stopped and the flag cleared, so the next launch
     * runs the location checks again.
     */
    @Override
    public void onPause() {

        if (isFinishing() && this instanceof MenuActivity) {

            Intent intent = new Intent(this, LocationMonitoringService.class);
            stopService(intent);
            locationServiceStarted = false;
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Destroying the menu also stops the service, covering teardown that did not pass through
        // a finishing pause.
        if (this instanceof MenuActivity) {

            Log.d(TAG, "Stopping service in onDestroy");

            Intent intent = new Intent(this, LocationMonitoringService.class);
            stopService(intent);

            locationServiceStarted = false;
        }
        // Unregisters the two receivers registered in onCreateDrawer.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nearMeNowCountReceiver);
        super.onDestroy();

    }

    /**
     * Used when the server reports an auth failure: opens VideoSplashActivity and finishes this
     * screen.
     */
    private void redirectToSplash() {

        Intent splashIntent = new Intent(this, VideoSplashActivity.class);
        startActivity(splashIntent);
        finish();
    }

}
