package com.cyvotro.adelaide_zoo.download_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.R;

import java.io.File;
import java.io.IOException;

/**
 * Wraps default SharedPreferences access and the external-storage folders under DIRECTORY that
 * hold offline content.
 */
public class OfflineHelpers{
	public static final String DIRECTORY = "AdelaideZoo";
	protected Context context;
	public OfflineHelpers(Context context){
		// Keeping the application context stops this helper from holding an Activity alive.
		this.context = context.getApplicationContext();
	}
	public static final String SHARED_PREF_MAP_EVENTS_LMD="eventsLMD";
	public static final String SHARED_PREF_MAP_ROUTING_LMD="routingLMD";
	public static final String SHARED_PREF_MAP_BACKBONE_LMD="backboneLMD";
	public static final String SHARED_PREF_MAP_STATIC_MARKERS_LMD="staticMarkersLMD";
	public static final String SHARED_PREF_MAP_LOCATIONS_LIST_LMD="locationsListLMD";
	public static final String SHARED_PREF_MAP_LABELS_LMD="labelsLMD";

	public static final String SHARED_PREF_DOWNLOAD_REQUEST_LIST="downloadRequestList";
	public static final String SHARED_PREF_OFFLINE = "offlineMode";

	//boolean kept in the shared preferences while a download is in progress.
	public static final String DOWNLOAD_IN_PROGRESS_PREF = "downloadInProgress";
	public static final String SHARED_PREF_PREVIOUSLY_OPENED_VERSION = "previouslyOpenedVersion";

	//flag indicating if the user has granted permission to location services
	public static final String SHARED_PREF_LOCATION_PERMISSION_GRANTED = "locationPermissionGranted";

	/**
	 * These keys are the same strings as TopicIDs.TRAIL_2_REQUEST and TRAIL_3_REQUEST; renaming
	 * either leaves dates saved under the old name behind.
	 */
	private static final String SHARED_PREF_TRAIL_2_ACTIVATION_DATE = "Threatened Species";
	private static final String SHARED_PREF_TRAIL_3_ACTIVATION_DATE = "Career Trail";

	//folders for downloaded objects
	public static final String TOPIC_ELOCKER_OBJECTS_DIRECTORY = "/TopicObjects/";
	/**
	 * Each folder name starts and ends with '/' because it is appended directly to DIRECTORY,
	 * giving for example "AdelaideZoo/TopicObjects/".
	 */
	public static final String BEACON_ELOCKER_OBJECTS_DIRECTORY = "/BeaconObjects/";
	public static final String STATIC_MARKER_ELOCKER_OBJECTS_DIRECTORY = "/StaticMarkerObjects/";
	public static final String GEO_LOCATION_ELOCKER_OBJECTS_DIRECTORY = "/GeoLocationObjects/"; 	


	public void saveStringToSharedPrefs(String key,String value){ 
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=sharedPref.edit();
		editor.putString(key, value);

		editor.commit();
		editor.apply();
	}	

	/**
	 * Reading a key that was saved with another type throws ClassCastException, so each key must
	 * always be written with the same type.
	 */
	public String getStringFromSharedPrefs(String key,String defaultValue){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(key, defaultValue);
	}	

	public void saveLongToSharedPrefs(String key,long value){ 
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=sharedPref.edit();
		editor.putLong(key, value);

		editor.commit();
		editor.apply();
	}	

	/*
	 When getting the value, the second parameter falls back to IF THE KEY IS NOT Found
	 So DON'T actually rely on 0l to see if a key exists within a set of long/int values
	 Ask using checkIfKeyExistsInPrefs(SHARED_PREF_KEY);
	 */

	public long getLongFromSharedPrefs(String key,long defaultValue){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getLong(key, defaultValue);
	}	

	public Boolean checkIfKeyExistsInPrefs(String key){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.contains(key);
	}	


	/**
	 * commit() writes synchronously, so a contains() call made afterwards already reports the key
	 * as gone.
	 */
	public void removeKeyFromPrefs(String key){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=sharedPref.edit();

		editor.remove(key);
		editor.commit();
	}

	public void saveBooleanToSharedPrefs(String key,Boolean value){ 
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=sharedPref.edit();
		editor.putBoolean(key,value);

		editor.commit();
		editor.apply();
	}	

	public Boolean getBooleanFromSharedPrefs(String key,Boolean defaultValue){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(key, defaultValue);
	}

	public void saveIntToSharedPrefs(String key,int value){ 
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=sharedPref.edit();
		editor.putInt(key,value);

		editor.commit();
		editor.apply();
	}	

	public int getIntFromSharedPrefs(String key,int defaultValue){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(key, defaultValue);
	}

