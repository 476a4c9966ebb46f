/*
 * Background task that posts a maps request for the single id MapData.MAP_ID to the hub's elocker
 * endpoint. It parses the plist reply into a MapData and hands that object to the listener on the
 * UI thread. The MapData stays null when the reply lacks the literal <plist> text or parsing
 * throws, so the listener must accept null.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.MapData;

import java.io.ByteArrayInputStream;

// Asynchronous task to load map data from the server
public class LoadServerMapDataTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "LoadServerMapDataTask";

    /**
     * Callback Interface.
     */
    public interface LoadServerMapDataTaskListener {
        public void loadServerMapDataTaskComplete(MapData mapData);
    }

    ApplicationGlobals appglobals;
    // Server map data
    private MapData mapData;

    private LoadServerMapDataTaskListener listener;

    String staticMarkersLMD = "";

    /**
     * Nothing is sent until execute is called. The listener and globals given here are used in the
     * background and completion steps.
     */
    public LoadServerMapDataTask(LoadServerMapDataTaskListener listenerInput, ApplicationGlobals appglobalsInput) {

        listener = listenerInput;
        appglobals = appglobalsInput;
    }

    @Override
    protected String doInBackground(Void... params) {

        String data;
        String plistString;

        // Requests map MapData.MAP_ID only, matching the mapId of LoadPinboardTask's "map" request.
        data = "<Message>" +
                "<GenericDictionary>\n" +
                "<plist version=\"1.0\">\n" +
                "<dict>\n" +
                "<key>mapIds</key>\n" +
                "<array>\n" +
                "<integer>" + MapData.MAP_ID + "</integer>\n" +
                "</array>" +
                "<key>request_code</key>\n" +
                "<string>maps</string>" +
                "</dict>\n" +
                "</plist>\n" +
                "</GenericDictionary></Message>";

        // Send request to server
        plistString = appglobals.httpRequest(true, "hub/?ep=elocker", data);

        if (plistString.contains("<plist>")) {
            String rawPlistDataString = appglobals.GetRawPListFromXMLResponse(plistString);
            // The bytes are taken with the platform default charset.
            ByteArrayInputStream in = new ByteArrayInputStream(rawPlistDataString.getBytes());

            // Parse xml string to nsdictionary
            try {
                NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(in);
                // MapData builds itself from the root dictionary. A root that is not a dict fails
                // the cast and is only logged.
                mapData = new MapData(rootDict);

            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        // The response string is returned, but onPostExecute ignores it and passes only mapData.
        return plistString;
    }

    @Override
    protected void onPostExecute(String data) {

        listener.loadServerMapDataTaskComplete(mapData);
    }
}
