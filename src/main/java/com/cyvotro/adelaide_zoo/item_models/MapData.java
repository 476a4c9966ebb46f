package com.cyvotro.adelaide_zoo.item_models;

import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************
 * Description:
 *  This class define the details of a particular map objects, such information includes 
 *  last modified date and JSON url for each of the data files located on the server
 *  Accompanying this class there is a set of contstants that lists the map ID and String filenames for each file included in the map data directory 
 ******************************************************************************/
public class MapData
{
    /*****************************************
     * Static Members
     ****************************************/
    private static final String TAG = "MapData";
    
	/**
	 * Joined under the external storage root as AdelaideZoo/MapData/.
	 */
	public static final String MAP_DATA_DIRECTORY = "/MapData/";
	public static final String BACKBONE_FILENAME = "backbone_json.js";
	public static final String EVENTS_FILENAME = "events_json.js";
	public static final String LABELS_FILENAME = "labels_json.js";
	public static final String LOCATIONS_LIST_FILENAME = "locations_list_def.js";
	public static final String ROUTING_FILENAME = "routing_json.js";
	public static final String STATIC_MARKERS_FILENAME = "static_markers_json.js";
	
	/**
	 * Only the map entry whose mapId equals this value is read.
	 */
	public static final int MAP_ID = 3;
	public static final String INTENT_EXTRA_SHOW_ON_MAP_ID = "showOnMapID";
	
	
    /*****************************************
     * Class Members
     ****************************************/
    private String backboneLMD = "";
    private String backboneUrl = "";
    private String eventsLMD = "";
    private String eventsUrl = "";
    private String labelsLMD = "";
    private String labelsUrl = "";
    private String locationsListLMD = "";
    private String locationsListUrl = "";
    private String routingLMD = "";
    private String routingUrl = "";
    private String staticMarkersLMD = "";
    private String staticMarkersUrl = "";
    
//master list of geo locations loaded from the static markers file
    public static ArrayList<GeoLocation> geoLocationList = new ArrayList<GeoLocation>();
    
    
    /******************************************************************************
     * Description:
     *  Constructor - reads the data file details for the map matching MAP_ID
     * 
     ******************************************************************************/
    public MapData(NSDictionary mapDataDictionary)
    {   
        //retrieve array of map details from mapDataDictionary object
        NSArray mapObjects = (NSArray) mapDataDictionary.objectForKey("objects");
        
        //step through list of maps and get the one that matches the mapID specified in MAP_ID
        for(int i=1; i<=mapObjects.count(); i++)
        {
            // Every entry needs a numeric mapId. If several entries match, the last one wins. If
            // none match, every field stays "".
            NSDictionary currentMapObject = (NSDictionary) mapObjects.objectAtIndex(i-1);
            int currentID = Integer.parseInt(String.valueOf(currentMapObject.get("mapId")));
            
            if(currentID == MAP_ID)
            {
                //Set data directly from the dictionary containing the data using the object types
                NSDictionary dataFilesDictionary = (NSDictionary) currentMapObject.getHashMap().get("dataFiles");
                
                //backbone data
                this.backboneLMD = String.valueOf(((NSDictionary)dataFilesDictionary.get(BACKBONE_FILENAME)).get("lmd"));
                // The backbone, labels, locations list and static markers entries must exist,
                // because they are read unguarded. Events and routing are optional and stay ""
                // when absent.
                this.backboneUrl = String.valueOf(((NSDictionary)dataFilesDictionary.get(BACKBONE_FILENAME)).get("url"));
                
                //events data
                if(dataFilesDictionary.containsKey(EVENTS_FILENAME))
                {
                	this.eventsLMD = String.valueOf(((NSDictionary)dataFilesDictionary.get(EVENTS_FILENAME)).get("lmd"));
                	this.eventsUrl = String.valueOf(((NSDictionary)dataFilesDictionary.get(EVENTS_FILENAME)).get("url"));
                }
                
                //labels data
                this.labelsLMD = String.valueOf(((NSDictionary)dataFilesDictionary.get(LABELS_FILENAME)).get("lmd"));
                this.labelsUrl = String.valueOf(((NSDictionary)dataFilesDictionary.get(LABELS_FILENAME)).get("url"));
                
                //locations data
                this.locationsListLMD = String.valueOf(((NSDictionary)dataFilesDictionary.get(LOCATIONS_LIST_FILENAME)).get("lmd"));
                this.locationsListUrl = String.valueOf(((NSDictionary)dataFilesDictionary.get(LOCATIONS_LIST_FILENAME)).get("url"));
                
                //routing data
                if(dataFilesDictionary.containsKey(ROUTING_FILENAME))
                {
                	this.routingLMD = String.valueOf(((NSDictionary)dataFilesDictionary.get(ROUTING_FILENAME)).get("lmd"));
                	this.routingUrl = String.valueOf(((NSDictionary)dataFilesDictionary.get(ROUTING_FILENAME)).get("url"));
                }
                
                //static markers data
                this.staticMarkersLMD = String.valueOf(((NSDictionary)dataFilesDictionary.get(STATIC_MARKERS_FILENAME)).get("lmd"));
                this.staticMarkersUrl = String.valueOf(((NSDictionary)dataFilesDictionary.get(STATIC_MARKERS_FILENAME)).get("url"));
            }
        }
        
    }
    
    
    /******************************************************************************
     * Description:
     *  static method, Gets reference to the map directory that geoJsons are saved to in the external storage
     *  if folder does not exist it is created.
     ******************************************************************************/
    public static File getMapDataFolder()
    {
    	File folder = null;
    	
    	// Returns null when external storage is not mounted. Otherwise the folder is created if
    	// missing.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		folder = new File(Environment.getExternalStorageDirectory(), "AdelaideZoo"+MAP_DATA_DIRECTORY);
    		
    		if(!folder.isDirectory())
    		{
    			// The result of mkdirs is not checked.
    			folder.mkdirs();
    		}
    	}
    	
