package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.NearMeNowFragment;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************************************************
 * Description: 
 *  A geo located static map marker
 ************************************************************************************/
public class GeoLocation implements Serializable
{
    /************************************************************************************
     * Static Class Members
    ************************************************************************************/  
    private static final String TAG = "GeoLocation";
    
    
    /************************************************************************************
     * Class Members
    ************************************************************************************/
    private String id,type,gType,marker_type,name="";
    private int location_id;
    private double lon=0,lat=0;
    /**
     * Keyed by language code, such as "en" or "en-US", with the localised text as value. Both maps
     * start empty and only gain keys present in the JSON.
     */
    Map<String,String> popupHeadingIntl= new HashMap<String,String>();
    Map<String,String> popupTextIntl= new HashMap<String,String>();
    float distance = 0;
    /**
     * Non-null only while a preview download is running. It is cleared in onPostExecute and keeps
     * a second task from starting.
     */
    private transient GetPreviewUrl markerPreviewUrlTask;
    private String thumbnailUrl = "",localPreviewUrl="";
    /**
     * Set once a preview lookup has started, so it is not repeated. Only resetMe clears it, apart
     * from a failed server response.
     */
    public boolean pinnedDataChecked = false;
    /**
     * Digits 1 to 3 taken from the site map locations list. It stays empty when the location id is
     * unknown, and then isInGeoRange is always false.
     */
    private String validZones = "";

    
    /******************************************************************************
     * Description:  
     *  Constructor for the Object 
     * Variables:
     *  JSONObject like so: 
        {
            "id":"3932","type":"POI","gType":"marker",
            "marker_type":"icon_21",
            "location_id":114,
            "lonLat":[138.606635,-34.95066],
            "popupHeadingIntl":
            {"en":"Blue Thrush","en-US":"Blue Thrush"},
            "popupTextIntl":
            {"en":"...","en-US":"..."}
        }
     *  
     ******************************************************************************/
    public GeoLocation(JSONObject json)
    {
        // Parsing stops at the first JSONException. Fields read before it keep their values, and
        // setMyValidZones is skipped.
        try
        {
            //Parse Json Data
            if (json.has("id")){this.id = json.getString("id");}
            if (json.has("type")){this.type = json.getString("type");}
            if (json.has("gType")){this.gType = json.getString("gType");}
            if (json.has("marker_type")){this.marker_type = json.getString("marker_type");}
            // location_id stays 0 when absent. The zone lookup, pinned data folder and server
            // request all key on it.
            if (json.has("location_id")){this.location_id = json.getInt("location_id");}
            if (json.has("lonLat")){
            	JSONArray gCord = (JSONArray)json.get("lonLat");
            	if(gCord != null){
            		// The array holds longitude first, then latitude. An array with fewer than two
            		// numbers throws JSONException.
            		this.lon = gCord.getDouble(0);
            	    this.lat = gCord.getDouble(1);
            	}
            	
            	}
            if (json.has("popupHeadingIntl")){
                JSONObject ph = json.getJSONObject("popupHeadingIntl");
                //parse values into a map string/string
                Iterator<?> phiter = ph.keys();
                while (phiter.hasNext()) 
                {
                    String phkey = (String)phiter.next();
                    String phvalue = ph.getString(phkey);
                    this.popupHeadingIntl.put(phkey, phvalue);
                }
            }
            if (json.has("popupTextIntl")){
                JSONObject pt = json.getJSONObject("popupTextIntl");
                //parse values into a map string/string
                Iterator<?> ptiter = pt.keys();
                while (ptiter.hasNext()) 
                {
                    String ptkey = (String)ptiter.next();
                    String ptvalue = pt.getString(ptkey);
                    this.popupTextIntl.put(ptkey, ptvalue);
                }
            }
            
            //get zones from the site map list if possible
            setMyValidZones();
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Looks up by location_id, so it must run after the id is parsed. The global site map list
     * must already be loaded, or zones stay empty and name stays "".
     */
    private void setMyValidZones()
    {
        //get zones and name from the site map locations list if this location id is known
        if(ApplicationGlobals.siteMapLocationsList.containsKey(this.location_id))
    	{
        	this.validZones = ApplicationGlobals.siteMapLocationsList.get(this.location_id).getValidZones();
        	this.name = ApplicationGlobals.siteMapLocationsList.get(this.location_id).getName();
    	}
    }
    
    /******************************************************************************
     * Description: 
     *  performs distance calculation and determines is zone is valid based on string operation (hard coded)
     * Parameters:
     *  Location - the user location object, this location (class member) is created based on lon and lat set in constructor 
     * Return:
     *  Boolean - true if in range false if not
     ******************************************************************************/
    public boolean isInGeoRange(Location l)
    {
        boolean hit = false;
        // distanceTo returns metres between the user and this marker. It is kept for sorting.
        float distanceToTarget = l.distanceTo(getMyLocation());
        this.distance = distanceToTarget;
        
        // A distance of exactly 0 is never counted as a hit.
        if(distanceToTarget > 0)
        {
        	//check for 3 = far, 2 = near and 1 = immediate
        	if(validZones.contains("3"))
        	{
        		// Zones are tried widest first, so only the widest listed zone counts. For example
        		// "13" is tested against the far distance only.
        		if (distanceToTarget < ApplicationGlobals.MAP_LOCATION_FAR_DISTANCE) hit=true;
        	}
        	else if(validZones.contains("2"))
        	{
        		if (distanceToTarget < ApplicationGlobals.MAP_LOCATION_NEAR_DISTANCE) hit=true;
        	}
        	else if(validZones.contains("1"))
        	{
        		if (distanceToTarget < ApplicationGlobals.MAP_LOCATION_IMMEDIATE_DISTANCE) hit=true;
        	}
        }

        return hit;
    }
    
    
    /******************************************************************************
     * Description: 
     *  creates location object based on long lat data from this object 
     * Return:
     *  Location object
     ******************************************************************************/
    private Location getMyLocation()
    {
        // The provider name is unused. Only latitude and longitude matter for distanceTo.
        Location pt = new Location("");
        pt.setLatitude(this.lat);
        pt.setLongitude(this.lon);
        return pt;
    }
    
    
    /******************************************************************************
     * Description: 
     *  this method determines whether there is local data available for this objects location ID and then assigns it to the local preview image else it opens an async task to set the cloud preview image from the server (if app is online)
     ******************************************************************************/
    public void assignMyPreviewUrl(Context context, ApplicationGlobals applicationGlobals, OfflineHelpers offlineHelpers)
    {
        //if offline then set url to elocker item preview image 
        if(applicationGlobals.offlineMode)
        {
            //if not checked yet
            if((!this.pinnedDataChecked) && (localPreviewUrl.contentEquals("")))
            {
                // The flag is set before the search, so the offline lookup runs once per reset
                // even when no items are found.
                this.pinnedDataChecked = true;
                //search through offline elocker items and find elockeritems that belong to this location id 
                ArrayList<ElockerItem> am = new TopicOrBeaconOrGeoLocationArrayObject().loadGeoLocationElockerItemArray(context, String.valueOf(this.getLocation_id()));
                //if any items are found then sort them and use the first one
                if(am != null)
                {
                    // Items are ordered by ElockerItem's natural ordering, and the first one
                    // supplies the local preview path.
                    Collections.sort(am);
                    this.setLocalPreviewUrl(am.get(0).getLocalPreviewLocation(context).toString());
                }
                // The broadcast is sent after every offline check, whether or not a preview was
                // found, so the Near Me Now count refreshes.
                updateNMNCountBroadcast(applicationGlobals);
            }
        }
        else
        {
            //if not downloaded yet and no image loaded then execute the download task
            if(!this.pinnedDataChecked && this.getThumbnailUrl().contentEquals("") && (this.markerPreviewUrlTask == null))
            {
                // At most one online task runs. It is skipped if a lookup has already started, a
                // thumbnail is already set, or a task is still pending.
                markerPreviewUrlTask = new GetPreviewUrl(applicationGlobals, offlineHelpers);
                markerPreviewUrlTask.execute();
            }
        }
    }
    
    /******************************************************************************
     * Description: 
     *  Connects to API and gets the first preview url - runs in the background and informs the UI in post execute  
     ******************************************************************************/
    private class GetPreviewUrl extends AsyncTask<Void, Void, String>
    {
        private ApplicationGlobals appglobals;
        private OfflineHelpers offlineHelpers;
        
        /**
         * pinnedDataChecked is set here on the calling thread. A repeat call to assignMyPreviewUrl
         * made before the task runs therefore starts nothing.
         */
        public GetPreviewUrl(ApplicationGlobals applicationGlobals, OfflineHelpers offlineHelpers)
        {
            this.appglobals = applicationGlobals;
            this.offlineHelpers = offlineHelpers;
            
            //set boolean value in calling class so that this task only does itself once 
            GeoLocation.this.pinnedDataChecked = true;
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            // Returns "" when offline, "done" after any plist response and "error" otherwise. The
            // offline case leaves pinnedDataChecked set, so there is no retry until resetMe.
            String errorCode = "";
            //return empty result if app is not online
            if(!appglobals.isOnline()){return errorCode;}
            
            //get the app language
            LanguageHandler languageHandler = new LanguageHandler();
            // The language code is sent so the server returns pinned items for the app language.
            String lang_code = languageHandler.getAppLanguage(appglobals.getApplicationContext());
            
            //==============================
            //hub access
            //==============================
            //assemble query string
            String query = "<Message><GenericDictionary>\n" +
                            "<plist version=\"1.0\">\n" + 
                            "<dict>\n" + 
                            "<key>request_code</key>\n" + 
                            "<string>pinned</string>\n" + 
                            "<key>locationId</key>\n" + 
                            "<string>"+GeoLocation.this.location_id+"</string>\n" + 
                            "<key>lang_code</key>\n" + 
                            "<string>"+lang_code+"</string>\n" + 
                            "</dict>\n" + 
                            "</plist>\n" + 
                            "</GenericDictionary></Message>";
            
            //perform server request
            String serverResponse = appglobals.httpRequest(true, "hub/?ep=elocker", query);
            // Only a response containing "<plist>" counts. Any other response clears
            // pinnedDataChecked so the next assignMyPreviewUrl call retries.
            if(serverResponse.contains("<plist>"))
            {
                //parse server response to XML
                serverResponse = this.appglobals.GetRawPListFromXMLResponse(serverResponse);

                //parse the raw server response into the DOM
                ByteArrayInputStream stream = new ByteArrayInputStream(serverResponse.getBytes());
                NSDictionary plistDictionary = null;
                
                // A parse failure is only logged and leaves the dictionary null. The thumbnail is
                // then not set, but the result is still "done".
                try{plistDictionary = (NSDictionary) XMLPropertyListParser.parse(stream);}
                catch (Exception e){Log.i(TAG, e.toString());}
                
                //search for objects in DOM
                if(plistDictionary!=null && !isCancelled())            {                    
                    // The isCancelled checks stop work between steps once the task is cancelled.
                    NSArray objectsArray = (NSArray) plistDictionary.objectForKey("objects");
                    
                    if(objectsArray!=null && !isCancelled())
                    {
                        //loop through all objects
                        //add all that can be parsed into an array list 
                        ArrayList<ElockerItem>  eiAryLst = new ArrayList<ElockerItem>();
                        // 1-based loop. Every object in the array becomes an ElockerItem before
                        // sorting.
                        for (int i=1; i<=objectsArray.count(); i++)
                        {
                            NSDictionary tempElementDictionary = (NSDictionary) objectsArray.objectAtIndex(i-1);
                            eiAryLst.add(new ElockerItem(tempElementDictionary));
                        }
                        //sort the loaded items so the first one is used 
                        Collections.sort(eiAryLst);
                        //parsing complete - go ahead and set preview url 
                        if(!isCancelled() && !eiAryLst.isEmpty()){GeoLocation.this.setThumbnailUrl(eiAryLst.get(0).getThumbnailUrl());}
                    }
                }
                //set return 
                errorCode = "done";
            }
            else
            {
                GeoLocation.this.pinnedDataChecked = false;
                errorCode = "error";
            }
            return errorCode;
        }

        /**
         * Runs on the UI thread. Clearing the task reference lets a later task start once
         * pinnedDataChecked is cleared, and the broadcast is sent whatever the result.
         */
        @Override
        protected void onPostExecute(String result)
        {
            //dismiss the task 
            GeoLocation.this.markerPreviewUrlTask = null;
            
            //send update broadcast
            updateNMNCountBroadcast(appglobals);
        }
    }
    
    
    /******************************************************************************
     * Description: 
     *  Checks for the offline directory that matches this objects location id. if it exists it returns true 
     * Parameters:
     *  Context - the calling activity context needed to determine the app directory 
     * Returns:
     *  True if local directory exists, else false 
     ******************************************************************************/
    public boolean hasPinnedData(Context context)
    {
        //create an offline helpers object and get the root static marker object url for offline objects 
        OfflineHelpers helper = new OfflineHelpers(context);
        // Pinned data lives in one subfolder per location id under the static marker storage
        // folder.
        File pullDirectory = helper.getStaticMarkerObjectStorageDir();
        
        //if there is pinned data for this location id
        File locationIdDirectory = new File(pullDirectory, String.valueOf(this.location_id));
        // Only the folder's existence is checked, so an empty folder counts as pinned data.
        if(locationIdDirectory.exists())
            return true;
        //else
        return false;
    }
    
    
    /******************************************************************************
     * Description: 
     *  sends the action intent to the NMN fragment for a refresh 
     * Parameters: 
     *  ApplicationGlobals 
     * Returns:
     *  void
     ******************************************************************************/
    private void updateNMNCountBroadcast(ApplicationGlobals applicationGlobals)
    {
        //prepare the intent
        Intent intent = new Intent(NearMeNowFragment.ACTION_UPDATE_NMN_COUNT_BROADCAST);
        //use the local broadcast scope but set to the current context 
        LocalBroadcastManager.getInstance(applicationGlobals.getContext()).sendBroadcast(intent);
    }
    
    /******************************************************************************
     * Description: 
     *  resets the object so that it reloads its preview image
     ******************************************************************************/
    public void resetMe()
    {
        //reset distance and reloadable values (cloud and local)
        this.thumbnailUrl = "";
        // Clearing both URLs and the flag makes the next assignMyPreviewUrl fetch again. A task
        // that is already running is left alone.
        this.localPreviewUrl = "";
        this.distance = 0.0f;
        this.pinnedDataChecked = false;
    }
    
    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }


    public String getgType() {
        return gType;
    }


    public String getMarker_type() {
        return marker_type;
    }


    public int getLocation_id() {
        return location_id;
    }


    /**
     * Returns the live map, so changes made by the caller change this object.
     */
    public Map<String, String> getPopupHeadingIntl() {
        return popupHeadingIntl;
    }


    public Map<String, String> getPopupTextIntl() {
        return popupTextIntl;
    }


    public void setLocalPreviewUrl(String localPreviewUrl) {
        this.localPreviewUrl = localPreviewUrl;
    }


    /**
     * Wraps the stored path without checking that the file exists.
     */
    public File getLocalPreviewUrl() {
        return new File(localPreviewUrl);
    }
    
    
    public boolean isPinnedDataChecked()
    {
        return this.pinnedDataChecked;
    }


    public GetPreviewUrl getMarkerPreviewUrlTask()
    {
        return markerPreviewUrlTask;
    }


    public String getValidZones()
    {
        return validZones;
    }


    public String getId()
    {
        return id;
    }


    public String getThumbnailUrl() {
        return thumbnailUrl;
    }


    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }


    public void setDistance(float distance)
    {
        this.distance = distance;
    }


    public float getDistance()
    {
        return distance;
    }
}
