/*
 * Builds the app's main menu screen and routes each menu tap to the matching screen. onCreate
 * sends the user to the video splash screen instead when no site beacon data is loaded yet.
 * Otherwise it reads the stored offline-mode flag into the shared globals. itemSelected then uses
 * that flag for the what's-on and food entries: offline it loads items from the local database and
 * opens the next screen directly, online it hands off to loadPinboard. The selected topic ID and
 * name, which onResume resets, are inherited from the navigation drawer base class.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;

import com.cyvotro.adelaide_zoo.deployment_config.TopicIDs;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

/**
 * Implements both pinboard-loading interfaces, so this activity is the callback target that the
 * near-me-now fragments cast their host to in onAttach.
 */
public class MenuActivity
        extends NavDrawerBaseActivity
        implements LoadPinboardTask.LoadPinboardInterface,
        LoadPinboardTask.LoadPinboardListener {

    private static final String TAG = "MenuActivity";
    Context context;
    ApplicationGlobals appglobals;
    private LoadPinboardTask mPinboardTask = null;
    /**
     * Progress indicator for pinboard loads. itemSelected checks its visibility, so it is only
     * assigned once the splash redirect in onCreate has been skipped.
     */
    private View mProgressView;
    private OfflineHelpers offlineHelpers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the toolbar colour lookups in itemSelected, which run inside the switch rather
        // than directly on the activity.
        context = this;

        // refresh app language setting
        LanguageHandler langHelper = new LanguageHandler();
        // The language is applied here before the layout is inflated, and again on every onResume.
        langHelper.setAppLanguage(this);

        // set content view
        setContentView(R.layout.activity_menu);
        super.onCreateDrawer();

        // get app globals
        appglobals = (ApplicationGlobals) this.getApplication();

        // get offline helpers
        offlineHelpers = new OfflineHelpers(MenuActivity.this);

        // start video splash activity if no site beacons loaded - ie if required
        if (appglobals.siteBeaconList == null) {
            // A null siteBeaconList means beacon data has not been loaded yet, so the splash
            // screen runs first and this screen ends here.
            Intent intent = new Intent(this, VideoSplashActivity.class);
            startActivity(intent);
            // finish() plus return keeps the rest of onCreate from running, so
            // appglobals.offlineMode and mProgressView are not set on this path.
            finish();
            return;
        }

        // get offline mode setting
        appglobals.offlineMode =
                offlineHelpers.getBooleanFromSharedPrefs("offlineMode", false);

        // get progress view
        mProgressView = findViewById(R.id.pinboard_progress);

    }

    /**
     * Dispatches on the tapped view's ID. Topic entries set the inherited selectedTopicID and
     * selectedTopicName before anything opens, because openNextActivity and loadPinboard run after
     * them.
     */
    public void itemSelected(View v) {

        // Taps are ignored entirely while the progress view is showing, so a second load cannot
        // start while one is still running.
        if (mProgressView.getVisibility() != View.VISIBLE) {

            switch (v.getId()) {

                case R.id.layoutMenuShortcut1:
                    // The what's-on topic opens as "events". Offline, the items come from the local
                    // database, and nothing opens if that returns null. Online, loadPinboard fetches
                    // them.
                    selectedTopicID = TopicIDs.TOPIC_ID_WHATS_ON;
                    selectedTopicName = (getString(R.string.menu_shortcut_1));
                    if (appglobals.offlineMode) {
                        // OFFLINE MODE - FETCH ELEMENT INFO FROM LOCAL DATABASE
                        eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadTopicElockerItemArray(this, selectedTopicID);
                        if (eLockerItemsList != null) {
                            openNextActivity("events");
                        }
                    } else {
                        // ONLINE MODE - FETCH ELEMENT INFO FROM INTERNET
                        loadPinboard("events", selectedTopicID, 0, null);
                    }
                    break;

                case R.id.layoutMenuShortcut2:
                    // The map entry uses topic ID 0 and the topic_4 name, the same values onResume
                    // resets to, and opens MapActivity directly with no item loading.
                    selectedTopicID = 0;
                    selectedTopicName = getString(R.string.topic_4);
                    startActivity(new Intent(this, MapActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    break;

                case R.id.layoutMenuShortcut3:
                    // The food topic follows the same offline/online split as the what's-on entry
                    // but opens as "topic" instead of "events".
                    selectedTopicID = TopicIDs.TOPIC_ID_FOOD;
                    selectedTopicName = (getString(R.string.menu_shortcut_3));
                    if (appglobals.offlineMode) {
                        // OFFLINE MODE - FETCH ELEMENT INFO FROM LOCAL DATABASE
                        eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadTopicElockerItemArray(this, selectedTopicID);
                        if (eLockerItemsList != null) {
                            openNextActivity("topic");
                        }
                    } else {
                        // ONLINE MODE - FETCH ELEMENT INFO FROM INTERNET
                        loadPinboard("topic", selectedTopicID, 0, null);
                    }
                    break;

                // Behaves the same as layoutMenuShortcut1; only the display name string differs.
                case R.id.layoutMenuTopic1:
                    selectedTopicID = TopicIDs.TOPIC_ID_WHATS_ON;
                    selectedTopicName = (getString(R.string.menu_topic_1));
                    if (appglobals.offlineMode) {
                        // OFFLINE MODE - FETCH ELEMENT INFO FROM LOCAL DATABASE
                        eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadTopicElockerItemArray(this, selectedTopicID);
                        if (eLockerItemsList != null) {
                            openNextActivity("events");
                        }
                    } else {
                        // ONLINE MODE - FETCH ELEMENT INFO FROM INTERNET
                        loadPinboard("events", selectedTopicID, 0, null);
                    }
                    break;

                case R.id.layoutMenuTopic2:
                    selectedTopicID = 0;
                    selectedTopicName = getString(R.string.topic_4);
                    startActivity(new Intent(this, MapActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    break;

                case R.id.layoutMenuTopic3:
                    // Only the topic ID and name are recorded here; this entry opens a web page in
                    // a Custom Tab rather than loading any pinboard items.
                    selectedTopicID = TopicIDs.TOPIC_ID_EXPERIENCES;
                    selectedTopicName = (getString(R.string.menu_topic_3));

                    // OPEN WEBPAGE WITHIN APP USING CHROME CUSTOM TABS
                    final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    // From API 23 (M) the theme-aware getColor(int, Theme) is used for the
                    // toolbar; older versions fall back to the single-argument getColor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder.setToolbarColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
                    } else {
                        builder.setToolbarColor(context.getResources().getColor(R.color.bold_headers_text));
                    }
                    final CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(this, Uri.parse("https://www.wildlife-park.example/animal-experiences/"));
                    break;

                case R.id.layoutMenuTopic4:
                    selectedTopicID = 0;
                    selectedTopicName = (getString(R.string.menu_topic_4));

                    // Passes the extended language code to the Unity screen in the "appLanguage"
                    // extra, since that screen receives the language through its intent.
                    LanguageHandler langHelper = new LanguageHandler();
                    Intent intentUnity = new Intent(this, UnityPlayerActivity.class);
                    Bundle b = new Bundle();
                    b.putString("appLanguage", langHelper.getAppLanguageExtended(appglobals.getApplicationContext()));
                    intentUnity.putExtras(b);
                    startActivity(intentUnity);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Nothing is added here; back handling is left entirely to the base class.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Each return to the menu resets the selection to the map defaults, so a topic chosen
        // before leaving does not carry over to the next tap.
        selectedTopicID = 0;
        selectedTopicName = getString(R.string.topic_4);

        // refresh app language setting
        LanguageHandler langHelper = new LanguageHandler();
        langHelper.setAppLanguage(MenuActivity.this);

        // call superclass method
        super.onResume();
    }

}
