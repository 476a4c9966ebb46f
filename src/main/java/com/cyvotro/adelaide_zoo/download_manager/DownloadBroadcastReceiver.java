package com.cyvotro.adelaide_zoo.download_manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.MenuActivity;
import com.cyvotro.adelaide_zoo.PrepareActivity;
import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;

import java.util.HashSet;
import java.util.Set;

/**
 * Only downloads whose IDs are in downloadRequestList are handled; offline mode is switched on
 * only when the last of them succeeds, and a failed last one goes back to the prepare screen.
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver{

	ApplicationGlobals appglobals;
	OfflineHelpers offlineHelpers;

	@Override
	public void onReceive(Context context, Intent intent) {

		long removeableId;
		appglobals = ((ApplicationGlobals) context.getApplicationContext());
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);		
		offlineHelpers = new OfflineHelpers(context);

		//in the case where the application Arraylist is empty, i need to load it up with the data saved in the shared preferences.
		if(appglobals.downloadRequestList.size()<=0){
			restoreFromSharedPrefs(context);
		}

		// A missing extra yields 0, which matches no stored ID unless "0" itself was saved.
		removeableId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

		//remove the id from the arraylist since the download has completed.
		//the boolean tells whether the download belongs to our application.
		boolean isOurApplicationDownload=false;

		for(int i=0;i<appglobals.downloadRequestList.size();i++){

			// IDs are kept as strings, so a non-numeric entry makes Long.parseLong throw
			// NumberFormatException.
			if(Long.parseLong(appglobals.downloadRequestList.get(i))==removeableId){

				Log.e("DldBroadcastReceiver","downloadRequestList count = "+appglobals.downloadRequestList.size());
				// Only the first matching entry is removed; breaking straight after removal keeps
				// the index loop from skipping the shifted element.
				appglobals.downloadRequestList.remove(i);
				// The saved list follows, so a restart does not bring back finished ids.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(OfflineHelpers.SHARED_PREF_DOWNLOAD_REQUEST_LIST, new HashSet<>(appglobals.downloadRequestList)).apply();
				isOurApplicationDownload=true;
				break;
			}

		}

		if(isOurApplicationDownload){
			
			// Handle download completion            
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(removeableId);
			Cursor c = dm.query(query);

			if(c.moveToFirst()){
				
				// Get the status of the download
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = c.getInt(columnIndex);
				int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				int reason = c.getInt(columnReason);

				//the download-in-progress key is removed only once the whole request list has been completed,
				//so handle this only if the list is entirely empty.
				if(status!=DownloadManager.STATUS_SUCCESSFUL && appglobals.downloadRequestList.size()<=0){
					//the last download failed: the sync ends on the prepare screen without offline mode.
					offlineHelpers.removeKeyFromPrefs(offlineHelpers.DOWNLOAD_IN_PROGRESS_PREF);
					Toast.makeText(context, R.string.prepare_cancelled, Toast.LENGTH_LONG).show();
					context.startActivity(new Intent(context, PrepareActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				if(status==DownloadManager.STATUS_SUCCESSFUL && appglobals.downloadRequestList.size()<=0){
					//we have downloaded ALL content and have emptied the arraylist.
					offlineHelpers.removeKeyFromPrefs(offlineHelpers.DOWNLOAD_IN_PROGRESS_PREF);
					offlineHelpers.saveBooleanToSharedPrefs(offlineHelpers.SHARED_PREF_OFFLINE, true);
					
					Toast.makeText(context, context.getString(R.string.app_name) +" "+ context.getString(R.string.offline_mode_success), Toast.LENGTH_LONG).show();

					Intent newIntent=new Intent(context, MenuActivity.class);
					// The receiver's context is not an activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);
				}
			}else{
				//empty row (nothing found with the given filter passed in)
				Log.e("DldBroadcastReceiver","Empty row");
			}
			c.close();
		}else{
			Log.v("DldBroadcastReceiver","Ignoring unrelated download " + removeableId);
		}
	}	

	/**
	 * The saved value is a Set, so restored IDs come back in no fixed order and without
	 * duplicates.
	 */
	private void restoreFromSharedPrefs(Context context){

		//this request will return NULL, if there's nothing stored.
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> values;
		values=sharedPref.getStringSet(OfflineHelpers.SHARED_PREF_DOWNLOAD_REQUEST_LIST, null);

		if(values!=null){
			for(String value : values){
				appglobals.downloadRequestList.add(value);
			}
		}
	}
}
