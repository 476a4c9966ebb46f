/*
 * Shows the user's saved captures as a list, filtered either to favourites or to photo, video,
 * text and audio media, and opens the saved content when a row is tapped. onCreate selects the
 * favourites filter, and each filter change rebuilds the list from the capture folders through
 * updateFileList. Tapping a media row hands that capture to an edit method. Tapping a favourite
 * calls loadPinboard, which either searches the local offline item files or runs LoadPinboardTask,
 * whose callback loadPinboardTaskComplete matches items by object reference id.
 * collectionOpenNextActivity then opens a list screen for several items or a single-item screen
 * for one, and finishes this activity in every branch.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.helpers.MyCollectionListAdapter;
import com.cyvotro.adelaide_zoo.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureObject;
import com.cyvotro.adelaide_zoo.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements LoadPinboardInterface so the background pinboard task can report its result back
 * through loadPinboardTaskComplete on this activity.
 */
public class CollectionActivity extends NavDrawerBaseActivity implements LoadPinboardTask.LoadPinboardInterface {

    private static final String TAG = CollectionActivity.class.getSimpleName();

    ApplicationGlobals appglobals;
    ArrayList<CaptureObject> filesList;

	ListView listCollection;
    /**
     * Holds FILTER_FAVOURITES or FILTER_MEDIA. filterFavourites and filterMedia set it before
     * calling updateFileList, whose switch handles only these two values.
     */
    private int selectedFilter;

    RelativeLayout layoutFilterFavourite;
    RelativeLayout layoutFilterMedia;

    OfflineHelpers offlineHelpers;
    /**
     * Items handed to the next screen by collectionOpenNextActivity. loadPinboard fills it in
     * offline mode and loadPinboardTaskComplete fills it in online mode.
     */
    private ArrayList<ElockerItem> returnedElockerItemsList = new ArrayList<>();

    /**
     * Non-null while a background fetch is running. loadPinboard returns early in that case so
     * that a second tap cannot start a second task, and the callback clears it.
     */
    private LoadPinboardTask mPinboardTask = null;
    View mProgressView;

    private static final int FILTER_FAVOURITES = 1;
    private static final int FILTER_MEDIA = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // App Language
        LanguageHandler language = new LanguageHandler();
        language.setAppLanguage(CollectionActivity.this);

		setContentView(R.layout.activity_collection);

        super.onCreateDrawer();

		// Make APP Globals accessible
		appglobals = ((ApplicationGlobals) getApplication());

        // With no beacon list loaded in the globals, the activity hands over to the splash screen
        // and returns before any view lookup. The list, filters and helpers are then left unset.
        if (appglobals.siteBeaconList == null){
            redirectToSplash();
            return;
        }

        // Initialise Offline Helpers
        offlineHelpers = new OfflineHelpers(this);

    	listCollection = (ListView) findViewById(R.id.listCollection);

        mProgressView = findViewById(R.id.pinboard_progress);

        layoutFilterFavourite = (RelativeLayout) findViewById(R.id.layoutFilterFavourite);
        layoutFilterMedia = (RelativeLayout) findViewById(R.id.layoutFilterMedia);

