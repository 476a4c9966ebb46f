/*
 * Fetches the pinned item lists for every map location, every site beacon and every configured
 * topic from the hub endpoint, and saves each list through TopicOrBeaconOrGeoLocationArrayObject.
 * It then reads those lists back and queues each referenced file and preview image with the system
 * DownloadManager. A background DownloadTopicsTask does the requests and the queuing.
 * DownloadReceiver matches completion broadcasts against the download ids in
 * appglobals.downloadRequestList, which is mirrored to the default SharedPreferences so it can be
 * rebuilt after the activity is recreated. The preference flags "downloadInProgress" and
 * "offlineMode" are set and cleared around the run, and every path leaves through
 * openNextActivity: MenuActivity after a finished run, or PrepareActivity after a cancel or
 * failure.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.deployment_config.TopicIDs;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.MapData;
import com.cyvotro.adelaide_zoo.item_models.PinboardItemStrip;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class DownloadActivity extends Activity {
	OfflineHelpers offlineHelpers;
	TextView textProgress;
	LinearLayout layoutProgress;
	private DownloadReceiver downloadReceiver;
	private IntentFilter filter;
	DownloadManager downloadManager;
	private DownloadTopicsTask mDownloadTask = null;
	private final static String TAG = "DownloadActivity";
	private Context context;
	/**
	 * Beacon ids whose item lists were saved in phase 1b; used both to skip a repeated id and to
	 * load the lists back for queuing.
	 */
	ArrayList<String> beaconFilenamesToProcess = new ArrayList<String>();
	/**
	 * Location ids, as strings, whose item lists were saved in phase 1; the queuing loop reads
	 * them back in this order before the beacon ids.
	 */
	ArrayList<String> geoLocationFilenamesToProcess = new ArrayList<String>();
	/**
	 * Absolute target paths already queued in this run, so a file referenced by several items is
	 * enqueued once even though it does not exist on disk yet.
	 */
	ArrayList<String> downloadPathList = new ArrayList<String>();
	TopicOrBeaconOrGeoLocationArrayObject topicOrBeaconOrGeoLocationArrayObject = new TopicOrBeaconOrGeoLocationArrayObject();
	ApplicationGlobals appglobals;
	LanguageHandler languageHandler;
	/**
	 * Set by the task once all queuing ends; until then the receiver leaves the progress text to
	 * the task's own messages.
	 */
	boolean queuingFinished = false;
	/**
	 * Counts only real enqueue calls in download(), so files that already exist, repeated targets
	 * and rejected paths are not included.
	 */
	int totalDownloads = 0;

	/**
	 * First value of each publishProgress array, read by onProgressUpdate; the task passes the
	 * literals 1 and 2, which equal PROGRESS_TOPIC_BEACON and QUEUING_DOWNLOADS.
	 */
	public static final int PROGRESS_DOWNLOADING_BACKGROUND = 3;
	public static final int QUEUING_DOWNLOADS = 2;
	public static final int PROGRESS_TOPIC_BEACON = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		appglobals = (ApplicationGlobals) getApplication();
		languageHandler = new LanguageHandler();

		// The task reads siteBeaconList for its total and its beacon loop, so without it the flow
		// restarts from the splash screen before any other setup.
		if (appglobals.siteBeaconList == null) {
			Intent intent = new Intent(this, VideoSplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		context = this;

		offlineHelpers = new OfflineHelpers(this);

		// broadcast receiver for DownloadManager queue
		downloadReceiver = new DownloadReceiver();
		// Completion broadcasts for every download in the system arrive here; DownloadReceiver
		// drops those whose id is not in the request list.
		filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);

		textProgress = (TextView) findViewById(R.id.textProgress);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		// restore DownloadManager request list if empty
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// An empty global list is refilled from preferences; if it is still empty nothing is
		// pending, so a "downloadInProgress" flag left over from an interrupted run is dropped and
		// a fresh sync can start below.
		if (appglobals.downloadRequestList.size() <= 0) {
			restoreFromSharedPrefs();
			if (appglobals.downloadRequestList.size() <= 0) {
				offlineHelpers.removeKeyFromPrefs("downloadInProgress");
			}
		}

		// Offline content counts as incomplete from here on until a run ends with a successful
		// last download or with nothing to queue.
		offlineHelpers.removeKeyFromPrefs("offlineMode");

		// if already downloading, dont download again
		if (offlineHelpers.checkIfKeyExistsInPrefs("downloadInProgress")) {
			Toast.makeText(getBaseContext(),
					getString(R.string.already_downloading), Toast.LENGTH_LONG)
					.show();
		} else { // if not, sync
			// The flag is set before the task starts, so reopening this screen while queuing is
			// still underway shows the toast instead of starting a second sync.
			offlineHelpers.saveBooleanToSharedPrefs("downloadInProgress", true);
			sync();
		}
	}

	/**
	 * Click handler that acts only for layoutCancel; it clears the in-progress flag, interrupts
	 * the task and removes every queued download id from DownloadManager.
	 */
	public void itemSelected(View view) {
		if (view.getId() == R.id.layoutCancel) {
			textProgress.setText(getString(R.string.prepare_cancelling));
			offlineHelpers.removeKeyFromPrefs("downloadInProgress");

			if (mDownloadTask != null)
				mDownloadTask.cancel(true);

			int numberRemoved = 0;
			if (!appglobals.downloadRequestList.isEmpty()) {
				for (int i = 0; i < appglobals.downloadRequestList.size(); i++) {
					// DownloadManager.remove cancels a pending or running download and drops it,
					// returning how many ids it removed; the sum is only logged.
					numberRemoved += downloadManager
							.remove(Long
									.parseLong(appglobals.downloadRequestList
											.get(i)));
					Log.e(TAG,
							"downloadRequestList cancelled = "
									+ appglobals.downloadRequestList
											.get(i));
				}
				Log.e(TAG, "downloadRequestList count = "
						+ appglobals.downloadRequestList.size()
						+ "\n\nnumberRemoved = " + numberRemoved);
				// With the ids gone, any later completion broadcast for them is ignored by the
				// receiver as unrelated.
				appglobals.downloadRequestList.clear();

				// A running task goes on in its onCancelled.
				if (mDownloadTask == null)
					openNextActivity(true);
			}
		}
	}

	/**
	 * Clears stored item objects and starts retrieving all offline content
	 */

	public void sync() {
		OfflineHelpers offlineHelpers = new OfflineHelpers(this);
		// Item lists from the previous run are deleted first, so a topic that now returns an empty
		// dictionary has no old list for phase 3 to load by its id.
		offlineHelpers.deleteRecursive(offlineHelpers.getTopicObjectStorageDir());
		offlineHelpers.deleteRecursive(offlineHelpers.getBeaconObjectStorageDir());
		offlineHelpers.deleteRecursive(offlineHelpers.getGeoLocationObjectStorageDir());

		if (mDownloadTask != null)
			return;

		layoutProgress.setVisibility(View.VISIBLE);
		textProgress.setText(getString(R.string.preparing));

		appglobals.offlineMode = false;
		// Writes the list as it stands before it is replaced below; the new list is written again
		// from onPause and onDestroy.
		saveToSharedPrefs();

		// A fresh list means only ids enqueued by this run are matched by the receiver.
		appglobals.downloadRequestList = new ArrayList<String>();

		// download all elocker files
		mDownloadTask = new DownloadTopicsTask();
		mDownloadTask.execute();
	}

	/**
	 * Queues a single file with the DownloadManager
	 */

	private void download(String urlLink, String saveUrl, String saveFileWithExtName, String folder) {
		// get path only
		String directory = saveUrl.substring(0, saveUrl.lastIndexOf("/") + 1);
		if (folder != null)
			directory = directory + folder;
		String checkString = Environment.getExternalStorageDirectory().toString() + "/AdelaideZoo" + directory + saveFileWithExtName;

		// only write inside the app's storage folder
		File storageBase = new File(Environment.getExternalStorageDirectory(), "AdelaideZoo");
		// A remote path or name with ".." segments can resolve outside AdelaideZoo; such an item
		// is logged and skipped without being counted.
		File destination = new File(new File(Environment.getExternalStorageDirectory(), "AdelaideZoo" + directory), saveFileWithExtName);
		if (!isInsideFolder(storageBase, destination)) {
			Log.e(TAG, "Skipping download outside storage folder: " + saveFileWithExtName);
			return;
		}

		// check to prevent repeated downloading
		if ((!new File(checkString).exists()) && (!(downloadPathList.contains(checkString)))) {
			// Records the same string as checkString, so a second item that targets this path is
			// skipped while the first download is still running.
			downloadPathList.add(Environment.getExternalStorageDirectory().toString() + "/AdelaideZoo" + directory + saveFileWithExtName);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlLink));
			request.setTitle(saveFileWithExtName);
			request.setDescription(getString(R.string.app_name) + " " + getString(R.string.prepare_download_notification_message));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			// From API 29 a public-directory destination must be a standard folder, which AdelaideZoo
			// is not, so the file's place is given directly.
			request.setDestinationUri(Uri.fromFile(destination));
			// The id is stored as a string because the list is persisted as a string set and
			// parsed back with Long.parseLong.
			Long downloadId = downloadManager.enqueue(request);
			appglobals.downloadRequestList.add(String.valueOf(downloadId));
			totalDownloads++;
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and links, and appends a separator so a sibling
	 * such as ".../AdelaideZooOther/f" does not match the prefix ".../AdelaideZoo"; an IOException
	 * while resolving counts as outside, so the file is skipped.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens next activity
	 * @param bool true to start PrepareActivity, or false to MenuActivity
	 */
	public void
	openNextActivity(boolean bool) {
		// The menu path marks offline mode as ready; FLAG_ACTIVITY_REORDER_TO_FRONT brings an
		// existing MenuActivity forward instead of stacking a new one.
		if (!bool) {
			offlineHelpers.saveBooleanToSharedPrefs("offlineMode", true);
			Intent intent = new Intent(this, MenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, so the call is wrapped; onDestroy repeats it after finish.
				unregisterReceiver(downloadReceiver);
			} catch (IllegalArgumentException e) {
			}

			finish();
		} else {
			// The prepare path clears offline mode, because this run did not complete, and slides
			// in the opposite direction.
			offlineHelpers.removeKeyFromPrefs("offlineMode");
			Intent intent = new Intent(this, PrepareActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			try {
				unregisterReceiver(downloadReceiver);
			} catch (IllegalArgumentException e) {
			}

			finish();
		}
	}

	/**
	 * Save and load methods for activity
	 */

	private void saveToSharedPrefs() {
		// A string set keeps no order and drops duplicates; neither matters, since the receiver
		// looks ids up by value. apply() writes in the background.
		Set<String> downloadSet = new HashSet<String>();
		ArrayList<String> tempStr = new ArrayList<String>();
		for (int i = 0; i < appglobals.downloadRequestList.size(); i++) {
			tempStr.add(String.valueOf(appglobals.downloadRequestList.get(i)));
		}
		downloadSet.addAll(tempStr);
		SharedPreferences.Editor prefsEditor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		prefsEditor.putStringSet(
				"downloadRequestList",
				downloadSet);
		prefsEditor.apply();
	}

	/**
	 * Appends to the current list rather than replacing it, so both callers first check that the
	 * list is empty; a missing key leaves the list unchanged.
	 */
	private void restoreFromSharedPrefs() {
		Set<String> selectedUrls;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		selectedUrls = prefs.getStringSet(
				"downloadRequestList", null);
		if (selectedUrls != null) {
			for (String downloadId : selectedUrls) {
				appglobals.downloadRequestList
						.add(downloadId);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persisting on pause lets the ids be restored if the process is killed while downloads
		// continue in DownloadManager.
		saveToSharedPrefs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(downloadReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		saveToSharedPrefs();
		try {
			unregisterReceiver(downloadReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Disables back buttons
	 */

	@Override
	public void onBackPressed() {
	}

	/**
	 * Receiver class to get broadcast from DownloadManager after a download completes
	 */

	public class DownloadReceiver extends BroadcastReceiver {
		/**
		 * Removes the finished id from the list; once the task has ended and the list is empty,
		 * the status of this last download decides between the menu and the prepare screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean found = false;
			if (appglobals.downloadRequestList.size() <= 0) {
				// The global list can be empty after a process restart while downloads still
				// finish, so it is rebuilt before matching.
				restoreFromSharedPrefs();
			}

			// check if broadcast relates to download in progress, else ignore
			DownloadManager downloadManager = (DownloadManager) DownloadActivity.this.downloadManager;
			// A broadcast without the id extra yields 0.
			long dld_ref = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			for (int i = 0; i < appglobals.downloadRequestList.size(); i++) {
				if ((Long.parseLong(appglobals.downloadRequestList.get(i))) == dld_ref) {
					Log.e(TAG, "downloadRequestList count = "
							+ appglobals.downloadRequestList.size());
					appglobals.downloadRequestList.remove(i);
					// Jumping i to the size ends the loop after the first match, since the removal
					// has already shifted the later entries.
					i = appglobals.downloadRequestList.size();
					found = true;
				}
			}
			if (!found) {
				Log.v("DldBroadcastReceiver", "Ignoring unrelated download "
						+ dld_ref);
				return;
			}

			DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
			myDownloadQuery.setFilterById(dld_ref);

			Cursor cursor = downloadManager.query(myDownloadQuery);
			// A download that was removed from DownloadManager has no row; the method then returns
			// without updating the progress text.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				int columnReason = cursor
						.getColumnIndex(DownloadManager.COLUMN_REASON);
				int reason = cursor.getInt(columnReason);
				cursor.close();

				// completed downloading everything after the queuing task ended, go next activity;
				// a failed last download goes back to the prepare screen
				if (mDownloadTask == null && appglobals.downloadRequestList.size() <= 0) {
					offlineHelpers
							.removeKeyFromPrefs("downloadInProgress");
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						offlineHelpers
								.saveBooleanToSharedPrefs("offlineMode",
										true);
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.prepare_cancelled), Toast.LENGTH_LONG).show();
					}
					openNextActivity(status != DownloadManager.STATUS_SUCCESSFUL);
				}
			} else {
				Log.e(TAG, "Empty row");
				cursor.close();
				return;
			}

			// After queuing ends, each completion refreshes the remaining count that the task's
			// final progress update first showed.
			if (queuingFinished) {
				textProgress.setText(appglobals.downloadRequestList
						.size()
						+ " "
						+ getString(R.string.files_remaining));
				if (totalDownloads > 0)
					textProgress.append("\n(" + totalDownloads + " "
							+ getString(R.string.total) + ")");
				textProgress.append("\n\n"
						+ getString(R.string.download_notification_info));
			}
		}
	}

	/**
	 * AsyncTask class for DownloadActivity to retrieve all elocker files of
	 * Topics, GeoLocations and beacons in site, to prepare for offline downloading
	 */

	private class DownloadTopicsTask extends AsyncTask<Void, Integer, String> {
		/**
		 * The result is "done", "error" after a parse failure, or the raw response when it lacks
		 * "<plist>"; onPostExecute treats anything but "done" as a failed sync.
		 */
		public DownloadTopicsTask() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String request = "";
			String response = "";
			String plistRaw = "";
			int count = 0;
			// Every location, beacon and topic is one progress step, e.g. 3 locations, 4 beacons
			// and 6 topics give 13; skipped beacons still advance count, so the last step reaches
			// the total.
			int total = MapData.geoLocationList.size() + appglobals.siteBeaconList.size() + TopicIDs.topicIDs.length;

			// 1. get geolocations elocker items
			if (!isCancelled()) {
				// Each location's items are requested in the app language, tagged with the
				// location, sorted by name and saved under the location id; an empty root
				// dictionary saves nothing and leaves the id out of the queuing list.
				for ( GeoLocation location : MapData.geoLocationList) {
					count++;
					// show progress round ratio of requests made
					publishProgress(1, count, total);
					if (isCancelled()) break;

					// get geolocation info through request
					request = "<Message>" + "<GenericDictionary>\n" + "<plist version=\"1.0\">\n" + "<dict>\n"+ "<key>request_code</key>\n" + "<string>pinned</string>\n"+ "<key>locationId</key>\n" + "<string>" + location.getLocation_id() + "</string>\n" + "<key>lang_code</key>\n" + "<string>" + languageHandler.getAppLanguage(appglobals.getApplicationContext()) + "</string>\n" + "</dict>\n" + "</plist>\n</GenericDictionary></Message>";
					response = appglobals.httpRequest(true, "hub/?ep=elocker", request);
					// Any response without the literal "<plist>" ends the whole task at once and
					// becomes its result.
					if (!response.contains("<plist>")) {
						return response;
					}

					// handle plist
					plistRaw = appglobals.GetRawPListFromXMLResponse(response);
					ByteArrayInputStream inputStream = new ByteArrayInputStream( plistRaw.getBytes());
					try {
						NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(inputStream);
						// get all pinboard item objects into arraylist
						if (!rootDict.isEmpty()) {
							ArrayList<ElockerItem> itemList = new ArrayList<ElockerItem>();
							NSArray itemsArray = (NSArray) rootDict
									.objectForKey("objects");
							// Runs index from 1 to count and reads index - 1, so each of the
							// array's elements is taken once.
							for (int index = 1; index <= itemsArray.count(); index++) {
								NSDictionary dictionary = (NSDictionary) itemsArray
										.objectAtIndex(index - 1);
								ElockerItem item = new ElockerItem(dictionary);
								item.myGeoLocation = location;
								itemList.add(item);
							}
							// String.compareTo orders by character code, so names starting with
							// uppercase letters sort before lowercase ones.
							Collections.sort(itemList, new Comparator<ElockerItem>() {
								public int compare(ElockerItem item,
										ElockerItem item1) {
									return item.getName().compareTo(
											item1.getName());
								}
							});

							// save as file
							topicOrBeaconOrGeoLocationArrayObject
									.saveGeoLocationElockerItemArray(
											context,
											itemList,
											String.valueOf(location
													.getLocation_id()));

							// append filenames to process
							geoLocationFilenamesToProcess.add(String.valueOf(location.getLocation_id()));
						}
					} catch (Exception e) {
						// A missing "objects" key fails on count() and a wrong type fails on its
						// cast; either ends the task with "error".
						Log.d(TAG, e.toString());
						return "error";
					}
				}
			}

			// 1b. get site beacons elocker items, with the request the beacon pinboard sends;
			// beacons that share a primary share its items
			if (!isCancelled()) {
				for (SiteBeacon beacon : appglobals.siteBeaconList.values()) {
					count++;
					publishProgress(1, count, total);
					if (isCancelled()) break;
					// Only ids whose lists were saved are in this list, so a repeated id whose
					// first request gave no items is requested again.
					if (beaconFilenamesToProcess.contains(beacon.getBeaconId())) continue;

					request = LoadPinboardTask.beaconRequest(beacon, languageHandler.getAppLanguage(appglobals.getApplicationContext()));
					response = appglobals.httpRequest(true, "hub/?ep=elocker", request);
					if (!response.contains("<plist>")) {
						return response;
					}
					try {
						// Unlike phase 1, the root dictionary is not checked for emptiness, the
						// items are neither tagged nor sorted, and a missing "objects" key ends
						// the task with "error".
						NSArray itemsArray = (NSArray) ((NSDictionary) XMLPropertyListParser.parse(appglobals.GetRawPListFromXMLResponse(response).getBytes())).objectForKey("objects");
						ArrayList<ElockerItem> itemList = new ArrayList<ElockerItem>();
						for (int index = 1; index <= itemsArray.count(); index++) {
							itemList.add(new ElockerItem((NSDictionary) itemsArray.objectAtIndex(index - 1)));
						}
						// Only a beacon with items is saved, so hasPinnedData means it has some.
						if (!itemList.isEmpty()) {
							topicOrBeaconOrGeoLocationArrayObject.saveBeaconElockerItemArray(context, itemList, beacon.getBeaconId());
							beaconFilenamesToProcess.add(beacon.getBeaconId());
						}
					} catch (Exception e) {
						Log.d(TAG, e.toString());
						return "error";
					}
				}
			}

			// 2. get topics elocker items
			if (!isCancelled()) {
				// Topics are requested without a language code, with the id sent as an integer;
				// saved lists are keyed by topic id, so phase 3 walks TopicIDs directly instead of
				// a filename list.
				for (int i = 0; i < TopicIDs.topicIDs.length; i++) {
					if (isCancelled())
						break;
					// Topic numbering continues after the locations and beacons: with 5 locations
					// and 2 beacons the first topic shows "8 of 17".
					publishProgress(1, count + i + 1, total);

					// get topic info through request
					request = "<Message>"
							+ "<GenericDictionary>\n"
							+ "<plist version=\"1.0\">\n"
							+ "<dict>\n"
							+ "<key>request_code</key>\n"
							+ "<string>pinned</string>\n"
							+ "<key>topicId</key>\n"
							+ "<integer>"
							+ TopicIDs.topicIDs[i]
									+ "</integer>\n"
									+ "</dict>\n"
									+ "</plist>\n</GenericDictionary></Message>";
					response = appglobals.httpRequest(true, "hub/?ep=elocker", request);
					if (!response.contains("<plist>"))
						return response;

					// handle plist
					plistRaw = appglobals.GetRawPListFromXMLResponse(response);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(plistRaw.getBytes());
					try {
						NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(inputStream);
						// get all pinboard item objects into arraylist
						if (!rootDict.isEmpty()) {
							ArrayList<ElockerItem> itemList = new ArrayList<ElockerItem>();
							NSArray itemsArray = (NSArray) rootDict
									.objectForKey("objects");
							for (int index = 1; index <= itemsArray.count(); index++) {
								NSDictionary dictionary = (NSDictionary) itemsArray
										.objectAtIndex(index - 1);
								ElockerItem item = new ElockerItem(dictionary);
								item.setParentTopicId(TopicIDs.topicIDs[i]);
								itemList.add(item);
							}
							Collections.sort(itemList,
									new Comparator<ElockerItem>() {
								public int compare(ElockerItem item,
										ElockerItem item1) {
									return item.getName().compareTo(
											item1.getName());
								}
							});

							// save as file
							topicOrBeaconOrGeoLocationArrayObject
									.saveTopicElockerItemArray(context,
											itemList,
											TopicIDs.topicIDs[i]);
						}
					} catch (Exception e) {
						Log.d(TAG, e.toString());
						return "error";
					}
				}
			}

			/**** Process elocker file objects for downloading ****/

			// 3. download files and previewUrls from each Topic objects
			// previously saved
			if (!isCancelled()) {
				// For each saved topic list, a preview goes into a "previewUrl/" subfolder and the
				// file itself beside it; a folder item instead expands into the children of its
				// strip items, each with its own preview and file.
				for (int i = 0; i < TopicIDs.topicIDs.length; i++) {
					if (isCancelled())
						break;
					// get from file, list of elocker item objects that are
					// tagged with topic id
					ArrayList<ElockerItem> elockerList = topicOrBeaconOrGeoLocationArrayObject
							.loadTopicElockerItemArray(
									DownloadActivity.this.getBaseContext(),
									TopicIDs.topicIDs[i]);

					// A topic whose list was never saved loads as null and is passed over.
					if (elockerList != null) {
						// for each elocker item ,
						// if has previewUrl, download its preview images, else
						// skip
						// if is file, download file, else
						// if is folder , download all pinstrip items(children)
						// as files
						if (!elockerList.isEmpty()) {
							for (ElockerItem elockerItem : elockerList) {
								if (!elockerItem.getPreviewUrl().isEmpty()) { // download
									// all
									// preview
									// images
									download(elockerItem.getPreviewUrl(),
											elockerItem.getRemoteFilePath(),
											elockerItem.getName(),
											"previewUrl/");
									// Progress is published after every call, even when download()
									// skipped the file, so the shown total only grows with real
									// enqueues.
									publishProgress(2, totalDownloads);
								}
								if (isCancelled())
									break;

								if (!elockerItem.isFolder()) {
									download(elockerItem.getFileViewUrl(),
											elockerItem.getRemoteFilePath(),
											elockerItem.getName(), null);
									publishProgress(2, totalDownloads);
								} else {
									// for each strip item, for each child item
									// of pinstrip item
									for (PinboardItemStrip stripItem : elockerItem.getStripItemsList()) {
										for (ElockerItem childElockerItem : stripItem.getChildItems()) {
											// A break here leaves only the child loop; the item
											// loop checks cancellation again after the next
											// preview.
											if (isCancelled())
												break;
											if (!childElockerItem
													.getPreviewUrl().isEmpty()) { // download
												// previewImage
												download(childElockerItem.getPreviewUrl(), childElockerItem.getRemoteFilePath(), childElockerItem.getName(), "previewUrl/");
												publishProgress(2,
														totalDownloads);
											}
											if (isCancelled())
												break;
											download(childElockerItem.getFileViewUrl(), childElockerItem.getRemoteFilePath(), childElockerItem.getName(), null);
											publishProgress(2, totalDownloads);
										}
									}
								}
							}
						}
					}
				}
			}

			// download for geolocation elocker items, then for beacon elocker items
			if (!isCancelled()) {
				// One index walks both lists: with 3 locations and 2 beacons, i 0 to 2 loads
				// location lists and i 3 and 4 load beacon lists 0 and 1.
				for (int i = 0; i < geoLocationFilenamesToProcess.size() + beaconFilenamesToProcess.size(); i++) {
					try {
						ArrayList<ElockerItem> elockerList = i < geoLocationFilenamesToProcess.size()
								? topicOrBeaconOrGeoLocationArrayObject
								.loadGeoLocationElockerItemArray(
										DownloadActivity.this
										.getBaseContext(),
										geoLocationFilenamesToProcess
										.get(i))
								: topicOrBeaconOrGeoLocationArrayObject.loadBeaconElockerItemArray(DownloadActivity.this.getBaseContext(),
										beaconFilenamesToProcess.get(i - geoLocationFilenamesToProcess.size()));

						if (!elockerList.isEmpty()) {
							for (ElockerItem elockerItem : elockerList) {
								if (!elockerItem.getPreviewUrl().isEmpty()) { // download
									// all
									// preview
									// images
									download(elockerItem.getPreviewUrl(),
											elockerItem.getRemoteFilePath(),
											elockerItem.getName(),
											"previewUrl/");
									publishProgress(2, totalDownloads);
								}
								if (isCancelled())
									break;

								if (!elockerItem.isFolder()) {
									download(elockerItem.getFileViewUrl(),
											elockerItem.getRemoteFilePath(),
											elockerItem.getName(), null);
									publishProgress(2, totalDownloads);
								} else {
									for (PinboardItemStrip stripItem : elockerItem.getStripItemsList()) {
										for (ElockerItem childElockerItem : stripItem.getChildItems()) {
											if (isCancelled())
												break;
											if (!childElockerItem
													.getPreviewUrl().isEmpty()) { // download
												// previewImage
												download(childElockerItem.getPreviewUrl(), childElockerItem.getRemoteFilePath(), childElockerItem.getName(), "previewUrl/");
												publishProgress(2,
														totalDownloads);
											}
											if (isCancelled())
												break;
											download(childElockerItem.getFileViewUrl(), childElockerItem.getRemoteFilePath(), childElockerItem.getName(), null);
											publishProgress(2, totalDownloads);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// A list that cannot be loaded or walked is logged and passed over, so
						// here an error does not end the task.
						Log.d(TAG, e.toString());
					}
				}
			}

			// Set before the final update, so the receiver starts showing remaining counts from
			// this point on.
			queuingFinished = true;
			publishProgress(PROGRESS_DOWNLOADING_BACKGROUND, totalDownloads);

			return "done";
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			// Case 1 uses the step and total in progress[1] and progress[2], case 2 uses the
			// queued count in progress[1], and case 3 reads the live list size.
			switch (progress[0]) {
			// show progress round ratio of requests made
			case PROGRESS_TOPIC_BEACON:
				textProgress.setText(getString(R.string.preparing));
				textProgress.append("\n\n" + progress[1] + " "
						+ getString(R.string.of) + " " + progress[2]);
				break;
			// show progress of number of downloads queued in background
			case QUEUING_DOWNLOADS:
				textProgress.setText(getString(R.string.queuing_downloads));
				textProgress
				.append("\n\n" + progress[1] + " " + getString(R.string.total));
				break;
			// show progress of remaining files being downloaded, to be complete
			case PROGRESS_DOWNLOADING_BACKGROUND:
				textProgress.setText(appglobals.downloadRequestList
						.size()
						+ " "
						+ getString(R.string.files_remaining));
				if (totalDownloads > 0)
					textProgress.append("\n(" + totalDownloads + " "
							+ getString(R.string.total) + ")");
				textProgress.append("\n\n"
						+ getString(R.string.download_notification_info));
				break;
			}
		}

		/**
		 * After cancel(true), AsyncTask calls this on the main thread instead of onPostExecute;
		 * the cancel handler has already removed the queued downloads.
		 */
		protected void onCancelled(String result) {
			super.onCancelled(result);
			mDownloadTask = null;

			Toast.makeText(getBaseContext(),
					getString(R.string.prepare_cancelled), Toast.LENGTH_LONG)
					.show();
			layoutProgress.setVisibility(View.GONE);
			openNextActivity(true);
		}

		protected void onPostExecute(String result) {
			// The task field is cleared first, so while downloads are still pending the receiver's
			// final completion can take its finishing branch.
			mDownloadTask = null;
			// "done" with an empty request list means nothing was queued or everything queued has
			// already finished, so no completion broadcast will come; go straight to the menu.
			if (result.contentEquals("done")) {
				if (appglobals.downloadRequestList.size() <= 0) {
					offlineHelpers.removeKeyFromPrefs("downloadInProgress");
					openNextActivity(false);
				}
			} else {
				// A failed run removes every download it queued and empties the list, so their
				// broadcasts are ignored, then returns to the prepare screen.
				offlineHelpers.removeKeyFromPrefs("offlineMode");
				// A failed request ends the sync as a cancel does.
				offlineHelpers.removeKeyFromPrefs("downloadInProgress");
				for (String downloadId : appglobals.downloadRequestList)
					downloadManager.remove(Long.parseLong(downloadId));
				appglobals.downloadRequestList.clear();
				Toast.makeText(getBaseContext(), getString(R.string.prepare_cancelled), Toast.LENGTH_LONG).show();
				openNextActivity(true);
			}

		}
	}
}
