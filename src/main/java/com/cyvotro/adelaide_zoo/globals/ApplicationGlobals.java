/*
 * Application subclass that keeps app-wide state in one place: map data, location and beacon
 * lookups, near-me lists, offline flags and proximity thresholds, plus shared helpers. httpRequest
 * builds each server URL from DeploymentConfig, optionally sends the stored cookie string, posts a
 * body when one is given and joins the response lines into one string. A non-empty login response
 * refills the static cookie string that later requests send. Ordinary requests embed
 * DeploymentConfig.DEPLOYMENT_INSTANCE_NUM, which GetWorkingInstance sets from the server, and
 * GetAPILevel reads the API level from a plist reply. The remaining helpers match file names
 * against string-array resources, format dates and sizes, locate the storage folder and cut plist
 * XML out of responses.
 */
package com.cyvotro.adelaide_zoo.globals;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.deployment_config.DeploymentConfig;
import com.cyvotro.adelaide_zoo.helpers.XMLPropertyListConfiguration;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.MapData;
import com.cyvotro.adelaide_zoo.item_models.MapLocation;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ApplicationGlobals extends Application {

    /**
     * Set in onCreate and returned by getContext, so it is null before onCreate runs.
     */
    private Context instance;

	//Global variables
	public static String cookies = "";

	public MapData mapData;
    /**
     * Static, so it belongs to the class rather than the application instance, unlike
     * siteBeaconList below.
     */
    public static HashMap<Integer, MapLocation> siteMapLocationsList;
    public HashMap<String, SiteBeacon> siteBeaconList;


    //Offline mode
    public boolean offlineMode =false;
    public ArrayList<String> downloadRequestList = new ArrayList<String>();

    public ArrayList<GeoLocation> nearMeNowGeoList = new ArrayList<GeoLocation>();

    public ArrayList<SiteBeacon> nearMeNowBeaconsList = new ArrayList<SiteBeacon>();

    /**
     * Typed as Object so entries of different item types can share one list.
     */
    public ArrayList<Object> nearMeNowCombinedList = new ArrayList<>();

    /**************************************
     * Proximity distance configuration
     **************************************/

    //Beacon distances
    public static double BEACON_IMMEDIATE_DISTANCE = 1.0;
    /**
     * Thresholds rise from immediate 1.0 to near 10.0 to far 30.0; they are static and not final,
     * so any code can change them at runtime.
     */
    public static double BEACON_NEAR_DISTANCE = 10.0;
    public static double BEACON_FAR_DISTANCE = 30.0;

    //Map location
    public static double MAP_LOCATION_IMMEDIATE_DISTANCE = 1.0;
    /**
     * Same three-step scale as the beacon thresholds, kept separately so map locations can be
     * tuned on their own.
     */
    public static double MAP_LOCATION_NEAR_DISTANCE = 10.0;
    public static double MAP_LOCATION_FAR_DISTANCE = 30.0;

    public boolean beaconSupportEnabled =false;


	@Override
	public void onCreate()
	{
		// Assigned before anything else, so getContext returns this application once onCreate has
		// started.
		instance = this;
		super.onCreate();

		// Exposed by position, so reordering these nine entries changes which icon each index maps
		// to.
		Integer[] IconID = {R.drawable.adelaide_zoo_conservation_status_ex_3x,
                R.drawable.adelaide_zoo_conservation_status_ew_3x,
                R.drawable.adelaide_zoo_conservation_status_cr_3x,
                R.drawable.adelaide_zoo_conservation_status_en_3x,
                R.drawable.adelaide_zoo_conservation_status_vu_3x,
                R.drawable.adelaide_zoo_conservation_status_nt_3x,
                R.drawable.adelaide_zoo_conservation_status_lc_3x,
                R.drawable.adelaide_zoo_conservation_status_dd_3x,
                R.drawable.adelaide_zoo_conservation_status_ne_3x};

		conservationStatusIconID = IconID;

	}

	//Get the instance context
	public Context getContext()
	{
		return instance;
	}

    /**
     * Null until onCreate fills it.
     */
    public Integer[] conservationStatusIconID;

	public ArrayList<ElockerItem> mapItemsList = new ArrayList<ElockerItem>();

	//Sends a request to the server, posting PostRequestString when given, and returns the response text
	public String httpRequest(boolean GetByPass, String URI, String PostRequestString)
	{
		HttpURLConnection conn = null;


		// Stays empty if an IOException escapes to the outer catch; otherwise ends up holding the
		// body, a localized error string or the no-network message.
		String response= "";
		try{

			if(isOnline())
			{
			
				//Custom check for this because wa/intancekey is outside the normal format of the request
				URL requestURL;

				// These two endpoints skip the instance number and version suffix, e.g.
				// "wa/instanceKey" gives URL + app name + "wa/instanceKey", while "hub?ep=login"
				// gives URL + app name + instance number + "/hub?ep=login&v=2.00", joining the
				// existing query.
				if(URI.contentEquals("wo_config.xml") || URI.contentEquals("wa/instanceKey"))
				{
					requestURL = new URL(DeploymentConfig.DEPLOYMENT_URL + DeploymentConfig.DEPLOYMENT_APP_NAME +  URI);
				}
				else
				{
					requestURL = new URL(DeploymentConfig.DEPLOYMENT_URL + DeploymentConfig.DEPLOYMENT_APP_NAME + DeploymentConfig.DEPLOYMENT_INSTANCE_NUM + "/" + URI + "&v=2.00");
				}

				// A fresh CookieManager installed as the default handler collects the cookies this
				// connection receives, which the login branch reads back below.
				CookieManager cookieManager = new CookieManager();
				CookieHandler.setDefault(cookieManager);

				conn = (HttpURLConnection) requestURL.openConnection();

				try
				{
					//Make sure our request doesnt cache the result
					conn.setUseCaches(false);

					conn.setDoOutput(true);
					conn.setDoInput(true);

					// The header must be set before the connection opens; otherwise the
					// IllegalStateException is rethrown as IOException and handled by the catch
					// below.
					if(GetByPass)
					{
						try
						{
							//If we have a cookie, set it in our headers
							conn.setRequestProperty("Cookie", cookies );
						}
						catch (IllegalStateException ex)
						{
							throw new IOException("Illegal State! Cookies cannot be set on a URLConnection that is already connected. " + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");
						}
					}

					// A null body writes nothing; closing the writer also closes the output stream
					// before the response is read.
					if(PostRequestString != null)
					{
						//Write to Server
						BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bos));
						writer.write(PostRequestString);
						writer.flush();
						writer.close();
					}

					// Get Server response
					BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
					// Get result
					BufferedReader br = new BufferedReader(new InputStreamReader(is));

					String line;

					// readLine strips line terminators, so the lines are joined with no separator,
					// e.g. "a\nb" becomes "ab".
					while ((line = br.readLine()) != null)
					{
						response += line;
					}

					br.close();

					//Once we get the login URI back, store our cookies
					if(!response.contentEquals("") && URI.contentEquals("hub?ep=login"))
					{
						// Cookies stored for the deployment URL are joined with "; ", e.g. two
						// cookies a=1 and b=2 become "a=1; b=2".
						List<HttpCookie> AZCookie = cookieManager.getCookieStore().get(new URI(DeploymentConfig.DEPLOYMENT_URL));

						StringBuffer sb = new StringBuffer();
						Iterator<HttpCookie> iter = AZCookie.iterator();

						while (iter.hasNext()) {
							String cookie = iter.next().toString();
							sb.append(cookie);
							if (iter.hasNext())
								sb.append("; ");
						}

						String finalString = sb.toString();
						// Static and replaced on every successful login, so every later request
						// with GetByPass set sends the newest value.
						cookies = finalString;
					}
				}
				catch (Exception e)
				{
					//Read the bad response from the server, tell user what it is
					int responseCode = conn.getResponseCode();
					conn.getResponseMessage();

					// A 401 becomes the auth-failed text and any other failure becomes the generic
					// error text, so callers receive message text in place of a body.
					if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
					{
						//Login fail
						response = getString(R.string.login_authfailed);
					}
					else
					{
						response = getString(R.string.login_othererror);
					}

					e.printStackTrace();
				}
				//Close the connection
				finally
				{
					// Runs after both success and failure.
					conn.disconnect();
				}

			}
			else
			{
				// No connection is attempted when offline.
				response = getString(R.string.no_network);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return response;
	}

	//Check to see if the device is connected to the network
	public boolean isOnline()
	{


		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	/**
	 * Any non-numeric reply, such as an error or no-network message, fails Integer.parseInt and
	 * leaves the instance number at 1.
	 */
	public void GetWorkingInstance()
	{
        try {
            DeploymentConfig.DEPLOYMENT_INSTANCE_NUM = Integer.parseInt(httpRequest(false, "wa/instanceKey", null));
        }
        catch (Exception e)
        {
            DeploymentConfig.DEPLOYMENT_INSTANCE_NUM =1;
        }
	}

	/**
	 * Posts a plist asking for elocker_version; when the parsed reply is non-empty, its "major"
	 * Long is stored as a double, e.g. 3 becomes 3.0.
	 */
	public void GetAPILevel()
	{
		String elockerWebloc = "<Message><GenericDictionary>\n" +
				"<plist version=\"1.0\">\n" +
				"<dict>\n" +
				"<key>elocker_version</key>\n" +
				"<string>?</string>\n" +
				"</dict>\n" +
				"</plist>\n" +
				"</GenericDictionary></Message>";

		String response =  this.httpRequest(false, "hub?ep=elocker", elockerWebloc);

		// getBytes uses the platform default charset.
		ByteArrayInputStream bis = new ByteArrayInputStream(response.getBytes());
		XMLPropertyListConfiguration plistResult = new XMLPropertyListConfiguration(bis);

		if (!plistResult.mPlistHashMap.isEmpty())
		{
			DeploymentConfig.DEPLOYMENT_API_LEVEL = ((Long) plistResult.mPlistHashMap.get("major")).doubleValue();
		}
	}

	/**
	 * Matching is done on a lowercase copy but the original case is kept, e.g. "Map.PDF" becomes
	 * "Map" when ".pdf" is listed; the cut is made at the last dot.
	 */
	public String checkAndTrimExtension(String fileName)
	{
		String outputName = fileName;

		if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.allExtensions)))
		{
			int index = fileName.lastIndexOf(".");
			outputName = fileName.substring(0, index);
		}

		return outputName;
	}

	/**
	 * Expects epoch milliseconds as text; NumberFormatException is an IllegalArgumentException, so
	 * non-numeric input returns "".
	 */
	public String FormatDateFromLong(String dateValue)
	{
		String output;
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.SHORT);
		try
		{
			output = df.format(Long.parseLong(dateValue));
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			output =  "";
		}

		return output;
	}

	/**
	 * exp is the floor of the logarithm in the chosen base, e.g. 1536 with si false gives exp 1
	 * and "1.5 KB", and 1500 with si true gives "1.5 kB"; values below the unit, including
	 * negatives, return "N bytes". Six prefixes cover every long, and String.format follows the
	 * default locale's decimal separator.
	 */
	public String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " bytes";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public File getDataFolder(String sub)
	{
		File dataFolder = null;

		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			externalStorageAvailable = true;
		}

		if (externalStorageAvailable)
		{
			// sub is appended to the folder name itself, so "/maps" yields a maps subfolder while
			// "Maps" yields AdelaideZooMaps.
			dataFolder = new File(getExternalFilesDir(null), "AdelaideZoo" + sub);

			if (!dataFolder.isDirectory())
			{
				dataFolder.mkdirs();
			}
		}
		else
		{
			// Without mounted external storage the user is warned and null is returned.
			Toast.makeText(getApplicationContext(), R.string.no_external_storage, Toast.LENGTH_LONG).show();
		}

		return dataFolder;
	}

	/**
	 * GONE also removes the view from layout, unlike INVISIBLE.
	 */
	public void showProgress(final View objectRequested, final boolean show)
	{
		getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (show)
		{
			objectRequested.setVisibility(View.VISIBLE);
		}
		else
		{
			objectRequested.setVisibility(View.GONE);
		}
	}

    public String GetRawPListFromXMLResponse(String response)
    {
        String streamStart = "<plist>";
        String streamEnd = "</plist>";

        // Takes everything from the first "<plist>" through the last "</plist>" inclusive; if the
        // bare opening tag is absent, indexOf returns -1 and substring throws.
        String xmlPlist = response.substring(response.indexOf(streamStart), response.lastIndexOf(streamEnd) + streamEnd.length());

        return xmlPlist;
    }

    /**
     * Prefers the bare "<plist>" tag and otherwise looks for the versioned tag, the form
     * GetAPILevel sends.
     */
    public String GetWeblocDictFromXMLResponse(String response)
	{
        String streamStart = "<plist>";

        if(response.contains(streamStart)) {

            String streamEnd = "</plist>";

            String xmlPlist = response.substring(response.indexOf(streamStart), response.lastIndexOf(streamEnd) + streamEnd.length());

            return xmlPlist;
        }
        else
        {
            streamStart = "<plist version=\"1.0\">";

            String streamEnd = "</plist>";

            String xmlPlist = response.substring(response.indexOf(streamStart), response.lastIndexOf(streamEnd) + streamEnd.length());

            return xmlPlist;
        }
	}

	//Picks the drawable icon matching the file's extension
	public int getIconTypeResourceID(String fileName)
	{

		int returnInteger;

		// Categories are checked in this fixed order and the first match wins; getIdentifier
		// returns 0 when the named drawable does not exist.
		if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingImage)))
		{
			returnInteger = getResources().getIdentifier("icon_image","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingWebText)))
		{
			// Web text and webloc endings both map to the same web icon.
			returnInteger = getResources().getIdentifier("icon_web","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingWebloc)))
		{
			returnInteger = getResources().getIdentifier("icon_web","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingCompressed)))
		{
			returnInteger = getResources().getIdentifier("icon_compressed","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingAudio)))
		{
			returnInteger = getResources().getIdentifier("icon_audio","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingVideo)))
		{
			returnInteger = getResources().getIdentifier("icon_video","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingDoc)))
		{
			returnInteger = getResources().getIdentifier("icon_document","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingSpreadsheet)))
		{
			returnInteger = getResources().getIdentifier("icon_spreadsheet","drawable", getPackageName());
		}
		else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingPDF)))
		{
			returnInteger = getResources().getIdentifier("icon_pdf","drawable", getPackageName());
		}
        else if(checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingFavourite)))
        {
            returnInteger = getResources().getIdentifier("icon_pathway_lookup","drawable", getPackageName());
        }
		else
		{
			// Any name matching none of the lists gets the unknown icon.
			returnInteger = getResources().getIdentifier("icon_unknown","drawable", getPackageName());
		}

		return returnInteger;
	}

	/**
	 * endsWith is case-sensitive, so entries only match lowercased names when they are lowercase
	 * themselves; an empty array always returns false.
	 */
	public boolean checkEndsWithInStringArray(String checkItem, String[] fileEndings)
	{
		for(String aEnding : fileEndings)
		{
			if(checkItem.endsWith(aEnding))
			{
				return true;
			}
		}
		return false;
	}

	//Trail request
	public String selectedTrailRequest = "";
}
