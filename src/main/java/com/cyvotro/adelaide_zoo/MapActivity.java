/*
 * Hosts a WebView that loads a bundled HTML map page, feeds it data through javascript: URLs, and
 * receives map clicks back through an injected JavaScript interface. Once the page finishes
 * loading, the steps run in this order: fetch map pinboard items if the shared list is empty, load
 * server map metadata if it is absent, download each stale data file one at a time, and finally
 * push the files, item markers and init options into the page. Shared state lives on
 * ApplicationGlobals (mapItemsList, mapData) and in shared preferences, where a last-modified
 * string per file records what is on disk. Each background-task field acts as a busy flag: it is
 * non-null while its task runs and is reset in the task's completion callback. Location broadcasts
 * reach the page only after init options have been sent, and only while positioning mode is
 * "external".
 */
package com.cyvotro.adelaide_zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.DownloadMapDataTask;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.helpers.LoadServerMapDataTask;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.MapData;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;
import com.cyvotro.adelaide_zoo.services.LocationMonitoringService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends NavDrawerBaseActivity implements LoadServerMapDataTask.LoadServerMapDataTaskListener,
                                                                    DownloadMapDataTask.DownloadMapDataListener, LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener{

    private static final String TAG = "MapActivity";

    /**
     * Location id of the last map location clicked; loadPinboardTaskComplete writes it into each
     * item built for a map category other than plain "map".
     */
    private int selectedLocationId = 0;

    // Javascript current request values
    private static final int JAVASCRIPT_MAP_LOADING = 1;

    // Current operation id
    private static int currentJavascriptRequest;


    /**
     * Items handed to openNextActivity. Each beacon load, location click and pinboard completion
     * replaces the list rather than appending to it, so its size alone decides whether a single
     * item view or a list view opens.
     */
    private ArrayList<ElockerItem> eLockerItemsList = new ArrayList<ElockerItem>();

    LanguageHandler languageHandler;
    public View mapProgressSpinner;
    /**
     * 0 means there is no item to focus, which is also what Bundle.getLong returns when the extra
     * is missing. A non-zero id triggers a delayed showOnMap call after the map has been
     * initialised.
     */
    private long showOnMapID = 0;
    ApplicationGlobals appglobals;
    OfflineHelpers offlineHelpers;

    /**
     * Created while the activity is being constructed, so posts go to the main thread; the spinner
     * is touched through it from callbacks such as the JavaScript bridge.
     */
    final Handler myHandler = new Handler();

    /**
     * Non-null while the metadata load runs; processServerMapData returns early in that case, so a
     * second call cannot start a duplicate task.
     */
    private LoadServerMapDataTask loadServerMapDataTask = null;


    /**
     * The app language is set before the layout and drawer are inflated. Loading the map page is
     * the last step with side effects here; the data pipeline itself starts from onPageFinished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        languageHandler = new LanguageHandler();
        languageHandler.setAppLanguage(this);

        setContentView(R.layout.activity_map);

        super.onCreateDrawer();

        appglobals = ((ApplicationGlobals) getApplication());
        offlineHelpers = new OfflineHelpers(this);

        // With no extras, showOnMapID keeps its default of 0 and the map opens without focusing an
        // item.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            showOnMapID = bundle.getLong("showOnMapID");
        }

        mapProgressSpinner =findViewById(R.id.pinboard_progress);
        // The spinner stays visible until sendDataFilesToMap or a pinboard completion hides it;
        // mapLocationClicked also reads its visibility as a busy signal.
        mapProgressSpinner.setVisibility(View.VISIBLE);

        webViewMap = (WebView)findViewById(R.id.webViewMap);
        webViewMap.setVisibility(View.VISIBLE);
        webViewMap.setWebChromeClient(new WebChromeClient());
        // JavaScript must be enabled both for the page's own scripts and for every javascript: URL
        // this activity loads into the page.
        webViewMap.getSettings().setJavaScriptEnabled(true);

        // Registered before loadUrl, because a WebView exposes an added interface only to pages
        // loaded after it is added.
        JSInterface = new JavaScriptInterface(this);
        // Expose the interface to the map page as 'JSInterface'
        webViewMap.addJavascriptInterface(JSInterface, "JSInterface");

        // onPageFinished can fire for any page, including the about:blank loaded by
        // destroyWebView. The request flag limits the data pipeline to the initial map load, and
        // clearing it at once makes later finish events do nothing.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("MapActivity", "webViewClient pageFinished called");
                if (currentJavascriptRequest == JAVASCRIPT_MAP_LOADING) {
                    currentJavascriptRequest = 0;

                    // An empty item list means the map items are fetched first, and that
                    // completion then continues to the metadata or send step. Items and metadata
                    // already held on appglobals from an earlier visit go straight to
                    // sendDataFilesToMap.
                    if (appglobals.mapItemsList.isEmpty()) {
                        loadPinboard("map", 0, 0, null);
                    } else {
                        if (appglobals.mapData == null) {
                            processServerMapData();
                        } else {
                            sendDataFilesToMap();
                        }
                    }
                }
            }
        };

        webViewMap.setWebViewClient(webViewClient);
        // Set before loadUrl so that the finish event for this load is the one that matches.
        currentJavascriptRequest = JAVASCRIPT_MAP_LOADING;
        // Stays false until sendInitOptionsToMap runs, so location broadcasts that arrive during
        // setup are dropped.
        mapLoaded = false;
        webViewMap.loadUrl("file:///android_asset/map/index.html");

        // Instantiate as anon
        mapLatLongReceiver = new BroadcastReceiver(){
            // The intent's payload is never read; the static
            // LocationMonitoringService.lastKnownLocation is pushed instead, and only after the
            // map has been initialised.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mapLoaded) {
                    if (positioningMode.contentEquals("external")) {
                        Log.d(TAG, "Map has received new location");
                        updateLastKnownLocation();
                    }
                }
            }
        };
    }

    /**
     * Sends the location in longitude-then-latitude order, so longitude 10.5 and latitude -20.25
     * become updateUserLocationLonLat([10.5,-20.25]). The WebView is checked for null again inside
     * the posted runnable, because destroyWebView may clear the field before the runnable runs.
     */
    private void updateLastKnownLocation() {
        if (LocationMonitoringService.lastKnownLocation != null) {
            if (webViewMap != null) {
                webViewMap.post(new Runnable() {
                    @Override
                    public void run() {
                        String javascriptURI = "javascript:appConnector.updateUserLocationLonLat([" + LocationMonitoringService.lastKnownLocation.getLongitude() + "," + LocationMonitoringService.lastKnownLocation.getLatitude() + "]);";
                        if (webViewMap != null) {
                            webViewMap.loadUrl(javascriptURI);
                        }
                    }
                });
            }
        }
    }

    // Handle item clicks
    public void itemSelected(View view) {

        // Only the banner text is handled; it closes the activity with a slide-out animation. Any
        // other view id is ignored.
        switch(view.getId()) {
            case R.id.layoutBannerText:
                finish();
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the spinner and runs LoadServerMapDataTask in the background; the result arrives in
     * loadServerMapDataTaskComplete.
     */
    public void processServerMapData() {

        if (loadServerMapDataTask != null) {
            return;
        }

        //Just uas progress bar instead
        appglobals.showProgress(mapProgressSpinner,true);

        // Execute processing in non UI thread
        loadServerMapDataTask = new LoadServerMapDataTask(this, appglobals);
        loadServerMapDataTask.execute((Void) null);

    }

    @Override
    public void loadServerMapDataTaskComplete(MapData mapData) {

        // The busy flag is cleared first, so a later processServerMapData call can start a fresh
        // load even after a failure.
        loadServerMapDataTask = null;

        // Assign the loaded map data to the global object
        appglobals.mapData = mapData;

        // A null result leaves the activity with an error toast. Otherwise the freshness check
        // decides which files to download before anything is sent.
        if (appglobals.mapData == null) {
            Toast.makeText(getBaseContext(), getString(R.string.map_data_error), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        } else {
            checkLocalDataFreshness();
        }

    }

    /**
     * Non-null while a single file download runs. checkLocalDataFreshness tests it before each
     * file, so one call starts at most one download; the completion callback then calls
     * checkLocalDataFreshness again to reach the next file.
     */
    private DownloadMapDataTask downloadMapData = null;

    /**
     * Files are checked in a fixed order: backbone, labels, locations list, routing, static
     * markers. A file with no stored date, or with a server date newer than the stored one, is
     * downloaded, and every later block is then skipped because the task field is set. Example:
     * backbone is current and labels is stale, so labels downloads and the last three files wait;
     * after labelsLMD is saved, the re-run skips backbone and labels and moves on to the locations
     * list.
     */
    public void checkLocalDataFreshness() {

        boolean noneFresh = true;

        // Backbone JSON
        if (downloadMapData == null) {
            String localLMD = offlineHelpers.getStringFromSharedPrefs("backboneLMD", "");
            if (!localLMD.isEmpty()) {
                // isServerDateNewer takes the server date first and the locally stored date
                // second.
                if (!(MapData.isServerDateNewer(appglobals.mapData.getBackboneLMD(), localLMD))) {
                    noneFresh = true;
                } else {
                    downloadMapData("backbone_json.js", appglobals.mapData.getBackboneUrl());
                    noneFresh = false;
                }
            } else {
                // First time run
                downloadMapData("backbone_json.js", appglobals.mapData.getBackboneUrl());
                noneFresh = false;
            }
        }

        // Labels JSON
        if (downloadMapData == null) {
            String localLMD = offlineHelpers.getStringFromSharedPrefs("labelsLMD", "");
            if (!localLMD.isEmpty()) {
                if (!(MapData.isServerDateNewer(appglobals.mapData.getLabelsLMD(), localLMD))) {
                    // Up to date
                } else {
                    downloadMapData("labels_json.js", appglobals.mapData.getLabelsUrl());
                    noneFresh = false;
                }
            } else {
                // First time run
                downloadMapData("labels_json.js", appglobals.mapData.getLabelsUrl());
                noneFresh = false;
            }
        }

        // Locations List Definition Text
        if (downloadMapData == null) {
            String localLMD = offlineHelpers.getStringFromSharedPrefs("locationsListLMD", "");
            if (!localLMD.isEmpty()) {
                if (!(MapData.isServerDateNewer(appglobals.mapData.getLocationsListLMD(), localLMD))) {
                    // Up to date
                } else {
                    downloadMapData("locations_list_def.js", appglobals.mapData.getLocationsListUrl());
                    noneFresh = false;
                }
            } else {
                // First time run
                downloadMapData("locations_list_def.js", appglobals.mapData.getLocationsListUrl());
                noneFresh = false;
            }
        }

        // Routing JSON
        if (downloadMapData == null) {
            String localLMD = offlineHelpers.getStringFromSharedPrefs("routingLMD", "");
            if (!localLMD.isEmpty()) {
                if (!(MapData.isServerDateNewer(appglobals.mapData.getRoutingLMD(), localLMD))) {
                    // Up to date
                } else {
                    downloadMapData("routing_json.js", appglobals.mapData.getRoutingUrl());
                    noneFresh = false;
                }
            } else {
                // First time run
                downloadMapData("routing_json.js", appglobals.mapData.getRoutingUrl());
                noneFresh = false;
            }
        }

        // Static Markers JSON
        if (downloadMapData == null) {
            LanguageHandler languageHandler = new LanguageHandler();
            String localLMD = offlineHelpers.getStringFromSharedPrefs("staticMarkersLMD", "");
            if (!localLMD.isEmpty()) {
                if (!(MapData.isServerDateNewer(appglobals.mapData.getStaticMarkersLMD(), localLMD))) {
                    // Up to date
                } else {
                    downloadMapData("static_markers_json.js", appglobals.mapData.getStaticMarkersUrl());
                    noneFresh = false;
                }
            } else {
                // First time run
                downloadMapData("static_markers_json.js", appglobals.mapData.getStaticMarkersUrl());
                noneFresh = false;
            }
        }

        // noneFresh is still true only when no block in this call started a download. The spinner
        // is hidden and the files on disk are pushed to the page.
        if (noneFresh) {
            appglobals.showProgress(mapProgressSpinner,false);
            sendDataFilesToMap();
        }
    }


    /**
     * The task is stored in the field that checkLocalDataFreshness tests; its result comes back
     * through downloadMapDataTaskComplete with the file name.
     */
    public void downloadMapData(String fileName, String downloadUrl) {
        downloadMapData = new DownloadMapDataTask(this, this, appglobals.mapData, fileName, downloadUrl);
        downloadMapData.execute();
    }

    /**
     * An empty file name marks a failed download: the user is told and the activity closes without
     * recording a date, so the file counts as stale again next time. On success, the server date
     * for that file is saved so the next check treats it as current, and the check runs again.
     */
    @Override
    public void downloadMapDataTaskComplete(String fileName) {

        // Cleared before the re-run of checkLocalDataFreshness, otherwise the next stale file
        // could never start.
        downloadMapData = null;

        if (fileName.contentEquals("")) {
            //Got an error - inform user
            Toast.makeText(getApplicationContext(), getString(R.string.map_data_error), Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            if (fileName.contentEquals("backbone_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("backboneLMD", appglobals.mapData.getBackboneLMD());
            } else if (fileName.contentEquals("events_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("eventsLMD", appglobals.mapData.getEventsLMD());
            } else if (fileName.contentEquals("labels_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("labelsLMD", appglobals.mapData.getLabelsLMD());
            } else if (fileName.contentEquals("locations_list_def.js")) {
                offlineHelpers.saveStringToSharedPrefs("locationsListLMD", appglobals.mapData.getLocationsListLMD());
            } else if (fileName.contentEquals("routing_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("routingLMD", appglobals.mapData.getRoutingLMD());
            } else if (fileName.contentEquals("static_markers_json.js")) {
                offlineHelpers.saveStringToSharedPrefs("staticMarkersLMD", appglobals.mapData.getStaticMarkersLMD());
            }

            checkLocalDataFreshness();
        }
    }

    /**
     * Reads the four data files and pushes them in the order backbone, routing, labels, static
     * markers, then the pinboard markers, and finally the init options. Each file is trimmed to
     * its object literal before it is sent.
     */
    private void sendDataFilesToMap() {

        // Backbone
        String backboneJSON = MapData.readFileAsString("backbone_json.js");
        // Start at 1st { after =, and strip off uglifys
        backboneJSON = backboneJSON.substring(backboneJSON.indexOf("=")+1, backboneJSON.lastIndexOf("}") + 1);

        // The substring keeps the text from just after the first '=' through the last '}', so a
        // file containing var x={"a":1}; yields {"a":1}. Text over 200000 characters is split:
        // 450000 characters become chunks of 200000, 200000 and 50000, each quoted and appended
        // under the 'backboneJSON' key of appConnector.tempData.
        if (backboneJSON.length() > 200000) {

            // Chunk boundaries ignore JSON structure; the pieces are joined in tempData before
            // setBackboneJSON receives them.
            List<String> exportSubStringArray = splitEqually(backboneJSON, 200000);

            for (String exportSubString : exportSubStringArray) {
                String javascriptURI = "javascript:appConnector.appendTempString('backboneJSON'," + JSONObject.quote(exportSubString) + ");";

                // Remove escape characters
                javascriptURI = javascriptURI.replace("''", "'");

                if (webViewMap != null) {
                    webViewMap.loadUrl(javascriptURI);
                }
            }

            // Transfer from temp string store to working object
            if (webViewMap != null) {
                // The setter runs only after every chunk has been appended, and the temp store is
                // cleared only after the setter has read it.
                webViewMap.loadUrl("javascript:appConnector.setBackboneJSON(appConnector.tempData['backboneJSON']);");
            }

            // Clear tempDataObject
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }
        } else {
            if (webViewMap != null) {
                // The short path splices the text unquoted as a JavaScript literal, whereas the
                // chunked path passes whatever tempData holds under the key.
                webViewMap.loadUrl("javascript:appConnector.setBackboneJSON(" + backboneJSON + ");");
            }
        }

        // Routing
        String routingJSON = MapData.readFileAsString("routing_json.js");
        // Start at 1st { after =, and strip off uglifys
        routingJSON = routingJSON.substring(routingJSON.indexOf("=")+1, routingJSON.lastIndexOf("}") + 1);

        // Routing data follows the same trim, chunk-at-200000 and reassemble steps as the
        // backbone, under the 'routingJSON' key.
        if (routingJSON.length() > 200000) {

            List<String> exportSubStringArray = splitEqually(routingJSON, 200000);

            for (String exportSubString : exportSubStringArray) {
                String javascriptURI = "javascript:appConnector.appendTempString('routingJSON'," + JSONObject.quote(exportSubString) + ");";

                // Remove escape characters
                javascriptURI = javascriptURI.replace("''", "'");

                if (webViewMap != null) {
                    webViewMap.loadUrl(javascriptURI);
                }
            }

            // Transfer from temp string store to working object
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setRoutingJSON(appConnector.tempData['routingJSON']);");
            }

            // Clear tempDataObject
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }
        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setRoutingJSON(" + routingJSON + ");");
            }
        }

        // Labels
        String labelsJSON = MapData.readFileAsString("labels_json.js");
        // Start at 1st { after =, and strip off uglifys
        labelsJSON = labelsJSON.substring(labelsJSON.indexOf("=")+1, labelsJSON.lastIndexOf("}") + 1);

        // Labels data uses the same pattern under the 'labelsJSON' key.
        if (labelsJSON.length() > 200000) {

            List<String> exportSubStringArray = splitEqually(labelsJSON, 200000);

            for (String exportSubString : exportSubStringArray) {
                String javascriptURI = "javascript:appConnector.appendTempString('labelsJSON'," + JSONObject.quote(exportSubString) + ");";

                // Remove escape characters
                javascriptURI = javascriptURI.replace("''", "'");

                if (webViewMap != null) {
                    webViewMap.loadUrl(javascriptURI);
                }
            }

            // Transfer from temp string store to working object
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setLabelsJSON(appConnector.tempData['labelsJSON']);");
            }

            // Clear tempDataObject
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }
        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setLabelsJSON(" + labelsJSON + ");");
            }
        }

        // Static Markers
        String staticMarkersJSON = MapData.readFileAsString("static_markers_json.js");
        // Start at 1st { after =, and strip off uglifys
        staticMarkersJSON = staticMarkersJSON.substring(staticMarkersJSON.indexOf("=")+1, staticMarkersJSON.lastIndexOf("}") + 1);

        // Static marker data uses the same pattern under the 'staticMarkersJSON' key.
        if (staticMarkersJSON.length() > 200000) {

            List<String> exportSubStringArray = splitEqually(staticMarkersJSON, 200000);

            for (String exportSubString : exportSubStringArray) {
                String javascriptURI = "javascript:appConnector.appendTempString('staticMarkersJSON'," + JSONObject.quote(exportSubString) + ");";


                // Remove escape characters
                javascriptURI = javascriptURI.replace("''", "'");

                if (webViewMap != null) {
                    webViewMap.loadUrl(javascriptURI);
                }
            }

            // Transfer from temp string store to working object
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setStaticMarkersJSON(appConnector.tempData['staticMarkersJSON']);");
            }

            // Clear tempDataObject
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.clearTempString();");
            }
        } else {
            if (webViewMap != null) {
                webViewMap.loadUrl("javascript:appConnector.setStaticMarkersJSON(" + staticMarkersJSON + ");");
            }
        }

        // Builds one object keyed by location id from the shared map items. An item is skipped
        // when its template data is null (eventTemplateData for events, templateData otherwise) or
        // when its name is empty. iCount counts entries already written, so commas only go between
        // entries; skipping the first item still yields {"12":{...}} with no leading comma. A
        // later item with the same location id replaces the earlier one when the page evaluates
        // the literal.
        if (!appglobals.mapItemsList.isEmpty()) {

            StringBuilder mapItemsJSONStrBuilder = new StringBuilder();
            mapItemsJSONStrBuilder.append("{");

            int iCount = 1;

            for (ElockerItem mapItem : appglobals.mapItemsList) {
                if (mapItem.isEventItem()) {
                    if (mapItem.eventTemplateData == null) {
                        continue;
                    }
                } else {
                    if (mapItem.templateData == null) {
                        continue;
                    }
                }

                // For further investigations sometimes event nodes seem to come through blank
                if (mapItem.getName().isEmpty()) {
                    Log.d(TAG, "Catch");
                    continue;
                }

                if (iCount > 1) {
                    mapItemsJSONStrBuilder.append(",");
                }

                if (mapItem.isEventItem()) {
                    Log.d(TAG, "Catch");
                }

                // Apostrophes are stripped from the summary and the name before JSONObject.quote;
                // the location id and the preview URL are written as they are, between double
                // quotes.
                mapItemsJSONStrBuilder.append("\"" + mapItem.locationData.getLocationId() + "\":{" +
                        "\"popupText\":" + JSONObject.quote(mapItem.getSummary().replace("'","")) + "," +
                        "\"popupHeading\":" + JSONObject.quote(mapItem.getName().replace("'","")) + "," +
                        "\"location_id\":\"" + mapItem.locationData.getLocationId() + "\"," +
                        "\"popupPreviewURL\":\"" + mapItem.getPreviewUrl() + "\"") ;
                mapItemsJSONStrBuilder.append("}");

                iCount++;
            }

            mapItemsJSONStrBuilder.append("}");
            // Wrapped in JSON.stringify, so the page receives the markers as a JSON string built
            // from the literal.
            String javascriptURI = "javascript:appConnector.setActivePinboardMarkersJSON(JSON.stringify(" + mapItemsJSONStrBuilder.toString() + "));";

            if (webViewMap != null) {
                webViewMap.loadUrl(javascriptURI);
            }

        }

        // Skipped once the WebView has been destroyed, which also leaves mapLoaded false.
        if (webViewMap != null) {
            sendInitOptionsToMap();
        }

        appglobals.showProgress(mapProgressSpinner,false);
    }

    /**
     * Set when exactly one item is opened, and passed serialized to the next screen.
     */
    private ElockerItem selectedPinboardItem;

    /**
     * Builds the options object with fixed map settings plus the positioning mode and app
     * language. Both branches post initMap followed by initFilterOptions in a single runnable on
     * the WebView's thread. mapLoaded is set at the end, before those posted runnables have run.
     */
    private void sendInitOptionsToMap() {

        final String options = "{mapExtent : [138.604181229631,-34.9152543151453,138.610565014925,-34.9114766090336],tilesUrl : \"./assets/tiles/{z}/{x}/{y}.png\",navZoom:16,mapMinZoom : 16,iconScaleFactor : 1.8,mapMaxZoom : 19,enableDebugConsole:false,generateTestMarkers : true,showPanButton : false,showRotateToggleButton : false,showCalibrationInfo : true,rotateMode : 'rotate-map',showCompass : true,showEye : false,lookRadius : 100,mapMetersPerCoordinatePoint : 1/5,aproachingNode : 3,onPath : 10,avarageWalkingSpeed : 1,orientationTrigger : 30,arrivedDistance : 15,positioningMode : '" + positioningMode + "',language : '" + languageHandler.getAppLanguageExtended(this) + "'}";

        // With no item to focus, only init is sent; otherwise a showOnMap call is also scheduled.
        if (showOnMapID == 0) {

            if (webViewMap != null) {
                webViewMap.post(new Runnable() {
                    @Override
                    public void run() {
                        String javascriptURI = "javascript:initMap(" + options + ");";

                        if (webViewMap != null) {
                            webViewMap.loadUrl(javascriptURI);
                        }

                        if (webViewMap != null) {
                            javascriptURI = "javascript:initFilterOptions();";
                            webViewMap.loadUrl(javascriptURI);
                        }
                    }
                });
            }
        } else {

            if (webViewMap != null) {
                webViewMap.post(new Runnable() {
                    @Override
                    public void run() {

                        String javascriptURI = "javascript:initMap(" + options + ");";

                        if (webViewMap != null) {
                            webViewMap.loadUrl(javascriptURI);
                        }

                        if (webViewMap != null) {
                            javascriptURI = "javascript:initFilterOptions();";
                            webViewMap.loadUrl(javascriptURI);
                        }
                    }
                });
            }

            // Distribute a thread to make sure init completed
            Log.e(TAG, "Setting timer");
            // The delay is a fixed 5000 ms rather than a signal from the page. The TimerTask runs
            // on the Timer's own thread, so the JavaScript call is posted to the WebView, and the
            // id is passed as a quoted string.
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    // The WebView is gone once the user has left the map.
                    if (webViewMap != null) webViewMap.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Executing runnable to show on map");
                            String javascriptURI = "javascript:appConnector.showOnMap('" + showOnMapID + "');";
                            if (webViewMap != null) webViewMap.loadUrl(javascriptURI);
                        }
                    });
                }

            }, 5000); // After 5 Second
        }

        // From here on, location broadcasts are forwarded to the page.
        mapLoaded = true;
    }

    /**
     * Busy flag for pinboard loads; while a task runs, loadPinboard ignores further requests on
     * its task path.
     */
    private LoadPinboardTask mPinboardTask = null;
    /**
     * Becomes null after destroyWebView; every use after onCreate checks for null first.
     */
    public WebView webViewMap = null;

    private boolean mapLoaded;

    // Load pinboard data from server
    public void loadPinboard(String categoryType, int geoLocationId, int locationId, SiteBeacon theBeacon) {

        // Offline, a category without "map" in its name is handled only for "beacon": items are
        // read synchronously from local storage for the beacon's id, which requires theBeacon to
        // be non-null, and other offline categories do nothing. Online requests, and map
        // categories even when offline, go through LoadPinboardTask.
        if (appglobals.offlineMode && !categoryType.contains("map")) {
            if (categoryType.contentEquals("beacon")) {
                eLockerItemsList = new TopicOrBeaconOrGeoLocationArrayObject().loadBeaconElockerItemArray(this, theBeacon.getBeaconId());
                selectedTopicName = theBeacon.getName(this, appglobals);
                // Beacon lists carry no topic, so the topic id passed on to the next screen is 0.
                selectedTopicID = 0;

                // A null list from local storage leads to no navigation at all.
                if (eLockerItemsList != null) {
                    openNextActivity(categoryType);
                }
            }
        } else {
            if (mPinboardTask != null) {
                return;
            }

            mPinboardTask = new LoadPinboardTask(categoryType, geoLocationId, locationId, theBeacon, this, appglobals, offlineHelpers);
            mPinboardTask.execute();
        }
    }

    /**
     * Initialised to "external" and not reassigned in this class. It feeds the init options and
     * gates the forwarding of location broadcasts.
     */
    private String positioningMode = "external";

    // Run on completion of pinboard data load
    @Override
    public void loadPinboardTaskComplete(String outcome, String categoryType, SiteBeacon beacon, int geoLocationId, NSArray pinboardItems) {


        // The busy flag is cleared first so a later loadPinboard call can run. The spinner is
        // hidden through myHandler, which posts to the main thread.
        mPinboardTask = null;

        myHandler.post(new Runnable() {
            @Override
            public void run() {
                mapProgressSpinner.setVisibility(View.GONE);
            }
        });

        // The list is reset so that a failed or empty load can never reopen items from an earlier
        // one.
        eLockerItemsList = new ArrayList<ElockerItem>();

        // Outcomes are matched against string resources: an unknown host or no network shows that
        // text; an auth failure shows a session message and returns to the splash; null items show
        // a no-items message; anything else is handled per category.
        if (outcome.contentEquals(getString(R.string.login_unknownhost)) || outcome.contentEquals(getString(R.string.no_network))) {
            Toast.makeText(getBaseContext(), outcome, Toast.LENGTH_LONG).show();
        } else {
            if (outcome.contentEquals(getString(R.string.login_authfailed))) {
                Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
                redirectToSplash();
            } else if (pinboardItems == null) {
                Toast.makeText(getBaseContext(), getString(R.string.no_pinboard_items_zone), Toast.LENGTH_LONG).show();
            } else if (!categoryType.contains("map")) {

                // A 1-based loop reading index i-1. Each item records its parent: topic items get
                // selectedTopicID, beacon items the beacon, and geo_location items the
                // geoLocationId. The list is sorted by ElockerItem's natural order before
                // navigation.
                for (int i = 1; i <= pinboardItems.count(); i++) {
                    NSDictionary pinboardItem = ((NSDictionary) pinboardItems.objectAtIndex(i - 1));
                    ElockerItem tempItem = new ElockerItem(pinboardItem);

                    if (categoryType.contentEquals("topic")) {
                        tempItem.setParentTopicId(selectedTopicID);
                    } else if (categoryType.contentEquals("beacon")) {
                        tempItem.myBeacon = beacon;
                    } else if (categoryType.contentEquals("geo_location")) {
                        tempItem.setParentGeoLocationId(geoLocationId);
                    }

                    eLockerItemsList.add(tempItem);
                }

                // Process the list sorting by set criteria according to requirement
                Collections.sort(eLockerItemsList);

                openNextActivity(categoryType);

            } else {

                // We are processing map data
                if (categoryType.contentEquals("map")) {
                    // Plain "map" items are appended to the shared appglobals.mapItemsList, which
                    // is not cleared here, and the pipeline then continues the same way as in
                    // onPageFinished.
                    for (int i = 1; i <= pinboardItems.count(); i++) {
                        NSDictionary pinboardItem = ((NSDictionary) pinboardItems.objectAtIndex(i - 1));
                        ElockerItem tempItem = new ElockerItem(pinboardItem);

                        // Add to map items list
                        appglobals.mapItemsList.add(tempItem);
                    }

                    if (appglobals.mapData == null) {
                        processServerMapData();
                    } else {
                        sendDataFilesToMap();
                    }
                } else {
                    // Other map categories, such as "map_location" from a map click, keep only
                    // entries whose eLockerItem dictionary has non-null templateData. Each kept
                    // item is stamped with the clicked location id.
                    for (int i = 1; i <= pinboardItems.count(); i++) {
                        NSDictionary pinboardItem = ((NSDictionary) pinboardItems.objectAtIndex(i - 1));

                        if ((NSArray) ((NSDictionary) pinboardItem.getHashMap().get("eLockerItem")).getHashMap().get("templateData") != null) {
                            ElockerItem tempItem = new ElockerItem(pinboardItem);
                            tempItem.locationData.setLocationId(selectedLocationId);
                            eLockerItemsList.add(tempItem);
                        }
                    }

                    if (outcome.contentEquals(getString(R.string.login_unknownhost)) || outcome.contentEquals(getString(R.string.no_network))) {
                        Toast.makeText(getBaseContext(), outcome, Toast.LENGTH_LONG).show();
                    } else {
                        if (outcome.contentEquals(getString(R.string.login_authfailed))) {
                            Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
                            redirectToSplash();
                        } else {
                            openNextActivity(categoryType);
                        }
                    }
                }
            }
        }
    }

    // Next Activity
    @Override
    public void openNextActivity(String categoryType) {

        // With exactly one item, it opens directly: event items go to EventFolderViewActivity
        // whether or not they are folders, non-event folders go to PinboardFolderViewActivity, and
        // other items go to PinboardItemViewActivity. An empty list, or one with several items,
        // opens the list screen, which is PinboardBeaconActivity for beacons and PinboardActivity
        // otherwise.
        if (eLockerItemsList.size() == 1) {
            selectedPinboardItem = eLockerItemsList.get(0);

            if(selectedPinboardItem.isFolder()) {
                Intent intent;
                if(selectedPinboardItem.isEventItem()) {
                    intent = new Intent(this, EventFolderViewActivity.class);
                } else {
                    intent = new Intent(this, PinboardFolderViewActivity.class);
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedItem", selectedPinboardItem);
                intent.putExtras(bundle);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            } else {
                Intent intent;
                if(selectedPinboardItem.isEventItem()) {
                    intent = new Intent(this, EventFolderViewActivity.class);
                } else {
                    intent = new Intent(this, PinboardItemViewActivity.class);
                }


                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedItem", selectedPinboardItem);
                intent.putExtras(bundle);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }
        } else {
            // Send intent to start with the category and item array in the map

            Intent intent;

            if (categoryType.contentEquals("beacon")) {
                intent = new Intent(this, PinboardBeaconActivity.class);
            } else {
                intent = new Intent(this, PinboardActivity.class);
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("itemsList", eLockerItemsList);
            bundle.putInt("selectedTopicId", selectedTopicID);
            bundle.putString("selectedTopicName", selectedTopicName);
            intent.putExtras(bundle);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
        }
    }


    /**
     * Methods the map page calls through window.JSInterface. WebView runs them on a background
     * bridge thread, which is why the spinner is changed through myHandler.
     */
    public class JavaScriptInterface{
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Integer.valueOf throws NumberFormatException on a non-numeric id. The location name
         * comes from MapData.geoLocationList and stays empty when no entry matches. Offline, the
         * location's items load locally and the next screen opens at once; online, a
         * "map_location" pinboard load starts for this id.
         */
        @JavascriptInterface
        public void mapLocationClicked(String locationIdStr) {
            int locationId = Integer.valueOf(locationIdStr);
            Log.e(TAG, "location ID = " + locationId);
            String locationName = "";

            if (appglobals.offlineMode) {
                TopicOrBeaconOrGeoLocationArrayObject geoLocationArrayObject = new TopicOrBeaconOrGeoLocationArrayObject();
                eLockerItemsList = new ArrayList<ElockerItem>();

                eLockerItemsList = geoLocationArrayObject.loadGeoLocationElockerItemArray(appglobals.getContext(), String.valueOf(locationId));

                for (GeoLocation theLocation : MapData.geoLocationList) {
                    if (theLocation.getLocation_id() == locationId) {
                        locationName = theLocation.getName();
                        break;
                    }
                }

                // Stash current ID
                selectedLocationId = locationId;
                selectedTopicName = locationName;

                // Transition to next view
                openNextActivity("map_location");
            } else {
                // A visible spinner means the map is still loading or a load is already running,
                // so the click is ignored.
                if (mapProgressSpinner.getVisibility() != View.VISIBLE) {

                    for (GeoLocation theLocation : MapData.geoLocationList) {
                        if (theLocation.getLocation_id() == locationId) {
                            locationName = theLocation.getName();
                            break;
                        }
                    }

                    // Stash current ID
                    selectedLocationId = locationId;
                    selectedTopicName = locationName;

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapProgressSpinner.setVisibility(View.VISIBLE);
                        }
                    });

                    loadPinboard("map_location", 0, selectedLocationId, null);
                }
            }
        }

        /**
         * Only logs; the user sees nothing.
         */
        @JavascriptInterface
        public void errorLocationOutsideBounds() {
            Log.e("MAP ERROR", "MAP ERROR THROWN - out of viewable bounds");
        }

        /**
         * Logs the page's error id and text, then shows the text to the user.
         */
        @JavascriptInterface
        public void handleError(String errorIdStr, String errorStr) {
            Log.e("MAP ERROR","Error ID - " + errorIdStr);
            Log.e("MAP ERROR","Error String - " + errorStr);

            Toast.makeText(getBaseContext(), "Error - " + errorStr, Toast.LENGTH_LONG).show();
        }
    }

    JavaScriptInterface JSInterface;

    /**
     * The starting capacity uses ceiling division: a length of 450000 with a size of 200000 gives
     * (450000+199999)/200000 = 3, and the loop takes [0,200000), [200000,400000) and
     * [400000,450000). Empty text returns an empty list; size must be positive.
     */
    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    /**
     * The activity finishes after starting the splash, so Back does not return to this map.
     */
    private void redirectToSplash() {
        Intent intent = new Intent(this, VideoSplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver mapLatLongReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // Listens only for the location service's update action on the app-local broadcast bus.
        LocalBroadcastManager.getInstance(this).registerReceiver((mapLatLongReceiver),
                new IntentFilter(LocationMonitoringService.ACTION_LOCATION_UPDATED_BROADCAST)
        );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart registers the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mapLatLongReceiver);
    }

    /**
     * about:blank is loaded before the field is nulled. Its finish event does nothing because the
     * request flag is already 0, and later callbacks see null and skip their WebView work.
     */
    public void destroyWebView() {

        // Clean up the WebView
        if (webViewMap != null) {
            webViewMap.removeAllViews();
            webViewMap.clearHistory();
            webViewMap.clearCache(true);
            webViewMap.loadUrl("about:blank");

            webViewMap = null;
        }
    }

    /**
     * The receiver is unregistered and the WebView torn down before finishing, and a push-down
     * animation replaces the default back transition.
     */
    @Override
    public void onBackPressed() {

        if(mapLatLongReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver((mapLatLongReceiver));
        }

        destroyWebView();

        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.push_down_out);
    }
}