    	return folder;
    }
    
    
    /******************************************************************************
     * Description:
     *  static method, decides if the server date is newer than the local date
     *  
     *  return True if the server date is newer or the local date is empty, 
     *  return False if the local date is newer or if the dates are invalid 
     * Parameters:
     *  String
     *  String
     ******************************************************************************/
    public static boolean isServerDateNewer(String serverDate, String localDate)
    {
    	//if the local date is empty then return true
    	if(localDate.isEmpty())
    	{
    		// An empty local date means nothing is stored yet, so the server copy is always taken.
    		return true;
    	}
    	
    	//define the date format that is being used for these dates
    	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", new Locale("en"));
    	// English locale so weekday and month names parse whatever the device language.
    	boolean serverDateIsNewer = false;
    	
    	try 
    	{
    		//parse the dates
    		Date serverDateObject = dateFormat.parse(serverDate);
			Date localDateObject = dateFormat.parse(localDate);
			
			//decide which one is newer
			if(localDateObject.before(serverDateObject))
			{
				// Only a strictly later server date counts. Equal dates leave the local copy in
				// place.
				serverDateIsNewer = true;
			}
			
		} 
    	catch (ParseException e) 
		{
			e.printStackTrace();
			// If either date fails to parse, the answer is false and the local copy is kept.
			return false;
		}
    	
    	//return the boolean that results from the comparison
    	if(serverDateIsNewer)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
      
    
    /******************************************************************************
     * Description:
     *  static member method, Reads the given file with a filename passed as a parameter;
     *
     * Parameters:
     *  String -- the name of the file
     *
     * Returns:
     *  String -- the contents of the file as a string
     ******************************************************************************/
    public static String readFileAsString(String filename)
    {
        String response = "";
        
        try
        {
            FileInputStream inputStream = new FileInputStream(new File(getMapDataFolder(), filename));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        	StringBuilder responseBuilder = new StringBuilder();
            String line = "";
            
            // readLine drops line terminators, so lines are joined with no break. The JSON parsed
            // later does not need them.
            while((line=bufferedReader.readLine())!=null)
            {
            	responseBuilder.append(line);
            }
            
            inputStream.close();
            response = responseBuilder.toString();
        }
        catch (FileNotFoundException e)
        {
            Log.e("login activity", "File not found: " + e.toString());
        } 
        catch (IOException e)
        {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        
        // Returns "" when the file is missing or unreadable.
        return response;
    }
    
    
    /******************************************************************************
     * Description:
     *  static member method, loads the static markers file and adds each marker to geoLocationList
     *
     * Parameters:
     *  none
     *
     * Returns:
     *  none
     ******************************************************************************/
    public static void loadStaticMarkersFromFile()
    {
    	//read the file
    	String jsonDataString = MapData.readFileAsString("static_markers_json.js");
    	
    	//strip out the js variable definition
    	int startIndex = jsonDataString.indexOf("=")+1;
    	// The file is a JS assignment, and the JSON is the text between the first '=' and the last
    	// ';'. An empty or missing file makes substring throw, which the outer catch logs, and
    	// nothing is added.
    	int endIndex = jsonDataString.lastIndexOf(";");
    	
    	try 
    	{
    		jsonDataString = jsonDataString.substring(startIndex, endIndex);
    		//load json 
			JSONObject json = new JSONObject(jsonDataString);
			
			// Each top-level value is one marker object, and its key is ignored. A marker that
			// raises JSONException is skipped. Any other failure ends the loop through the outer
			// catch.
			Iterator<String> eventJsonIterator = json.keys();
            while (eventJsonIterator.hasNext()) 
            {
            	try 
            	{
            		JSONObject markerJson = (JSONObject) json.get(eventJsonIterator.next());
            		// Markers are appended and the list is never cleared here, so each call adds
            		// them again. GeoLocation reads the site map locations list, which must be
            		// loaded first.
            		geoLocationList.add(new GeoLocation(markerJson));
                	
				} 
            	catch (JSONException e) 
				{
					Log.e(TAG, "Something went wrong with JSON parsing");
				}
            }
    		
		} 
    	catch (Throwable e) 
    	{
    		Log.e(TAG, "Could not parse malformed JSON");
		}
    }
    
    
    /******************************************************************************
     * Member retrieval methods
     ******************************************************************************/
    public String getBackboneLMD()
	{
		return backboneLMD;
	}

	public String getBackboneUrl()
	{
		return backboneUrl;
	}
	
	public String getEventsLMD()
	{
		return eventsLMD;
	}

	public String getEventsUrl()
	{
		return eventsUrl;
	}

	public String getLabelsLMD()
	{
		return labelsLMD;
	}

	public String getLabelsUrl()
	{
		return labelsUrl;
	}

	public String getLocationsListLMD()
	{
		return locationsListLMD;
	}

	public String getLocationsListUrl()
	{
		return locationsListUrl;
	}

	public String getRoutingLMD()
	{
		return routingLMD;
	}

	public String getRoutingUrl()
	{
		return routingUrl;
	}

	public String getStaticMarkersLMD()
	{
		return staticMarkersLMD;
	}

	public String getStaticMarkersUrl()
	{
		return staticMarkersUrl;
	}
}
