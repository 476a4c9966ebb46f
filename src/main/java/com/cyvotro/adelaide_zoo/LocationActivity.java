/*
 * Asks for fine location access when the next button is pressed, records the outcome as
 * "locationPermissionGranted" through OfflineHelpers, then moves on. Below Android M the flag is
 * saved as true straight away. From M on, an explanation dialog appears first if access is not yet
 * granted, and the system request is made when that dialog is dismissed. Whether access is granted
 * or denied, openNextActivity runs and picks the next screen from the saved offlineMode flag.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;

public class LocationActivity extends Activity {

	private static final String TAG = "LocationActivity";
	/**
	 * Request code that onRequestPermissionsResult matches to recognise this permission request.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 6;
	ApplicationGlobals appglobals;

	OfflineHelpers offlineHelpers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		this.offlineHelpers = new OfflineHelpers(this);

		appglobals = (ApplicationGlobals) getApplication();
	}

	public void itemSelected(View view) {
		switch (view.getId()) {
			case R.id.imageNext: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkLocationPermission();
				}
				else {
					offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
					openNextActivity();
				}
				break;
			}
		}
	}

	/**
	 * A missing offlineMode preference counts as false, which leads to PrepareActivity. Only a
	 * saved true leads to MenuActivity. Both paths finish this screen.
	 */
	public void openNextActivity() {
		boolean offlineMode = this.offlineHelpers.getBooleanFromSharedPrefs("offlineMode", false);
		if (offlineMode == false) {
			Intent intent;
			intent = new Intent(this, PrepareActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			Intent intent;
			intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * Returns true when access was already granted and navigation has started. Returns false when
	 * the dialog is shown and the request is still pending.
	 */
	public boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(getString(R.string.location_access_title));
			alertBuilder.setMessage(getString(R.string.location_access_body));
			alertBuilder.setPositiveButton(android.R.string.ok, null);
			// The dismiss listener runs for the OK button and for any other dismissal, so the
			// system request is always made once the dialog closes.
			alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ActivityCompat.requestPermissions(LocationActivity.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							PERMISSION_REQUEST_LOCATION);
				}
			});
			alertBuilder.show();
			return false;
		}
		else {
			offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
			openNextActivity();
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Checks the permission again before recording true and moving on.
					if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
						openNextActivity();
					}
				}
				else {
					// A denial is stored as false, and the user still moves to the next screen
					// once the denial dialog is dismissed.
					offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", false);
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
					alertBuilder.setTitle(getString(R.string.location_access_denied_title));
					alertBuilder.setMessage(getString(R.string.location_access_denied_body));
					alertBuilder.setPositiveButton(android.R.string.ok, null);
					alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							openNextActivity();
						}
					});
					alertBuilder.show();
				}
				return;
			}
		}
	}
}
