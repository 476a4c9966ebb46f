/*
 * Runs the launch sequence: the bundled intro video plays while the activity checks storage
 * permission, clears cached data after a version change, logs in, loads beacon and map-location
 * records and proximity thresholds, then fetches map data and, when needed, downloads static
 * markers. Each stage is an asynchronous task whose completion starts the next. Each start method
 * returns early while its task field is non-null, so a stage never runs twice at once. Results are
 * stored in the shared ApplicationGlobals and in MapData static state. A failure at any stage
 * shows a toast and finishes the activity; once loading ends, clickContinue can move on to
 * WelcomeActivity.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.DownloadMapDataTask;
import com.cyvotro.adelaide_zoo.helpers.LoadServerMapDataTask;
import com.cyvotro.adelaide_zoo.item_models.MapData;
import com.cyvotro.adelaide_zoo.item_models.MapLocation;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoSplashActivity extends Activity implements LoadServerMapDataTask.LoadServerMapDataTaskListener, DownloadMapDataTask.DownloadMapDataListener {

    /**
     * App version name parsed as a float, for example "1.2" becomes 1.2f. It stays 0 if the
     * package lookup fails, and it is compared with the stored version to decide whether cached
     * data is wiped.
     */
    private float versionNumber;
    /**
     * Becomes true only once storage permission is known to be granted; cleanUpFiles, and with it
     * the whole loading chain, starts only then.
     */
    private boolean writeAccessible = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int  PERMISSION_REQUEST_WRITE_EXTERNAL = 5;
    /**
     * Map data delivered by LoadServerMapDataTask; it is read later for the static marker URL and
     * last-modified date.
     */
    private MapData mapData = null;
    OfflineHelpers offlineHelpers;
    /**
     * Each task field is non-null only while its task runs: the matching start method checks it to
     * avoid a second copy, and the completion callback clears it.
     */
    private UserLoginTask mAuthTask = null;
    private ProcessBeaconsTask mBeaconTask = null;
    private ApplicationGlobals appglobals;
    private LoadServerMapDataTask loadServerMapDataTask = null;
    private DownloadMapDataTask downloadMapData = null;

    private View mProgressView;
    private TextView txtStatus;
    private TextView textVersion;
    private LinearLayout layoutTexts;
    private ImageView imageNext;

    protected static final String TAG = "SplashActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_splash);
        appglobals = (ApplicationGlobals) getApplication();
        offlineHelpers = new OfflineHelpers(VideoSplashActivity.this);
        // New lists are created on every launch so entries from an earlier run are not carried
        // into the nearby lists.
        appglobals.nearMeNowGeoList = new ArrayList<>();
        appglobals.nearMeNowCombinedList = new ArrayList<>();
        MapData.geoLocationList = new ArrayList<>();

        mProgressView = findViewById(R.id.login_progress);
        txtStatus = (TextView)findViewById(R.id.textStatus);
        textVersion = (TextView)findViewById(R.id.textVersion);
        layoutTexts = (LinearLayout)findViewById(R.id.layoutTexts);
        imageNext = (ImageView)findViewById(R.id.imageNext);
        // Stays hidden until loading ends; showing it, together with hiding layoutTexts, marks the
        // point where continuing is allowed.
        imageNext.setVisibility(View.GONE);

        final VideoView videoHolder = (VideoView) findViewById(R.id.videoView);
        try
        {
            // The intro clip is addressed as an app raw-resource URI so VideoView can play it from
            // the package.
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
            videoHolder.setVideoURI(video);
            videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Continues only if loading has already finished; if the video ends first
                    // nothing happens here, and continuing waits for a later clickContinue call.
                    if (layoutTexts.getVisibility() != View.VISIBLE)
                        clickContinue(videoHolder);
                }
            });
            videoHolder.start();
        }
        catch(Exception ex)
        {
            // If the video cannot be set up, this tries to continue at once, which does nothing
            // unless loading is already done.
            clickContinue(videoHolder);
        }

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionNumber = Float.parseFloat(version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Shows for example "v1.2", or "v0.0" after a failed package lookup.
        textVersion.setText("v" + versionNumber);


        LanguageHandler languageHandler = new LanguageHandler();
        languageHandler.setAppLanguage(this);

        // check if we still have write permission to the directory
        checkWriteExternalAccess();
        // When permission still has to be requested, writeAccessible is false here; cleanUpFiles
        // then runs later from onRequestPermissionsResult instead.
        if (writeAccessible)
            cleanUpFiles();
    }

    /**
     * Wipes cached preferences and data folders when the running version differs from the one
     * stored at the last launch, records the version, then starts the login. Example: the stored
     * value is 0 on a first run and the current value is 1.2, so the last-modified keys are
     * removed and the folders deleted; with staticMarkersLMD now empty, the static markers are
     * downloaded again later.
     */
    public void cleanUpFiles()
    {
        // Delete Capture files if necessary
        float previousVersion = offlineHelpers.getFloatFromSharedPrefs("previouslyOpenedVersion", 0);
        // Exact float comparison, so any change in the version name triggers the wipe.
        if (previousVersion != versionNumber)
        {
            offlineHelpers.removeKeyFromPrefs("staticMarkersLMD");
            offlineHelpers.removeKeyFromPrefs("locationPermissionGranted");
            offlineHelpers.removeKeyFromPrefs("offlineMode");
            offlineHelpers.removeKeyFromPrefs("backboneLMD");
            offlineHelpers.removeKeyFromPrefs("eventsLMD");
            offlineHelpers.removeKeyFromPrefs("labelsLMD");
            offlineHelpers.removeKeyFromPrefs("locationsListLMD");
            offlineHelpers.removeKeyFromPrefs("routingLMD");
            offlineHelpers.removeKeyFromPrefs("staticMarkersLMD");
            offlineHelpers.deleteRecursive(OfflineHelpers.getPublicDataFolder(this, "/MapData/"));
            offlineHelpers.deleteRecursive(OfflineHelpers.getPublicDataFolder(this, "/Capture/Favourites/"));
            offlineHelpers.deleteRecursive(OfflineHelpers.getPublicDataFolder(this, "/BeaconObjects/"));
            offlineHelpers.deleteRecursive(OfflineHelpers.getPublicDataFolder(this, "/TopicObjects/"));
            offlineHelpers.deleteRecursive(OfflineHelpers.getPublicDataFolder(this, "/GeoLocationObjects/"));
            // The version is saved only after the deletions have run, so a launch interrupted
            // before this line repeats the wipe next time.
            offlineHelpers.saveFloatToSharedPrefs("previouslyOpenedVersion", versionNumber);
        }
        else
            offlineHelpers.saveFloatToSharedPrefs("previouslyOpenedVersion", previousVersion);

        txtStatus.setText(getString(R.string.connecting));
        // Login is the first network step; every later stage chains from task completions.
        attemptLogin();
    }

    /**
     * Does nothing while a login is already running.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }
        appglobals.showProgress(mProgressView, true);
        mAuthTask = new UserLoginTask();
        mAuthTask.execute((Void) null);
    }
    public void processBeacons() {
        if (mBeaconTask != null) {
            return;
        }
        mBeaconTask = new ProcessBeaconsTask();
        mBeaconTask.execute((Void) null);
    }
    /**
     * Posts the login plist to the hub login endpoint on a background thread and hands the
     * response text to onPostExecute on the UI thread.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            appglobals.GetWorkingInstance();
            appglobals.GetAPILevel();
            String username = "appuser";
            String password = "YOUR_PASSWORD";

            // Credentials are sent as a plist dictionary wrapped in Message and GenericDictionary
            // elements.
            String data = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>password</key>\n" +
                    "<string>" + password + "</string>\n" +
                    "<key>username</key>\n" +
                    "<string>" + username + "</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            return appglobals.httpRequest(false, "hub?ep=login", data);
        }

        @Override
        protected void onPostExecute(final String result)
        {
            mAuthTask = null;

            // An exact match with one of these localized error strings means the request failed;
            // the message is shown and the splash closes.
            if (result.contentEquals(getString(R.string.login_authfailed)) ||
                    result.contentEquals(getString(R.string.login_unknownhost)) ||
                    result.contentEquals(getString(R.string.login_othererror)) ||
                    result.contentEquals(getString(R.string.no_network))) {
                Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                // A reply that is not an error string is accepted only when the globals hold
                // non-empty cookies; otherwise the generic error is shown.
                if (!appglobals.cookies.contentEquals(""))
                {
                    txtStatus.setText(getString(R.string.processing_beacons));
                    processBeacons();
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }
    /**
     * Makes two requests in sequence: the pinboard locations list, sorted into beacons and map
     * locations, and the public proximity setting that fills the distance thresholds. The result
     * is the first response, the unknown-host message, or the raw response when parsing fails.
     */
    public class ProcessBeaconsTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params) {
            String data = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinboard_locations</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";
            String returnedPlist = appglobals.httpRequest(true, "hub/?ep=elocker", data);
            // Only a response containing a plist element is parsed. Any other response becomes the
            // unknown-host message, and the settings request below still runs.
            if (returnedPlist.contains("<plist>"))
            {
                String rawPlist = appglobals.GetRawPListFromXMLResponse(returnedPlist);
                InputStream fi = new ByteArrayInputStream(rawPlist.getBytes());
                try {
                    NSDictionary rootDict = (NSDictionary)XMLPropertyListParser.parse(fi);
                    NSArray requestsArray = (NSArray) rootDict.objectForKey("objects");
                    // Both maps are replaced rather than merged, so each launch starts from the
                    // server's current list.
                    appglobals.siteBeaconList = new HashMap<String, SiteBeacon>();
                    ApplicationGlobals.siteMapLocationsList = new HashMap<Integer, MapLocation>();
                    // idx runs from 1 to count and reads idx - 1, so every element is visited
                    // once; an empty array adds nothing.
                    for (int idx = 1; idx <= requestsArray.count(); idx++)
                    {
                        NSDictionary object = (NSDictionary)requestsArray.objectAtIndex(idx - 1);
                        // storeTarget is matched by case-insensitive substring. A value containing
                        // "beacon" goes here even if it also contains "map location".
                        if (String.valueOf(object.get("storeTarget")).toLowerCase().contains("beacon"))
                        {
                            // When a beacon id repeats, the first object seen is kept and later
                            // ones are dropped.
                            SiteBeacon siteBeacon = new SiteBeacon(object, appglobals);
                            // add beacon
                            if (appglobals.siteBeaconList.get(siteBeacon.getBeaconId()) == null)
                                appglobals.siteBeaconList.put(siteBeacon.getBeaconId(), siteBeacon);
                        }
                        else if (String.valueOf(object.get("storeTarget")).toLowerCase().contains("map location"))
                        {
                            MapLocation mapLocation = new MapLocation(object);
                            // Map locations are keyed by store target id; the first one for each
                            // id wins.
                            if (ApplicationGlobals.siteMapLocationsList.get(mapLocation.getStoreTargetId()) == null)
                                ApplicationGlobals.siteMapLocationsList.put(mapLocation.getStoreTargetId(), mapLocation);
                        }
                    }
                    // Primary beacons are assigned only after the loop, so the beacon list is
                    // already complete when each assignment runs.
                    for (Map.Entry<String, SiteBeacon> entry : appglobals.siteBeaconList.entrySet())
                    {
                        SiteBeacon siteBeacon = entry.getValue();
                        siteBeacon.assignMyPrimaryBeacon(appglobals);
                    }

                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    // On a parse or cast failure the raw response is returned and the settings
                    // request is skipped; onPostExecute handles it like any other reply.
                    return returnedPlist;
                }
            }
            else
                returnedPlist = getString(R.string.login_unknownhost);

            // now get the public settings
            data = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>key</key>\n" +
                    "<string>pinboard/location/proximity_definition</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";
            // Requests the public proximity setting, which holds the distance thresholds used for
            // beacons and GPS map locations.
            String returnedValue = appglobals.httpRequest(true, "hub/?ep=public_setting", data);
            if (returnedValue.contains("<plist>"))
            {
                returnedValue = appglobals.GetRawPListFromXMLResponse(returnedValue);
                InputStream fi = new ByteArrayInputStream(returnedValue.getBytes());
                try {
                    NSDictionary rootDict = (NSDictionary)XMLPropertyListParser.parse(fi);
                    // Expected shape: value.proximity_definition holds immediate, near and far for
                    // beacons, and value.gps.proximity_definition holds the same three keys for
                    // map locations. Each value is read through its string form and parsed as a
                    // double.
                    NSDictionary valueDict = (NSDictionary) rootDict.get("value");
                    NSDictionary beaconsDictionary = (NSDictionary) valueDict.get("proximity_definition");
                    ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE = Double.parseDouble(String.valueOf(beaconsDictionary.get("immediate")));
                    ApplicationGlobals.BEACON_NEAR_DISTANCE = Double.parseDouble(String.valueOf(beaconsDictionary.get("near")));
                    ApplicationGlobals.BEACON_FAR_DISTANCE = Double.parseDouble(String.valueOf(beaconsDictionary.get("far")));
                    valueDict = (NSDictionary) rootDict.get("value");
                    NSDictionary gpsDictionary = (NSDictionary) valueDict.get("gps");
                    NSDictionary gpsProximityDictionary = (NSDictionary)gpsDictionary.get("proximity_definition");
                    ApplicationGlobals.MAP_LOCATION_IMMEDIATE_DISTANCE = Double.parseDouble(String.valueOf(gpsProximityDictionary.get("immediate")));
                    ApplicationGlobals.MAP_LOCATION_NEAR_DISTANCE = Double.parseDouble(String.valueOf(gpsProximityDictionary.get("near")));
                    ApplicationGlobals.MAP_LOCATION_FAR_DISTANCE = Double.parseDouble(String.valueOf(gpsProximityDictionary.get("far")));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    // A failure here returns the first request's result. Any thresholds assigned
                    // before the failing line keep their new values.
                    return returnedPlist;
                }
            }
            else
                returnedPlist = getString(R.string.login_unknownhost);

            return returnedPlist;
        }

        @Override
        protected void onPostExecute(final String result) {
            mBeaconTask = null;
            // Clears the status text before the result is checked.
            txtStatus.setText("");

            // Same failure test as after login, but login_othererror is not among the strings
            // checked here.
            if (result.contentEquals(getString(R.string.login_authfailed)) ||
                    result.contentEquals(getString(R.string.login_unknownhost)) ||
                    result.contentEquals(getString(R.string.no_network))) {
                Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                if (!appglobals.cookies.contentEquals(""))
                {
                    processMap();
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Starts the map data load. This activity is passed as the listener, so the task reports back
     * through loadServerMapDataTaskComplete.
     */
    public void processMap() {

        if (loadServerMapDataTask != null)
            return;

        txtStatus.setText(getString(R.string.processing_map));
        loadServerMapDataTask = new LoadServerMapDataTask(this, appglobals);
        loadServerMapDataTask.execute((Void) null);
    }

    @Override
    public void loadServerMapDataTaskComplete(MapData returnedMapData)
    {
        // Cleared first so processMap is not blocked by a finished task.
        loadServerMapDataTask = null;
        mapData = returnedMapData;
        if (mapData == null)
        {
            Toast.makeText(getBaseContext(), getString(R.string.map_data_error), Toast.LENGTH_LONG).show();
            finish();
        }
        else if (mapData != null)
        {
            // check if we need to download static markers json
            String staticMarkersLMD = offlineHelpers.getStringFromSharedPrefs("staticMarkersLMD", "");
            // Empty means no marker date was ever saved, or cleanUpFiles removed it after a
            // version change, so the file must be fetched.
            if (staticMarkersLMD.isEmpty()) {
                downloadStaticMarkers();
            }
            else if (MapData.isServerDateNewer(mapData.getStaticMarkersLMD(), staticMarkersLMD)) {
                downloadStaticMarkers();
            }
            else {
                // load from file
                MapData.loadStaticMarkersFromFile();
                // INVISIBLE keeps the layout space; clickContinue only checks that the view is not
                // VISIBLE.
                layoutTexts.setVisibility(View.INVISIBLE);
                imageNext.setVisibility(View.VISIBLE);
            }
        }
        else {
            Toast.makeText(getBaseContext(), R.string.map_data_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }
    /**
     * Downloads the static markers into a file named static_markers_json.js from the URL held in
     * the loaded map data; the result comes back through downloadMapDataTaskComplete.
     */
    public void downloadStaticMarkers() {
        txtStatus.setText(getString(R.string.map_data_download));
        MapData staticMarkersMapData = mapData;
        MapData appMapData = appglobals.mapData;
        String requestUrl = mapData.getStaticMarkersUrl();
        downloadMapData = new DownloadMapDataTask(this, this, staticMarkersMapData, "static_markers_json.js", requestUrl);
        downloadMapData.execute();
    }
    @Override
    public void downloadMapDataTaskComplete(String result)
    {
        // An empty result string means the download failed.
        if (result.contentEquals(""))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.login_othererror), Toast.LENGTH_LONG).show();
            downloadMapData = null;
            finish();
        }
        else
        {
            // The server date is stored only after a good download, so later launches skip the
            // download until the server date changes.
            offlineHelpers.saveStringToSharedPrefs("staticMarkersLMD", mapData.getStaticMarkersLMD());
            MapData.loadStaticMarkersFromFile();
            layoutTexts.setVisibility(View.INVISIBLE);
            imageNext.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Opens WelcomeActivity, but only once loading has hidden layoutTexts; earlier calls do
     * nothing. Media scanning is disabled first, and an IOException there is only printed, so
     * navigation still happens.
     */
    public void clickContinue(View view)
    {
        if (layoutTexts.getVisibility() != View.VISIBLE)
        {
            // remove / hide media scanning
            try
            {
                offlineHelpers.disableMediaScan(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Finishing removes the splash from the back stack.
            finish();
        }
    }

    /**
     * On API 23 and later this permission is granted at run time. If it is missing, an explanation
     * dialog is shown and dismissing it in any way starts the request. Older versions grant it at
     * install, so access is assumed.
     */
    public void checkWriteExternalAccess()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(getString(R.string.storage_map_access_title));
                dlgAlert.setMessage(getString(R.string.storage_map_access_body));
                dlgAlert.setPositiveButton(android.R.string.ok, null);
                dlgAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL);
                    }
                });
                dlgAlert.show();
            }
            else
                writeAccessible = true;
        }
        else
            writeAccessible = true;
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Permission for External Storage
            case PERMISSION_REQUEST_WRITE_EXTERNAL:
            {
                // grantResults is empty when the request is interrupted, which is handled the same
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    writeAccessible = true;
                    // Resumes the launch chain that onCreate skipped while permission was pending.
                    cleanUpFiles();
                }
                else
                {
                    // On denial the splash closes once the dialog is dismissed, so no network
                    // loading takes place.
                    writeAccessible = false;
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                    dlgAlert.setTitle(getString(R.string.storage_map_access_denied_title));
                    dlgAlert.setMessage(getString(R.string.storage_map_access_denied_body));
                    dlgAlert.setPositiveButton(android.R.string.ok, null);
                    dlgAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog){finish();}});
                    dlgAlert.show();
                }
                break;
            }
        }
    }
}