	public void saveFloatToSharedPrefs(String key,float value){ 
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=sharedPref.edit();
		editor.putFloat(key,value);

		editor.commit();
		editor.apply();
	}

	public float getFloatFromSharedPrefs(String key,int defaultValue){

		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getFloat(key, defaultValue);
	}

	//return folder for topic elocker objects
	public File getTopicObjectStorageDir(){
		return getPublicDataFolder(context,TOPIC_ELOCKER_OBJECTS_DIRECTORY);
	}

	//return folder for beacon elocker objects
	public File getBeaconObjectStorageDir(){
		return getPublicDataFolder(context,BEACON_ELOCKER_OBJECTS_DIRECTORY);
	}

	//return folder for Interactive Maps Geo Location objects (video/audio)
	public File getGeoLocationObjectStorageDir(){
		return getPublicDataFolder(context,GEO_LOCATION_ELOCKER_OBJECTS_DIRECTORY);
	}

	//return folder for Interactive Maps Static Marker objects (shares the beacon objects folder)
	public File getStaticMarkerObjectStorageDir(){
		return getPublicDataFolder(context,BEACON_ELOCKER_OBJECTS_DIRECTORY);
	}

	/**
	 * Returns null, after showing a toast, when external storage is not mounted; otherwise returns
	 * <external storage>/AdelaideZoo<suffix>, creating it if absent. Callers must handle null.
	 */
	public static File getPublicDataFolder(Context context,String ELOCKER_OBJECTS_DIRECTORY) {
		// Get the directory for the Android device's external storage.
		File folder = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File baseDirectory = Environment.getExternalStorageDirectory();
			folder = new File(baseDirectory, DIRECTORY + ELOCKER_OBJECTS_DIRECTORY);
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}
		} else {
			Toast.makeText(context, R.string.no_external_storage, Toast.LENGTH_LONG).show();
		}

		return folder;
	}

	/**
	 * Unlike getPublicDataFolder, this never creates the folder and never shows a toast; unmounted
	 * storage counts as absent.
	 */
	public boolean checkPublicDataFolderExists(Context context,String ELOCKER_OBJECTS_DIRECTORY) {
		// Get the directory for the Android device's external storage.
		File folder = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File baseDirectory = Environment.getExternalStorageDirectory();
			folder = new File(baseDirectory, DIRECTORY + ELOCKER_OBJECTS_DIRECTORY);
			return folder.exists();
		} else {
			return false;
		}
	}

	public void disableMediaScan(Context context) throws IOException {
		File folder = getPublicDataFolder(context, "");
		// Without mounted storage there is no folder to mark.
		if (folder != null && !new File(Environment.getExternalStorageDirectory(), folder.getAbsolutePath() + "/.nomedia").exists()) {
			new File(folder.getAbsolutePath() + "/.nomedia").createNewFile();
		}
	}


	/**
	 * Deletes the specified file or directory. If a directory, recursively
	 * deletes any nested directories or files as well.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		// Children are removed first because File.delete does not remove a non-empty directory.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}

	/**
	 * Takes the String return and uses it as SHARED_PREF. Of long value and stores the current date/time in it.
	 * Useful for tasks such as retaining trail activation information.
	 * @param SHARED_PREF
	 */
	public void saveActivationDate(String SHARED_PREF) {
		// Wall-clock milliseconds are stored, so changing the device clock moves the 24-hour
		// window.
		saveLongToSharedPrefs(SHARED_PREF,System.currentTimeMillis());
	}

	/**
	 * Compares the value held in the SHARED_PREF and if it's more than 24hrs old
	 * it is automatically removed from the prefs. The function uses
	 * the saved date/time for it to perform the comparison.
	 * @param SHARED_PREF_TRAIL
	 */
	public boolean isTrailActivatedAndValid(Context context, String SHARED_PREF_TRAIL) {
		// A missing key reads as 0, and 0 + DAY_IN_MILLIS (24 h) is long past, so a trail that was
		// never activated counts as invalid. If it was activated at time T, it stays valid while
		// now < T + DAY_IN_MILLIS.
		long activationDate = getLongFromSharedPrefs(SHARED_PREF_TRAIL, 0L);
		if (System.currentTimeMillis() < activationDate + DateUtils.DAY_IN_MILLIS) {
			return true;
		} else {
			//remove the now obsolete key from the shared preferences
			removeKeyFromPrefs(SHARED_PREF_TRAIL);
			//only notify if the trail had actually been activated
			if (activationDate>0) {
				Toast.makeText(context, R.string.trail_expired, Toast.LENGTH_LONG).show();
			}

			// Expired and never-activated trails both return false, and the key is removed in
			// either case.
			return false;
		}
	}

}
