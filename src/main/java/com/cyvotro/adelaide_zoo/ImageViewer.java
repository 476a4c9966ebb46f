/*
 * Shows one zoomable image whose path comes from the "imagePath" extra. It loads from a local file
 * in offline mode or from the path as a URL otherwise, with the .jpg type icon as the placeholder.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.TouchImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageViewer extends Activity {

	ApplicationGlobals appglobals;
	TouchImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		appglobals = (ApplicationGlobals)getApplication();

		String imagePath = null;
		imageView = (TouchImageView) findViewById(R.id.imageView);

		if (getIntent().getExtras() != null) {
			imagePath = getIntent().getExtras().getString("imagePath");
			if (imagePath != null) {
				if (appglobals.offlineMode) {
					Picasso.with(this)
							.load(new File(imagePath))
							.placeholder(appglobals.getIconTypeResourceID(".jpg"))
							.into(imageView);
				}
				else {
					Picasso.with(this)
							.load(imagePath)
							.placeholder(appglobals.getIconTypeResourceID(".jpg"))
							.into(imageView);
				}
			}
		}

		// With no extras or no "imagePath", onCreate throws here instead of showing an empty
		// viewer.
		if (imagePath == null) {
			throw new IllegalArgumentException("Must set imagePath extra parameter in intent.");
		}
	}

	public void itemSelected(View view) {
		switch (view.getId()) {
			case R.id.imageBackButton: {
				onBackPressed();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
		super.onBackPressed();
	}
}
