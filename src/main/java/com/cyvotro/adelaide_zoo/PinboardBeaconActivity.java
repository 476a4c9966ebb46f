/*
 * Lists pinboard items handed over in the launching intent and opens a detail screen for the
 * tapped one. It works like the topic pinboard but uses its own layout, sets no banner heading or
 * header image, and sets the adapter flag to true. onCreate sets the language, layout and drawer,
 * and sends the user to the splash screen if the shared beacon list is not loaded. Otherwise it
 * reads the items and topic ID from the extras. Taps route each item by its folder and event
 * flags, and the banner text and the back key both leave with a slide-out animation.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.helpers.PinboardListAdapter;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;

public class PinboardBeaconActivity extends NavDrawerBaseActivity implements
		LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener {

	private static final String TAG = "PinboardActivity";

	protected ApplicationGlobals appglobals;
	protected Context context;

	/**
	 * Replaced by the "itemsList" extra. Click positions index into it, so it must match the
	 * adapter's list.
	 */
	private ArrayList<ElockerItem> itemsList = new ArrayList<ElockerItem>();

	/**
	 * Topic ID from the intent, defaulting to 0. Unlike the topic pinboard, it is not copied into
	 * the inherited selectedTopicID.
	 */
	private int mySelectedTopic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the language
		new LanguageHandler().setAppLanguage(this);

		// Get application globals
		appglobals = (ApplicationGlobals) getApplicationContext();

		// Set content view
		setContentView(R.layout.activity_pinboard_beacon);

		// Create navigation drawer
		super.onCreateDrawer();

		context = this;

		// Without loaded beacon data the app restarts from the splash screen. The return stops
		// onCreate before it reads extras.
		if (appglobals.siteBeaconList == null) {
			Intent i = new Intent(this, VideoSplashActivity.class);
			startActivity(i);
			finish();
			return;
		}

		Bundle b = getIntent().getExtras();

		// Get the itemsList from the intent extras
		itemsList = (ArrayList<ElockerItem>) b.getSerializable("itemsList");
		mySelectedTopic = getIntent().getIntExtra("selectedTopicId", 0);


		// Create a new Adapter
		PinboardListAdapter pinboardAdapter = new PinboardListAdapter(this,
				itemsList,true);

		ListView lv = (ListView) findViewById(R.id.listPinboard);
		lv.setAdapter(pinboardAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ElockerItem selectedItem = itemsList.get(position);

				// A parent topic of 0 counts as unset. The item is updated in place, so later taps
				// see the filled-in topic.
				if (selectedItem.getParentTopicId() == 0){
					selectedItem.setParentTopicId(mySelectedTopic);
				}
				
				// Event items always open EventFolderViewActivity. Other folders open the folder
				// view, and other items open the item view.
				if (selectedItem.isFolder()) {

					Intent i;
					
					if (selectedItem.isEventItem()){
						i = new Intent(context, EventFolderViewActivity.class);
					} else {
						i = new Intent(context,
								PinboardFolderViewActivity.class);
					}
						
					Bundle b = new Bundle();
					b.putSerializable("selectedItem", selectedItem);
					i.putExtras(b);

					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.stay_still);
				} else {

					Intent i;

					if (selectedItem.isEventItem()) {

						i = new Intent(context, EventFolderViewActivity.class);

					} else {

						i = new Intent(context, PinboardItemViewActivity.class);
					}

					Bundle b = new Bundle();
					b.putSerializable("selectedItem", selectedItem);
					i.putExtras(b);

					// Start the activity to view the chosen content
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.stay_still);
				}

			}
		});
	}

	/**
	 * Click handler for the banner text, which behaves like the back key. Other views are ignored.
	 */
	public void itemSelected(View v) {
		switch (v.getId()) {
		
		case R.id.layoutBannerText:
			this.onBackPressed();
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Return to the calling activity

		this.finish();
		// Slides this screen out to the right while the screen beneath stays still.
		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);

		super.onBackPressed();
	}
}
