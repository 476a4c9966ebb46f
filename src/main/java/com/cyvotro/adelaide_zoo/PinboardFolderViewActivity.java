/*
 * Shows one pinboard folder item received through the launching intent. It hides every optional
 * section, then shows and fills each one only when the item's template data has content for it. It
 * loads the header and strip thumbnails with Picasso, using local copies in offline mode, and
 * embeds fragments for challenges, call to action and audio. Each strip thumbnail carries its item
 * in its view tag, so onClick can open the item view for that exact item. itemSelected and
 * challengeItemSelected switch on the clicked view's id and read selectedPinboardItem, which
 * onCreate sets.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.PinboardItemStrip;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;
import com.squareup.picasso.Picasso;

public class PinboardFolderViewActivity extends NavDrawerBaseActivity implements LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener, android.view.View.OnClickListener{

	private ApplicationGlobals appglobals;
	/**
	 * selectedPinboardItem is the folder shown here, read from the "selectedItem" extra in
	 * onCreate; selectedPinboardStripItem is the strip child most recently tapped, set in onClick.
	 */
	private ElockerItem selectedPinboardItem, selectedPinboardStripItem;
	/**
	 * Read from the intent with a default of false and used only to forward to
	 * CallToActionFragment.
	 */
	private boolean isDinoItem;
	
	@SuppressWarnings("unused")
	private final String TAG = "PinboardFolderActivity";

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LanguageHandler languageHandeler = new LanguageHandler();
		languageHandeler.setAppLanguage(this);
		
		//If the application data hasn't been loaded, send the user back to the splash screen
		appglobals = ((ApplicationGlobals)getApplication());
		// A null beacon list is the test for application data not yet loaded. The early return
		// stops the rest of onCreate from running without a layout, and finish drops this activity
		// so back does not return to it.
		if(appglobals.siteBeaconList == null){
			Intent startAppIntent = new Intent(PinboardFolderViewActivity.this, VideoSplashActivity.class);
			startActivity(startAppIntent);
			finish();
			return;
		}

		setContentView(R.layout.pinboard_folder_view);
		// Called after setContentView, so the views from pinboard_folder_view are already inflated
		// when the drawer is set up.
		super.onCreateDrawer();

		// The intent must carry extras holding a serializable ElockerItem under "selectedItem".
		// Without it getExtras() or the item is null, and the first use of the item below throws.
		selectedPinboardItem = (ElockerItem) this.getIntent().getExtras().getSerializable("selectedItem");
		isDinoItem = this.getIntent().getExtras().getBoolean("isDinoItem", false);

		// Every optional section starts GONE and is made VISIBLE further down only when its
		// content is non-empty, so a section with no data takes no space.
		RelativeLayout layoutCommonName = (RelativeLayout)findViewById(R.id.layoutCommonName);
		layoutCommonName.setVisibility(RelativeLayout.GONE);
		RelativeLayout layoutScientificName = (RelativeLayout)findViewById(R.id.layoutScientificName);
		layoutScientificName.setVisibility(RelativeLayout.GONE);
		LinearLayout layoutFactFile = (LinearLayout)findViewById(R.id.layoutFactFile);
		layoutFactFile.setVisibility(LinearLayout.GONE);
		LinearLayout layoutCredit = (LinearLayout)findViewById(R.id.layoutCredit);
		layoutCredit.setVisibility(LinearLayout.GONE);
		RelativeLayout layoutGenus = (RelativeLayout)findViewById(R.id.layoutGenus);
		layoutGenus.setVisibility(RelativeLayout.GONE);
		RelativeLayout layoutSpecies = (RelativeLayout)findViewById(R.id.layoutSpecies);
		layoutSpecies.setVisibility(RelativeLayout.GONE);
		LinearLayout layoutInTheWild = (LinearLayout)findViewById(R.id.layoutInTheWild);
		layoutInTheWild.setVisibility(LinearLayout.GONE);
		LinearLayout layoutConservationMessage = (LinearLayout)findViewById(R.id.layoutConservationMessage);
		layoutConservationMessage.setVisibility(LinearLayout.GONE);
		LinearLayout layoutInquiryQuestion = (LinearLayout)findViewById(R.id.layoutInquiryQuestion);
		layoutInquiryQuestion.setVisibility(LinearLayout.GONE);

		// The four strip blocks stay hidden until the strip loop assigns a strip to them.
		LinearLayout layoutStrip1 = (LinearLayout)findViewById(R.id.layoutOne);
		layoutStrip1.setVisibility(LinearLayout.GONE);
		LinearLayout layoutStrip2 = (LinearLayout)findViewById(R.id.layoutTwo);
		layoutStrip2.setVisibility(LinearLayout.GONE);
		LinearLayout layoutStrip3 = (LinearLayout)findViewById(R.id.layoutThree);
		layoutStrip3.setVisibility(LinearLayout.GONE);
		LinearLayout layoutStrip4 = (LinearLayout)findViewById(R.id.layoutFour);
		layoutStrip4.setVisibility(LinearLayout.GONE);

		// Inner containers that receive the thumbnail ImageViews built in the strip loop.
		LinearLayout layoutStrip1Items = (LinearLayout)findViewById(R.id.layoutOneItems);
		LinearLayout layoutStrip2Items = (LinearLayout)findViewById(R.id.layoutTwoItems);
		LinearLayout layoutStrip3Items = (LinearLayout)findViewById(R.id.layoutThreeItems);
		LinearLayout layoutStrip4Items = (LinearLayout)findViewById(R.id.layoutFourItems);

		TextView textViewCommonName = (TextView)findViewById(R.id.txtCommonName);
		TextView textViewScientificName = (TextView)findViewById(R.id.txtScientificName);
		TextView textViewTitle = (TextView)findViewById(R.id.txtTitle);
		TextView textViewGenus = (TextView)findViewById(R.id.txtGenus);
		TextView textViewSpecies = (TextView)findViewById(R.id.txtSpecies);

		WebView webViewCaption = (WebView)findViewById(R.id.webViewCaption);
		WebView webViewFactFile = (WebView)findViewById(R.id.webViewFactFile);
		WebView webViewCredit = (WebView)findViewById(R.id.webViewCredit);

		webViewCaption.setVisibility(WebView.GONE);
		
		WebView webViewInTheWild = (WebView)findViewById(R.id.webViewInTheWild);
		WebView webViewConservationMessage = (WebView)findViewById(R.id.webViewConservationMessage);
		WebView webViewInquiryQuestion = (WebView)findViewById(R.id.webViewInquiryQuestion);

		ImageView imageViewHeader = (ImageView) findViewById(R.id.imgHeaderThumb);
		imageViewHeader.setVisibility(ImageView.GONE);
		ImageView imageViewConservationIcon = (ImageView) findViewById(R.id.imageConservationStatusIcon);
		imageViewConservationIcon.setVisibility(ImageView.GONE);
		ImageView imageViewAboSig = (ImageView) findViewById(R.id.imageAboriginalSignificance);
		imageViewAboSig.setVisibility(ImageView.GONE);

		// The header image appears only when a preview URL exists; offline mode loads the stored
		// local copy instead of the remote URL.
		if(!selectedPinboardItem.getPreviewUrl().isEmpty()){
			if(appglobals.offlineMode){
				Picasso.with(this).load(selectedPinboardItem.getLocalPreviewLocation(this)).into(imageViewHeader);
			}else{
				Picasso.with(this).load(selectedPinboardItem.getPreviewUrl()).into(imageViewHeader);
			}
			imageViewHeader.setVisibility(ImageView.VISIBLE);
		}

		// The item name is the default title; a non-empty template title replaces it below.
		textViewTitle.setText(selectedPinboardItem.getName());

		// With no template data, only the header image, the title and the strips can appear; every
		// template section, icon and challenge stays hidden.
		if(selectedPinboardItem.templateData != null){
			if(!selectedPinboardItem.templateData.getTitle().isEmpty()){
				textViewTitle.setText(selectedPinboardItem.templateData.getTitle());
			}
			
			if(!selectedPinboardItem.templateData.getCommonName().isEmpty()){
				textViewCommonName.setText(selectedPinboardItem.templateData.getCommonName());
				layoutCommonName.setVisibility(RelativeLayout.VISIBLE);
			}
			if(!selectedPinboardItem.templateData.getScientificName().isEmpty()){
				textViewScientificName.setText(selectedPinboardItem.templateData.getScientificName());
				layoutScientificName.setVisibility(RelativeLayout.VISIBLE);
			}
			if(!selectedPinboardItem.templateData.getGenus().isEmpty()){
				textViewGenus.setText(selectedPinboardItem.templateData.getGenus());
				layoutGenus.setVisibility(RelativeLayout.VISIBLE);
			}
			if(!selectedPinboardItem.templateData.getSpecies().isEmpty()){
				textViewSpecies.setText(selectedPinboardItem.templateData.getSpecies());
				layoutSpecies.setVisibility(RelativeLayout.VISIBLE);
			}
			if(!selectedPinboardItem.templateData.getDetails().isEmpty()){
				webViewCaption.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.templateData.getDetails() + "</body></HTML>", "text/html", "utf-8", null);
				// A transparent background lets the page background show through the web view.
				webViewCaption.setBackgroundColor(Color.TRANSPARENT);
				webViewCaption.setVisibility(WebView.VISIBLE);
			}
			if(!selectedPinboardItem.templateData.getFactFile().isEmpty()){
				webViewFactFile.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.templateData.getFactFile() + "</body></HTML>", "text/html", "utf-8", null);
				webViewFactFile.setBackgroundColor(Color.TRANSPARENT);
				layoutFactFile.setVisibility(LinearLayout.VISIBLE);
			}
			if(!selectedPinboardItem.templateData.getCredit().isEmpty()){
				webViewCredit.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.templateData.getCredit() + "</body></HTML>", "text/html", "utf-8", null);
				webViewCredit.setBackgroundColor(Color.TRANSPARENT);
				layoutCredit.setVisibility(LinearLayout.VISIBLE);
			}

			if(!selectedPinboardItem.templateData.getInTheWild().isEmpty()){
				webViewInTheWild.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.templateData.getInTheWild() + "</body></HTML>", "text/html", "utf-8", null);
				webViewInTheWild.setBackgroundColor(Color.TRANSPARENT);
				layoutInTheWild.setVisibility(LinearLayout.VISIBLE);
			}

			if(!selectedPinboardItem.templateData.getConservationMessage().isEmpty()){
				webViewConservationMessage.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.templateData.getConservationMessage() + "</body></HTML>", "text/html", "utf-8", null);
				webViewConservationMessage.setBackgroundColor(Color.TRANSPARENT);
				layoutConservationMessage.setVisibility(LinearLayout.VISIBLE);
			}

			if(!selectedPinboardItem.templateData.getInquiryQuestion().isEmpty()){
				webViewInquiryQuestion.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.templateData.getInquiryQuestion() + "</body></HTML>", "text/html", "utf-8", null);
				webViewInquiryQuestion.setBackgroundColor(Color.TRANSPARENT);
				layoutInquiryQuestion.setVisibility(LinearLayout.VISIBLE);
			}

			if(selectedPinboardItem.templateData.isAboriginalSignificance()){
				imageViewAboSig.setVisibility(ImageView.VISIBLE);
			}

			// The status id is 1-based, with 0 meaning no status, hence the minus one when
			// indexing. For example, id 3 selects conservationStatusIconID[2]. Ids must lie
			// between 1 and the array length.
			if(selectedPinboardItem.templateData.getConservationStatusValueId() != 0){
				imageViewConservationIcon.setVisibility(ImageView.VISIBLE);
				imageViewConservationIcon.setImageResource(appglobals.conservationStatusIconID[(selectedPinboardItem.templateData.getConservationStatusValueId()-1)]);
			}


			// Each challenge follows the same steps. Its text goes into the fragment's arguments
			// under its own key, the fragment replaces whatever is in its dedicated container, and
			// that container is made visible. Each challenge has its own container, so several can
			// show at once.
			if(!selectedPinboardItem.templateData.getPhotoChallengeText().isEmpty()){
				PhotoChallengeFragment photoChallengeFragment = new PhotoChallengeFragment();

				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putString("photoChallengeText", selectedPinboardItem.templateData.getPhotoChallengeText());
				photoChallengeFragment.setArguments(fragmentBundle);

				FragmentManager fragmentManager = getSupportFragmentManager();				
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.photo_challenge_fragment_container, photoChallengeFragment);
				fragmentTransaction.commit();
				findViewById(R.id.photo_challenge_fragment_container).setVisibility(View.VISIBLE);
			}

			if(!selectedPinboardItem.templateData.getVideoChallengeText().isEmpty()){
				VideoChallengeFragment videoChallengeFragment = new VideoChallengeFragment();

				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putString("videoChallengeText", selectedPinboardItem.templateData.getVideoChallengeText());
				videoChallengeFragment.setArguments(fragmentBundle);

				FragmentManager fragmentManager = getSupportFragmentManager();				
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.video_challenge_fragment_container, videoChallengeFragment);
				fragmentTransaction.commit();
				findViewById(R.id.video_challenge_fragment_container).setVisibility(View.VISIBLE);
			}

			if(!selectedPinboardItem.templateData.getAudioChallengeText().isEmpty()){
				AudioChallengeFragment audioChallengeFragment = new AudioChallengeFragment();

				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putString("audioChallengeText", selectedPinboardItem.templateData.getAudioChallengeText());
				audioChallengeFragment.setArguments(fragmentBundle);

				FragmentManager fragmentManager = getSupportFragmentManager();				
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.audio_challenge_fragment_container, audioChallengeFragment);
				fragmentTransaction.commit();
				findViewById(R.id.audio_challenge_fragment_container).setVisibility(View.VISIBLE);
			}

			if(!selectedPinboardItem.templateData.getTextChallengeText().isEmpty()){
				TextChallengeFragment textChallengeFragment = new TextChallengeFragment();

				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putString("textChallengeText", selectedPinboardItem.templateData.getTextChallengeText());
				textChallengeFragment.setArguments(fragmentBundle);

				FragmentManager fragmentManager = getSupportFragmentManager();				
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.text_challenge_fragment_container, textChallengeFragment);
				fragmentTransaction.commit();
				findViewById(R.id.text_challenge_fragment_container).setVisibility(View.VISIBLE);
			}

			// Shown only for positive values; the fragment also receives isDinoItem.
			if(selectedPinboardItem.templateData.getCallToAction() > 0){
				CallToActionFragment callToActionFragment = new CallToActionFragment();

				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putInt("callToActionValueId", selectedPinboardItem.templateData.getCallToAction());
				fragmentBundle.putBoolean("isDinoItem", isDinoItem);
				callToActionFragment.setArguments(fragmentBundle);

				FragmentManager fragmentManager = getSupportFragmentManager();				
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.call_to_action_fragment_container, callToActionFragment);
				fragmentTransaction.commit();
				findViewById(R.id.call_to_action_fragment_container).setVisibility(View.VISIBLE);
			}
		}

		// stripCount assigns visible strips to the four fixed slots in list order. Strips with no
		// children are skipped without using a slot. An "Audio" strip uses a slot number but
		// leaves that slot hidden. For example, with strips [Photos, Audio, Videos], Photos fills
		// slot 1, Audio advances the count to 3, and Videos fills slot 3 while slot 2 stays
		// hidden.
		if(!selectedPinboardItem.getStripItemsList().isEmpty()){
			int stripCount=1;
			for(PinboardItemStrip strip : selectedPinboardItem.getStripItemsList()){
				if(!strip.getChildItems().isEmpty()){

					// Exact, case-sensitive match on the strip name; only the first child of the
					// audio strip is played, and the rest are ignored.
					if(strip.getName().contentEquals("Audio")){
						ElockerItem audioItem = (ElockerItem) strip.getChildItems().get(0);

						AudioPlayerFragment audioPlayerFragment = new AudioPlayerFragment();

						Bundle fragmentBundle = new Bundle();
						if(appglobals.offlineMode){
							// Offline mode passes the local file location as a string; otherwise
							// the remote file URL goes to the player.
							fragmentBundle.putString("audioUrl", audioItem.getLocalFileViewLocation(this).toString());
						}else{
							fragmentBundle.putString("audioUrl", audioItem.getFileViewUrl());
						}
						audioPlayerFragment.setArguments(fragmentBundle);

						FragmentManager fragmentManager = getSupportFragmentManager();				
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.audio_fragment_container, audioPlayerFragment);
						fragmentTransaction.commit();
						findViewById(R.id.audio_fragment_container).setVisibility(View.VISIBLE);

						stripCount++;
						continue;
					}

					LinearLayout stripLayout;

					// Post-increment switches on the current count and then advances it. A fifth
					// or later strip gets a null layout and is not shown.
					switch (stripCount++){
					case 1:
						stripLayout=layoutStrip1Items;
						TextView headingOne = (TextView)findViewById(R.id.textOneHeading);
						headingOne.setText(strip.getName());

						layoutStrip1.setVisibility(LinearLayout.VISIBLE);

						break;
					case 2:
						stripLayout=layoutStrip2Items;
						TextView headingTwo = (TextView)findViewById(R.id.textTwoHeading);
						headingTwo.setText(strip.getName());

						layoutStrip2.setVisibility(LinearLayout.VISIBLE);
						break;
					case 3:
						stripLayout=layoutStrip3Items; 
						TextView headingThree = (TextView)findViewById(R.id.textThreeHeading);
						headingThree.setText(strip.getName());

						layoutStrip3.setVisibility(LinearLayout.VISIBLE);
						
						break;
					case 4: 
						stripLayout=layoutStrip4Items;
						TextView headingFour = (TextView)findViewById(R.id.textFourHeading);
						headingFour.setText(strip.getName());
						
						layoutStrip4.setVisibility(LinearLayout.VISIBLE);
						break;
					default: stripLayout=null;	
					}


					// Without braces, the if governs the whole for loop that follows, so a null
					// stripLayout adds no thumbnails.
					if(stripLayout != null)
						for(ElockerItem item : strip.getChildItems()){
							//Fixed thumbnail size for strip items
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(400, 400);
							// Sizes and margins here are raw pixels, not density-independent
							// units.
							layoutParams.setMargins(20, 0, 20, 20);

							ImageView image = new ImageView(this);
							// The icon background shows behind the thumbnail and remains the only
							// visual when the item has no preview URL.
							image.setBackgroundResource(R.drawable.icon_image);
							// The tag is how onClick recovers which item was tapped; the listener
							// itself is shared by all thumbnails.
							image.setTag(item);
							
							if(!item.getPreviewUrl().isEmpty()){
								// In offline mode load the locally stored version of the imagery
								if(appglobals.offlineMode){
									Picasso.with(this).load(item.getLocalPreviewLocation(this)).fit().centerCrop().into(image);
								}else{
									// fit() waits until the view is measured and scales the image
									// to its 400x400 size; centerCrop fills that square, trimming
									// the overflow.
									Picasso.with(this).load(item.getPreviewUrl()).fit().centerCrop().into(image);
								}
							}

						image.setOnClickListener(this);
						image.setLayoutParams(layoutParams);

						stripLayout.addView(image);
					}

				}
			}
		}
	}

	/**
	 * In the code shown, strip thumbnails are the only views given this listener, so the tag is
	 * always an ElockerItem. The item is passed under the same "selectedItem" key this activity
	 * reads, and the detail screen slides in from the right while this one stays still.
	 */
	@Override
	public void onClick(View view) {
		selectedPinboardStripItem = (ElockerItem)view.getTag();

		Intent intent = new Intent(PinboardFolderViewActivity.this, PinboardItemViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("selectedItem", selectedPinboardStripItem);

		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
	}

	/**
	 * The back button closes this screen with the reverse slide. The conservation icon opens its
	 * fragment in the holder frame, with push animations for both entering and popping.
	 * addToBackStack makes the back key remove that fragment before leaving the activity. The icon
	 * is only visible, and so only clickable, when template data exists and the status id is
	 * non-zero, so the templateData read is reached only then.
	 */
	public void itemSelected(View view) {
		switch(view.getId()){
		case R.id.imageBackButton:
			finish();
			overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
			break;
		case R.id.imageConservationStatusIcon:
			ConservationStatusFragment conservationStatusFragment = new ConservationStatusFragment();

			Bundle fragmentBundle = new Bundle();
			fragmentBundle.putInt("conservationStatusValueId", selectedPinboardItem.templateData.getConservationStatusValueId());
			conservationStatusFragment.setArguments(fragmentBundle);

			FragmentManager fragmentManager = getSupportFragmentManager();				
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_down_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_up_out);
			fragmentTransaction.replace(R.id.frameLayoutConservationStatusFragmentHolder, conservationStatusFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			findViewById(R.id.frameLayoutConservationStatusFragmentHolder).setVisibility(FrameLayout.VISIBLE);
			

			break;
		}
		
	}


	/**
	 * checkWriteExternalAccess updates writeAccessible, and no capture opens unless it ends up
	 * true. Photo, video, audio and text icons map to capture codes 1 to 4, each passed with the
	 * folder item's name.
	 */
	public void challengeItemSelected(View view) {

		checkWriteExternalAccess();
		if(writeAccessible){
			switch(view.getId()){
			case R.id.imagePhotoChallengeIcon:
				openCaptureFragmentForChallenge(1, selectedPinboardItem.getName());
				break;
			case R.id.imageVideoChallengeIcon:
				openCaptureFragmentForChallenge(2, selectedPinboardItem.getName());
				break;
			case R.id.imageAudioChallengeIcon:
				openCaptureFragmentForChallenge(3, selectedPinboardItem.getName());
				break;
			case R.id.imageTextChallengeIcon:
				openCaptureFragmentForChallenge(4, selectedPinboardItem.getName());
				break;
			}
		}
		
	}


	/**
	 * Returns the folder item set in onCreate; it stays null if onCreate redirected to the splash
	 * screen before reading the extras.
	 */
	public ElockerItem getSelectedPinboardItem() {
		return selectedPinboardItem;
	}

}