        // Must run after both filter layouts are found, because it recolours them. The view
        // argument is ignored, so the screen opens on favourites with the list already built.
        filterFavourites(layoutFilterFavourite);

	}

	/**
	 * Only the banner text has an action: it closes the screen with a slide-out-right animation. A
	 * tap on the collection image does nothing.
	 */
	public void itemSelected(View v) {
		switch(v.getId()) {
		   case R.id.imageCollection: {
			   
			   break;
		   }
		   case R.id.layoutBannerText: {
               finish();
               overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
		   		break;
		   }
		}
	}

    /**
     * Highlights the media tab, darkens the favourites tab and rebuilds the list. The view
     * parameter is unused, which lets the method serve as a layout click handler.
     */
    public void filterMedia(View v) {
        layoutFilterFavourite.setBackgroundResource(R.color.black_333333);
        layoutFilterMedia.setBackgroundResource(R.color.collection_filter_background);

        selectedFilter = FILTER_MEDIA;
        updateFileList();
    }

    public void filterFavourites(View v) {
        layoutFilterMedia.setBackgroundResource(R.color.black_333333);
        layoutFilterFavourite.setBackgroundResource(R.color.collection_filter_background);

        selectedFilter = FILTER_FAVOURITES;
        updateFileList();
    }

    /**
     * Builds a fresh list on every call. Favourites reads the Favourites folder and then its
     * Events subfolder. Media appends the Photo, Video, Text and Audio folders in that order. The
     * combined list is then sorted by CaptureObject's own ordering. An empty result hides the list
     * view instead of setting an adapter.
     */
    public void updateFileList(){

        switch (selectedFilter){
            case FILTER_FAVOURITES: {
                filesList = new ArrayList<CaptureObject>();
                CaptureObject.getFilesList(CollectionActivity.this, "/Capture/Favourites/", filesList);
                // Get Sub Folder Event
                CaptureObject.getFilesList(CollectionActivity.this, "/Capture/Favourites/Events", filesList);
                break;
            }
            case FILTER_MEDIA: {
                filesList = new ArrayList<CaptureObject>();
                CaptureObject.getFilesList(CollectionActivity.this, "/Capture/Photo/", filesList);
                CaptureObject.getFilesList(CollectionActivity.this, "/Capture/Video/", filesList);
                CaptureObject.getFilesList(CollectionActivity.this, "/Capture/Text/", filesList);
                CaptureObject.getFilesList(CollectionActivity.this, "/Capture/Audio/", filesList);
                break;
            }
        }

        if (filesList.isEmpty()){
            listCollection.setVisibility(View.GONE);
        } else {
            listCollection.setVisibility(View.VISIBLE);

            Collections.sort(filesList);
            // Set Adapter
            MyCollectionListAdapter adapter = new MyCollectionListAdapter(CollectionActivity.this,filesList);
            listCollection.setAdapter(adapter);

            // The click listener is installed again on each rebuild, together with the new
            // adapter.
            listCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // The row's kind is read from the tag on its imageShare view. All five holders are
                // cleared first, so only the one matching the tapped row is non-null when the edit
                // or pinboard method reads it. A tag of none of the five classes leaves the tap
                // with no effect.
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                        long id) {
                    // We Check which item was selected.

                    capturePhotoObjectHolder = null;
                    captureVideoObjectHolder = null;
                    captureTextObjectHolder = null;
                    captureAudioObjectHolder = null;
                    captureFavouriteObject = null;

                    if (view.findViewById(R.id.imageShare).getTag() instanceof CapturePhotoObject) {
                        capturePhotoObjectHolder = (CapturePhotoObject) view.findViewById(R.id.imageShare).getTag();
                        editCapturedPhoto("");
                    } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureVideoObject) {
                        captureVideoObjectHolder = (CaptureVideoObject) view.findViewById(R.id.imageShare).getTag();
                        editCapturedVideo("");
                    } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureTextObject) {
                        captureTextObjectHolder = (CaptureTextObject) view.findViewById(R.id.imageShare).getTag();
                        editTextItem("");
                    } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureAudioObject) {
                        captureAudioObjectHolder = (CaptureAudioObject) view.findViewById(R.id.imageShare).getTag();
                        editAudioItem("");
                    } else if (view.findViewById(R.id.imageShare).getTag() instanceof CaptureFavouriteObject) {
                        captureFavouriteObject = (CaptureFavouriteObject) view.findViewById(R.id.imageShare).getTag();

                        // A location favourite passes its parent location id. A beacon favourite
                        // passes its beacon. A geo-location favourite passes its geo id in the
                        // locationId slot. Any other favourite passes its parent topic id. Each
                        // mode name starts with "collection", which selects the matching branch in
                        // loadPinboard and in the callback.
                        if (captureFavouriteObject.isLocationId() ){
                            // Location
                            loadPinboard("collection_location", 0 , captureFavouriteObject.getParentLocationId(), null);
                        } else {
                            // Topic / Beacon
                            if (captureFavouriteObject.getMyBeacon() != null) {
                                loadPinboard("collection_beacon", 0, 0, captureFavouriteObject.getMyBeacon());
                            } else if (captureFavouriteObject.hasParentGeoLocationId()){
                                loadPinboard("collection_geo_location", 0 , captureFavouriteObject.getParentGeoLocationId(), null);
                            } else {
                                loadPinboard("collection_topic", captureFavouriteObject.getParentTopicId(), 0, null);
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Offline, items are read from local files and the next screen opens at once. Online, a
     * spinner is shown and LoadPinboardTask fetches the data, which arrives in
     * loadPinboardTaskComplete. topicId and locationId are 0 when they do not apply to the mode.
     */
    public void loadPinboard(String selectorMode, int topicId, int locationId, SiteBeacon locationBeacon) {
        if (appglobals.offlineMode) {

            TopicOrBeaconOrGeoLocationArrayObject offlineObj = new TopicOrBeaconOrGeoLocationArrayObject();

            Boolean foundLink = false;

            // contentEquals matches only the exact "beacon" mode. "collection_beacon" falls
            // through to the contains("collection") branch below, which reads the same beacon file
            // but keeps only the favourite's item.
            if (selectorMode.contentEquals("beacon")) {
                returnedElockerItemsList = offlineObj.loadBeaconElockerItemArray(this, locationBeacon.getBeaconId());
                selectedTopicName = locationBeacon.getName(this, appglobals);
                selectedTopicID = 0;
                if (returnedElockerItemsList != null) {
                    collectionOpenNextActivity(selectorMode);
                }
            } else if (selectorMode.contains("collection")) {
                // We need to look through the Local File and see if the Item still exists
                ArrayList<ElockerItem> offlineItemsList;

                // Only collection_beacon reads the beacon file and the location modes read the geo
                // location file by locationId. Every other collection mode reads the topic file by
                // topicId.
                if (selectorMode.contentEquals("collection_beacon")){
                    offlineItemsList = offlineObj.loadBeaconElockerItemArray(this, locationBeacon.getBeaconId());
                } else if (selectorMode.contains("location")) {
                    offlineItemsList = offlineObj.loadGeoLocationElockerItemArray(this, String.valueOf(locationId));
                } else {
                    offlineItemsList = offlineObj.loadTopicElockerItemArray(this, topicId);
                }

                // Keeps the first offline item whose reference id equals the tapped favourite's
                // and stops there, so this search adds at most one item.
                for (ElockerItem item: offlineItemsList){
                    if (item.getObjectReferenceId() == captureFavouriteObject.getObjectReferenceId()) {
                        // Found Item
                        returnedElockerItemsList.add(item);
                        foundLink = true;
                        break;
                    }
                }

                if (foundLink){
                    // Load Collection
                    collectionOpenNextActivity(selectorMode);
                } else {
                    // When the item is not found, only a toast is shown and the collection screen
                    // stays open.
                    Toast.makeText(getBaseContext(), R.string.item_no_longer_exists, Toast.LENGTH_LONG).show();
                }

            }
        } else {
            // A fetch already in progress swallows this request.
            if (mPinboardTask != null) {
                return;
            }
            // Show a progress spinner, and kick off a background task to
            // perform the Pinboard Task attempt
            appglobals.showProgress(mProgressView, true);
            // Passing this activity as the listener is what routes the result to
            // loadPinboardTaskComplete.
            mPinboardTask = new LoadPinboardTask(selectorMode, topicId, locationId, locationBeacon, this, appglobals, offlineHelpers);
            mPinboardTask.execute();
        }

    }

    /**
     * The task handle is cleared first so that later taps can start a new fetch. Collection modes
     * convert every dictionary to an ElockerItem and keep only the one matching the tapped
     * favourite. "topic" and "beacon" modes keep all items, tag each with the topic id or beacon,
     * and sort them. Any other mode passes an empty list on, which collectionOpenNextActivity
     * reports with a toast.
     */
    @Override
    public void loadPinboardTaskComplete(String resultType, String selectorMode, SiteBeacon locationBeacon, int topicID, NSArray resultArray) {
        // Task Complete.
        mPinboardTask = null;

        // Hide Progress Spinner
        appglobals.showProgress(mProgressView, false);

        // Retrieve Data from NSArray
        ArrayList<ElockerItem> resutItemsList = new ArrayList<ElockerItem>();
        returnedElockerItemsList = new ArrayList<ElockerItem>();

        if (selectorMode.contains("collection")){
            // Counts i from 1 to count and reads index i - 1, covering indices 0 to count - 1. For
            // example, a 3-element array reads indices 0, 1 and 2. An empty array adds nothing.
            for (int i = 1; i <= resultArray.count(); i++) {
                NSDictionary item = (NSDictionary) resultArray.objectAtIndex(i - 1);
                resutItemsList.add(new ElockerItem(item));
            }

            Boolean foundLink = false;

            for (ElockerItem item: resutItemsList){
                if (item.getObjectReferenceId() == captureFavouriteObject.getObjectReferenceId()) {
                    // Found Item
                    returnedElockerItemsList.add(item);
                    foundLink = true;
                    break;
                }
            }

            if (foundLink){
                // Load Collection
                collectionOpenNextActivity(selectorMode);
            } else {
                // A collection item missing from the server's result shows a toast and leaves the
                // activity open.
                Toast.makeText(getBaseContext(), R.string.item_removed_from_server, Toast.LENGTH_LONG).show();
            }
        } else {
            if (selectorMode.contentEquals("topic") || selectorMode.contentEquals("beacon")) {
                for (int i = 1; i <= resultArray.count(); i++) {
                    NSDictionary item = (NSDictionary) resultArray.objectAtIndex(i - 1);
                    ElockerItem selectedItem = new ElockerItem(item);
                    if (selectorMode.contentEquals("topic")){
                        selectedItem.setParentTopicId(selectedTopicID);
                    } else if (selectorMode.contentEquals("beacon")){
                        selectedItem.myBeacon = locationBeacon;
                    }
                    returnedElockerItemsList.add(selectedItem);
                }

                // Sorted by ElockerItem's own ordering before it is passed to the list screen.
                Collections.sort(returnedElockerItemsList);
            }

            collectionOpenNextActivity(selectorMode);
        }

    }

    /**
     * With more than one item, the whole list opens in PinboardBeaconActivity for "beacon" mode or
     * in PinboardActivity otherwise, along with the topic id and name. With exactly one item, it
     * opens in EventFolderViewActivity or PinboardFolderViewActivity. For example, a favourite
     * matched in a collection mode yields a one-item list and so opens the folder or event view
     * directly.
     */
    public void collectionOpenNextActivity(String selectorMode) {
        if ((returnedElockerItemsList != null) && (returnedElockerItemsList.size() >= 1)) {
            if (returnedElockerItemsList.size() > 1) {
                // Show Elocker Folder List
                Intent intent;
                if (selectorMode.contentEquals("beacon")) {
                    intent = new Intent(CollectionActivity.this, PinboardBeaconActivity.class);
                } else {
                    intent = new Intent(CollectionActivity.this, PinboardActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("itemsList", returnedElockerItemsList);
                bundle.putInt("selectedTopicId", selectedTopicID);
                bundle.putString("selectedTopicName", selectedTopicName);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            } else {
                // Show Elocker View
                ElockerItem selectedElockerItem = returnedElockerItemsList.get(0);
                // The single item is tagged with selectedTopicID. Offline "beacon" mode sets that
                // id to 0 beforehand.
                selectedElockerItem.setParentTopicId(selectedTopicID);
                Intent intent = null;
                if (selectedElockerItem.isEventItem()) {
                    intent = new Intent(CollectionActivity.this, EventFolderViewActivity.class);
                } else {
                    intent = new Intent(CollectionActivity.this, PinboardFolderViewActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedItem", selectedElockerItem);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }
        } else {
            // Not Elockers
            if (selectorMode.contentEquals("beacon")) {
                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_beacon, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_topic, Toast.LENGTH_LONG).show();
            }
        }

        // Reached after every branch, so even the no-items toast closes this screen.
        CollectionActivity.this.finish();
    }


    /**
     * Back closes the screen with a push-down animation, unlike the banner's slide-out-right.
     */
    @Override
    public void onBackPressed(){

        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.push_down_out);
    }

    /**
     * Starts the splash video activity and removes this one from the back stack.
     */
    private void redirectToSplash() {
        Intent intent = new Intent(this, VideoSplashActivity.class);
        startActivity(intent);
        finish();
    }
}
