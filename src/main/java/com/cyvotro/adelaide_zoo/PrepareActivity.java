/*
 * Lets the user choose between online and offline use. Online stores offlineMode=false in shared
 * preferences and brings the menu forward. Offline clears that key, then opens the download
 * screen, or shows a toast when a "downloadInProgress" key is already stored.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

public class PrepareActivity extends Activity {

	private static final String TAG = "PrepareActivity";

	private Context context;

	OfflineHelpers offlineHelpers;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepare);

		context			 = this;

		offlineHelpers = new OfflineHelpers(this);
	}


	public void itemSelected (View view)
	{
		switch(view.getId())
		{
			case R.id.layoutOnline:
				offlineHelpers.saveBooleanToSharedPrefs("offlineMode", false);
				Intent intent = new Intent(this, MenuActivity.class);
				// An existing menu instance is moved to the front instead of a new one being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				finish();
				break;

			case R.id.layoutOffline:
				// The key is removed before the in-progress check, so offlineMode is cleared even
				// when the download screen is not opened.
				offlineHelpers.removeKeyFromPrefs("offlineMode");
				if(offlineHelpers.checkIfKeyExistsInPrefs("downloadInProgress"))
				{
					Toast.makeText(getBaseContext(), getString(R.string.already_downloading), Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent menuIntent = new Intent(this, DownloadActivity.class);
					startActivity(menuIntent);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				break;
		}
	}

}
