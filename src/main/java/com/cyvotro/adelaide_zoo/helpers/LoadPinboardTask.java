/*
 * Background task that builds a plist XML request for pinned items, chosen by the request type
 * string, and posts it to the hub's elocker endpoint through ApplicationGlobals. It then parses
 * the reply's objects array. doInBackground picks one of five request bodies: beacon ids, a topic
 * id, a location id (two branches with identical bodies) or the fixed map id, each tagged with the
 * app language. The parsed array is kept in a field and passed in onPostExecute, on the UI thread,
 * to the listener together with the raw response. An unmatched request type sends an empty body.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.MapData;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import java.io.ByteArrayInputStream;

// Asynchronous task to load a pinboard from the server
public class LoadPinboardTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "LoadPinboardTask";

    /**
     * Callback Interface.
     */
    public interface LoadPinboardListener {
        /**
         * objects is null when the response lacked the plist text, had no objects key, or failed
         * to parse.
         */
        public void loadPinboardTaskComplete(String response, String requestType, SiteBeacon beaconData, int locationId, NSArray objects);
    }

    /**
     * Nested variant that takes topic and location ids, separate from the top-level
     * LoadPinboardInterface, which takes a HashMap.
     */
    public interface LoadPinboardInterface {
        void loadPinboard(String requestType, int topicId, int locationId, Object data);
    }

    private String requestType;
    private SiteBeacon beacon;
    private ApplicationGlobals appglobals;
    private LoadPinboardListener listener;
    private NSArray itemsListArray;
    /**
     * Sent only by the topic and events bodies. locationId is sent by the location bodies and is
     * also passed back to the listener.
     */
    private int topicId = 0;
    private int locationId = 0;
    /**
     * This field is static, so each new task overwrites the one value shared by every instance.
     */
    private static OfflineHelpers offlineHelpers;
    private LanguageHandler languageHandler;

    public LoadPinboardTask(String requestType, int topicId, int locationId, SiteBeacon beacon, LoadPinboardListener listener, ApplicationGlobals appglobals, OfflineHelpers offlineHelpersInput) {

        this.requestType = requestType;
        this.beacon = beacon;
        this.appglobals = appglobals;
        this.listener = listener;
        this.topicId = topicId;
        this.locationId = locationId;
        offlineHelpers = offlineHelpersInput;
        this.languageHandler = new LanguageHandler();
    }

    /**
     * The pinned-items request for a beacon, which the offline download sends too. Values are
     * inserted without XML escaping, so the uuid and language code must not contain markup
     * characters.
     */
    public static String beaconRequest(SiteBeacon beacon, String langCode) {
        // For example, major 1, minor 2 and type 3 yield areaMajorId 1, areaMinorId 2 and typeId 3
        // as integer elements, next to request_code pinned.
        return "<Message>" +
                "<GenericDictionary>\n" +
                "<plist version=\"1.0\">\n" +
                "<dict>\n" +
                "<key>areaMajorId</key>\n" +
                "<integer>" + beacon.getMajorId() + "</integer>\n" +
                "<key>areaMinorId</key>\n" +
                "<integer>" + beacon.getMinorId() + "</integer>\n" +
                "<key>request_code</key>\n" +
                "<string>pinned</string>\n" +
                "<key>typeId</key>\n" +
                "<integer>" + beacon.getTypeId() + "</integer>\n" +
                "<key>uuid</key>\n" +
                "<string>" + beacon.getUuid() + "</string>\n" +
                "<key>lang_code</key>\n" +
                "<string>" + langCode + "</string>\n" +
                "</dict>\n" +
                "</plist>\n" +
                "</GenericDictionary></Message>";
    }

    @Override
    protected String doInBackground(Void... params) {

        String data = "";
        // contentEquals means exact matches only. The topic and geo_location branches use
        // contains, so any type string containing those words matches them. Branch order decides
        // ties.
        if (requestType.contentEquals("beacon") || requestType.contentEquals("collection_beacon")) {

            data = beaconRequest(beacon, languageHandler.getAppLanguage(appglobals.getApplicationContext()));

        } else if (requestType.contains("topic") || requestType.contentEquals("events")) {
            // The topic body sends topicId as an integer; the events type uses the same body.
            data = "<Message>" +
                    "<GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinned</string>\n" +
                    "<key>topicId</key>\n" +
                    "<integer>" + topicId + "</integer>\n" +
                    "<key>lang_code</key>\n" +
                    "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

        } else if (requestType.contentEquals("map_location") || requestType.contentEquals("collection_location") || requestType.contentEquals("collection_event_location")) {
            // locationId is sent as a string element here, unlike the integer ids in the beacon
            // and topic bodies.
            data = "<Message>" +
                    "<GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinned</string>\n" +
                    "<key>locationId</key>\n" +
                    "<string>" + locationId + "</string>\n" +
                    "<key>lang_code</key>\n" +
                    "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

        } else if (requestType.contains("geo_location")) {
            // This branch matches by substring and is checked after the exact location types, so
            // those types never reach it. Its body is the same as the branch above.
            data = "<Message>" +
                    "<GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinned</string>\n" +
                    "<key>locationId</key>\n" +
                    "<string>" + locationId + "</string>\n" +
                    "<key>lang_code</key>\n" +
                    "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

        } else if (requestType.contentEquals("map")) {
            // mapId is MapData.MAP_ID, the same id that LoadServerMapDataTask requests, with
            // previewItemOnly and simpleDataEnabled set to true.
            data = "<Message>" +
                    "<GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinned</string>\n" +
                    "<key>mapId</key>\n" +
                    "<string>" + MapData.MAP_ID + "</string>\n" +
                    "<key>lang_code</key>\n" +
                    "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" +
                    "<key>previewItemOnly</key>\n" +
                    "<true/>\n" +
                    "<key>simpleDataEnabled</key>\n" +
                    "<true/>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

        }

        // Send request to server
        String plistString = appglobals.httpRequest(true, "hub/?ep=elocker", data);

        // Parse xml string to nsdictionary
        if (plistString.contains("<plist>")) {
            // Reached only when the reply contains the literal text <plist>, so a tag with
            // attributes such as version does not match. The extracted plist is turned into bytes
            // with the platform default charset.
            String rawPlistDataString = appglobals.GetRawPListFromXMLResponse(plistString);
            ByteArrayInputStream in = new ByteArrayInputStream(rawPlistDataString.getBytes());

            try {
                // The cast assumes the root element is a dict. Any other root, or malformed XML,
                // throws and is caught below, which sets the array to null.
                NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(in);

                if (rootDict.containsKey("objects")) {
                    itemsListArray = (NSArray) rootDict.objectForKey("objects");
                } else {
                    itemsListArray = null;
                }

            } catch (Exception e) {
                itemsListArray = null;
                Log.d(TAG, e.toString());
            }
        }

        // The raw response is returned even when parsing failed, so the listener gets both the
        // text and a possibly null array.
        return plistString;
    }

    @Override
    protected void onPostExecute(String data) {
        // Passes back the request type, beacon and location id given to the constructor, alongside
        // the result.
        listener.loadPinboardTaskComplete(data, requestType, beacon, locationId, itemsListArray);
    }
}
