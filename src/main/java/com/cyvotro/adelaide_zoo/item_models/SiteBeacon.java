/*
 * Models one site beacon read from a plist dictionary. It matches the beacon against scanned
 * AltBeacon ids, decides whether a measured distance falls inside its configured zones, and uses a
 * last-seen timestamp to decide retention. After assignMyPrimaryBeacon links it to another
 * SiteBeacon from appGlobals.siteBeaconList, most identity and preview getters and setters forward
 * to that primary, so linked beacons share one preview. Preview URLs come from locally stored
 * eLocker items when offline, or from a background task that posts a plist request to the hub
 * eLocker endpoint and then broadcasts a near-me-now count update. resetMe clears the preview
 * state so that another fetch can start.
 */
package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.NearMeNowFragment;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;

//region This object holds data for Beacon Identifiers UUID, Major, Minor
public class SiteBeacon implements Serializable {
    /**
     * Set in the constructor when auxData names one of two trails; activationTrail then holds the
     * whole auxData text.
     */
    public boolean isActivationBeacon = false;
    /**
     * Retention window in milliseconds that retainBeacon measures against timestamp.
     */
    private static final long BEACON_RETENTION_TIME = 11000;
    public String activationTrail = "";
    private String uuid = "";
    private String majorId = "";
    private String minorId = "";
    /**
     * The lowercased concatenation of uuid, major and minor. It serves as the file name in
     * hasPinnedData and as the key for locally stored items.
     */
    private String beaconId = "";
    /**
     * Zero means no reading, and isBeaconInRange treats it as out of range.
     */
    private Double distance;
    private long timestamp;
    private String name = "";
    private String langConfig = "";
    private String validZones = "";
    private String typeId = "";
    private String storeTargetId = "";
    private String internalId = "";
    /**
     * When the key is absent, objectForKey yields null and String.valueOf turns that into the text
     * "null", which assignMyPrimaryBeacon treats as having no primary.
     */
    private String primaryBeaconId = "";
    /**
     * While this is non-null, the forwarding getters and setters act on this beacon instead,
     * following any chain to its end.
     */
    private SiteBeacon primaryBeaconSiteBeacon;

    private String previewUrl = "";
    private String thumbnailUrl = "";
    /**
     * Becomes true as soon as a GetPreviewUrl task is created. It returns to false only on an
     * error response or in resetMe, and while it is true no new online fetch starts.
     */
    private boolean pinnedDataChecked = false;
    private String localPreviewUrl = "";

    /**
     * Non-null while a fetch is pending. onPostExecute clears it, so at most one task per beacon
     * runs at a time.
     */
    private GetPreviewUrl beaconPreviewUrlTask;

    public String getActivationTrail() {
        return activationTrail;
    }

    public SiteBeacon(NSDictionary plistDictItem, ApplicationGlobals appGlobals) {
        this.distance = (double) 0;
        this.timestamp = 0;
        // Set the properties
        this.uuid = String.valueOf(plistDictItem.objectForKey("uuid"));
        this.majorId = String.valueOf(plistDictItem.objectForKey("majorId"));
        this.minorId = String.valueOf(plistDictItem.objectForKey("minorId"));
        // For example uuid "ABC", major "1" and minor "2" give "abc12".
        this.beaconId = (this.uuid + this.majorId + this.minorId).toLowerCase();
        this.name = String.valueOf(plistDictItem.objectForKey("name"));
        this.validZones = String.valueOf(plistDictItem.objectForKey("validZones"));
        this.typeId = String.valueOf(plistDictItem.objectForKey("typeId"));
        this.storeTargetId = String.valueOf(plistDictItem.objectForKey("storeTargetId"));
        this.internalId = String.valueOf(plistDictItem.objectForKey("internalId"));
        this.primaryBeaconId = String.valueOf(plistDictItem.objectForKey("primaryBeaconId"));
        // Without this key langConfig stays empty, and getName returns the plain name.
        if (plistDictItem.containsKey("langConfig"))
            this.langConfig = String.valueOf(plistDictItem.get("langConfig"));

        String s = String.valueOf(plistDictItem.objectForKey("auxData"));
        // Matching is a substring test, so an auxData of "Career Trail" marks this as an
        // activation beacon and stores that text as the trail.
        this.isActivationBeacon = s.contains("Threatened Species") || s.contains("Career Trail");
        if (this.isActivationBeacon)
            this.activationTrail = s;

    }

    public boolean isBeaconOurs(Beacon beacon) {
        // Uses the raw fields rather than the forwarding getters, so a linked beacon still matches
        // its own hardware ids. The comparison ignores case.
        return (this.uuid.equalsIgnoreCase(String.valueOf(beacon.getId1())) && this.majorId.equalsIgnoreCase(String.valueOf(beacon.getId2())) && this.minorId.equalsIgnoreCase(String.valueOf(beacon.getId3())));
    }

    public boolean isBeaconInRange(ApplicationGlobals appGlb, double distance) {

        // The widest zone listed wins, checked in the order 3 (far), 2 (near), 1 (immediate). For
        // example validZones "1,3" uses the far threshold. Zero distance is always rejected, and
        // zones without any of these digits never count as in range.
        if (this.validZones.contains("3")) {
            return (distance < ApplicationGlobals.BEACON_FAR_DISTANCE && distance != 0);
        } else if (this.validZones.contains("2")) {
            return (distance < ApplicationGlobals.BEACON_NEAR_DISTANCE && distance != 0);
        } else if (this.validZones.contains("1")) {
            return (distance < ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE && distance != 0);
        } else {
            return false;
        }
    }

    // check the beacon objects pinned data folder to return true if it exists
    public boolean hasPinnedData(Context context) {
        OfflineHelpers offlineHelper = new OfflineHelpers(context);
        File dir = offlineHelper.getBeaconObjectStorageDir();
        // getBeaconId gives the primary's id when the beacon is linked, so a linked beacon looks
        // for its primary's folder.
        File file = new File(dir, getBeaconId());
        return (file.exists());
    }

    public boolean retainBeacon() {
        Date now = new Date();
        // With timestamp 1000 the beacon is retained up to now = 12000, since 12000 - 1000 =
        // 11000, and dropped at 12001. After resetMe the timestamp is 0, so the result is false.
        return (((now.getTime() - this.timestamp) <= BEACON_RETENTION_TIME));
    }

    public void resetMe() {
        // These fields are written directly instead of through the forwarding setters, so a linked
        // beacon's primary keeps its own preview.
        this.previewUrl = "";
        this.localPreviewUrl = "";
        this.thumbnailUrl = "";
        this.distance = (double) 0;
        this.timestamp = 0;
        this.pinnedDataChecked = false;
    }

    /**
     * Offline, this reads the locally stored items once, while the local preview is empty. Online,
     * it starts at most one background fetch. pinnedDataChecked then blocks further fetches until
     * resetMe or a failed response.
     */
    public void assignMyPreviewUrl(Context context, ApplicationGlobals appGlobals, OfflineHelpers offlineHelpers) {
        if (appGlobals.offlineMode) {
            // A linked beacon's preview is its primary's.
            if (this.getLocalPreviewUrl().getPath().contentEquals("")) {

                // get the localPreviewItem
                ArrayList<ElockerItem> localElocker = null;
                // Loads the items stored under this beacon's id, which is the primary's id when
                // linked, and sorts them with ElockerItem's own ordering.
                localElocker = new TopicOrBeaconOrGeoLocationArrayObject().loadBeaconElockerItemArray(context, this.getBeaconId());
                Collections.sort(localElocker);
                boolean preview = false;

                // An item whose name contains "beacon_preview" sets the local preview. Until such
                // an item is seen, each pass sets the first item's preview instead.
                for (ElockerItem item : localElocker) {
                    if (item.getName().contains("beacon_preview")) {
                        this.setLocalPreviewUrl(item.getLocalPreviewLocation(context).toString());
                        preview = true;
                    }
                    if (!preview) {
                        this.setLocalPreviewUrl(localElocker.get(0).getLocalPreviewLocation(context).toString());
                    }
                }
                // Stores the result back as the plain path text of the File.
                this.setLocalPreviewUrl(this.getLocalPreviewUrl().getPath());
            }
        } else if (!this.pinnedDataChecked && this.getPreviewUrl().contentEquals("")) {
            if (this.beaconPreviewUrlTask == null) {
                this.beaconPreviewUrlTask = new GetPreviewUrl(appGlobals, offlineHelpers);
                this.beaconPreviewUrlTask.execute();
            }
        }
    }

    public void assignMyPrimaryBeacon(ApplicationGlobals appGlb) {
        if (!this.primaryBeaconId.contentEquals("null")) {
            // First tries the map entry stored under this beacon's own id and links it if that
            // entry's internalId equals primaryBeaconId. The loop below replaces this with the
            // first matching other entry and returns.
            SiteBeacon compareLevel1Beacon = appGlb.siteBeaconList.get(this.beaconId);
            if (compareLevel1Beacon != null) {
                if (compareLevel1Beacon.getInternalId().contentEquals(this.primaryBeaconId)) {
                    this.primaryBeaconSiteBeacon = compareLevel1Beacon;
                }
            }
        }

        if (this.name.contains("Android")) {
            Log.d("Catch", "Catch");
        }

        // The first other entry whose internalId equals primaryBeaconId becomes the primary, in
        // the map's iteration order. A beacon without a primary ("null") links to none.
        for (Map.Entry<String, SiteBeacon> beacon : appGlb.siteBeaconList.entrySet())
        {
            SiteBeacon thisBeacon = beacon.getValue();
            if (!this.primaryBeaconId.contentEquals("null") && thisBeacon != this && thisBeacon.getInternalId().contentEquals(primaryBeaconId)) {
                this.primaryBeaconSiteBeacon = thisBeacon;
                return;
            }
        }
    }

    private void updateNMNCountBroadcast(ApplicationGlobals appGlb) {
        // A local broadcast with the near-me-now count action. It is sent after every preview
        // fetch, whatever its result.
        Intent intent = new Intent(NearMeNowFragment.ACTION_UPDATE_NMN_COUNT_BROADCAST);
        LocalBroadcastManager.getInstance(appGlb.getContext()).sendBroadcast(intent);
    }

    //region Assemble the UUID, Major, minor
    public String getUuid() {
        // Forwarding is recursive, so a chain of linked beacons resolves to the last one in the
        // chain.
        if (this.primaryBeaconSiteBeacon == null) {
            return uuid;
        } else {
            return this.primaryBeaconSiteBeacon.getUuid();
        }
    }

    public String getMajorId() {
        if (this.primaryBeaconSiteBeacon == null) {
            return majorId;
        } else {
            return this.primaryBeaconSiteBeacon.getMajorId();
        }
    }

    public String getMinorId() {
        if (this.primaryBeaconSiteBeacon == null) {
            return minorId;
        } else {
            return this.primaryBeaconSiteBeacon.getMinorId();
        }
    }

    public String getBeaconId() {
        if (this.primaryBeaconSiteBeacon == null) {
            return beaconId.toLowerCase();
        } else {
            return this.primaryBeaconSiteBeacon.getBeaconId().toLowerCase();
        }
    }
    //endregion

    //region untyped getters
    public String getName(Context context, ApplicationGlobals appglb) {
        // The language config is used only when the beacon is unlinked. A linked beacon takes its
        // primary's name, including that beacon's language config.
        if (this.primaryBeaconSiteBeacon == null) {
            if (!this.langConfig.isEmpty())
                return getNameFromLangConfig(context, appglb);
            else
                return name;
        } else {
            return this.primaryBeaconSiteBeacon.getName(context, appglb);
        }
    }

    public String getNameFromLangConfig(Context context, ApplicationGlobals appGlb) {
        String s = "";
        try {
            if (this.name.contains("African Animals")) {
                Log.d("Catch", "catch");
            }
            // langConfig is a JSON object keyed by the extended app language, whose value maps
            // trail requests to names. For example {"<lang>":{"<trail>":"Lions"}} with matching
            // language and selectedTrailRequest returns "Lions".
            JSONObject obj = new JSONObject(this.langConfig);
            obj = (JSONObject) obj.get(new LanguageHandler().getAppLanguageExtended(context));
            s = obj.get(appGlb.selectedTrailRequest).toString();
        } catch (Throwable t) {
            Log.e("EventTemplateData", "Could not parse malformed JSON");
        }
        return (s.isEmpty() ? name : s);
    }

    /**
     * Not forwarded, so range checks always use this beacon's own zones.
     */
    public String getValidZones() {
        return validZones;
    }

    public String getTypeId() {
        if (this.primaryBeaconSiteBeacon == null) {
            return typeId;
        } else {
            return this.primaryBeaconSiteBeacon.getTypeId();
        }
    }

    public String getStoreTargetId() {
        if (this.primaryBeaconSiteBeacon == null) {
            return storeTargetId;
        } else {
            return this.primaryBeaconSiteBeacon.getStoreTargetId();
        }
    }

    public String getInternalId() {
        if (this.primaryBeaconSiteBeacon == null) {
            return internalId;
        } else {
            return this.primaryBeaconSiteBeacon.getInternalId();
        }
    }

    /**
     * Returns the raw configured text, which may be "null", rather than the linked beacon's id.
     */
    public String getPrimaryBeaconId() {
        return primaryBeaconId;
    }

    //endregion

    public String getPreviewUrl() {
        if (this.primaryBeaconSiteBeacon == null) {
            return previewUrl;
        } else {
            return this.primaryBeaconSiteBeacon.getPreviewUrl();
        }
    }

    public void setPreviewUrl(String previewUrl) {
        if (this.primaryBeaconSiteBeacon == null) {
            this.previewUrl = previewUrl;
        } else {
            this.primaryBeaconSiteBeacon.setPreviewUrl(previewUrl);
        }
    }

    public void setLocalPreviewUrl(String previewUrl) {
        if (this.primaryBeaconSiteBeacon == null) {
            this.localPreviewUrl = previewUrl;
        } else {
            this.primaryBeaconSiteBeacon.setLocalPreviewUrl(previewUrl);
        }
    }

    public String getThumbnailUrl() {
        if (this.primaryBeaconSiteBeacon == null) {
            return thumbnailUrl;
        } else {
            return this.primaryBeaconSiteBeacon.getThumbnailUrl();
        }
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        if (this.primaryBeaconSiteBeacon == null) {
            this.thumbnailUrl = thumbnailUrl;
        } else {
            this.primaryBeaconSiteBeacon.setThumbnailUrl(thumbnailUrl);
        }
    }

    public File getLocalPreviewUrl() {
        if (this.primaryBeaconSiteBeacon == null) {
            // An empty path yields a File whose path is "", which is what assignMyPreviewUrl
            // checks for.
            return new File(localPreviewUrl);
        } else {
            // Reads the primary's field directly, one level deep, unlike the recursive getters.
            return new File(this.primaryBeaconSiteBeacon.localPreviewUrl);
        }
    }

    //region - set/getDistance()
    public void setDistance(Double distance) {
        // Passing null is accepted here, but getDistance then throws NullPointerException when it
        // unboxes the value.
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
    //endregion

    //region - set/getTimestamp
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    //endregion

    private class GetPreviewUrl extends AsyncTask<Void, Void, String> {
        ApplicationGlobals appglobals;
        OfflineHelpers offlineHelpers;

        public GetPreviewUrl(ApplicationGlobals appglb, OfflineHelpers offlHelper) {
            this.appglobals = appglb;
            this.offlineHelpers = offlHelper;
            // The flag is set when the task is built, before it runs, so a second call to
            // assignMyPreviewUrl in between cannot start another task.
            pinnedDataChecked = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            // When offline the result is empty and pinnedDataChecked stays true until resetMe.
            if (this.appglobals.isOnline()) {
                // Call the hub/?ep=elocker api in the content portal

                String soapMessageBody = "<Message><GenericDictionary>\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "<key>areaMajorId</key>\n" +
                        "<integer>" + getMajorId() + "</integer>\n" +
                        "<key>areaMinorId</key>\n" +
                        "<integer>" + getMinorId() + "</integer>\n" +
                        "<key>request_code</key>\n" +
                        "<string>pinned</string>\n" +
                        "<key>typeId</key>\n" + "" +
                        "<integer>" + getTypeId() + "</integer>\n" +
                        "<key>uuid</key>\n" + "" +
                        "<string>" + getUuid() + "</string>\n" +
                        "</dict>\n" +
                        "</plist>\n" +
                        "</GenericDictionary></Message>";

                String rawContent = this.appglobals.httpRequest(true, "hub/?ep=elocker", soapMessageBody);
                // Only a response containing a plist is processed. Anything else clears
                // pinnedDataChecked so that a later call can retry.
                if (rawContent.contains("<plist>")) {
                    // Get a clean PList xml by stripping out the soap envelope
                    String xmlContent = this.appglobals.GetRawPListFromXMLResponse(rawContent);

                    ByteArrayInputStream PListInput = new ByteArrayInputStream(xmlContent.getBytes());

                    // Parse the plist into xml for deserialising
                    NSDictionary elockerDataPlist = null;
                    try {
                        // A parse failure is logged and leaves the dictionary null, so nothing is
                        // assigned, yet the result is still "done".
                        elockerDataPlist = (NSDictionary) XMLPropertyListParser.parse(PListInput);
                    } catch (Exception e) {
                        Log.i("SiteBeacon", e.toString());
                    }
                    // Check for a valid PList
                    if (elockerDataPlist != null && !isCancelled()) {
                        NSArray pinboardItems = (NSArray) elockerDataPlist.objectForKey("objects");
                        if (pinboardItems != null && !isCancelled()) {
                            ArrayList<ElockerItem> PinboardItems = new ArrayList<>();
                            //region Build an ElockerItem for each entry of the objects array
                            for (int i = 1; i <= pinboardItems.count(); i++) {
                                NSDictionary assetItem = (NSDictionary) pinboardItems.objectAtIndex(i - 1);
                                ElockerItem thisElockerItem = new ElockerItem(assetItem);
                                PinboardItems.add(thisElockerItem);
                            }
                            //endregion

                            boolean preview = false;
                            // listen for preview image
                            Collections.sort(PinboardItems);
                            // The setters forward to the primary, so a linked beacon's fetch fills
                            // its primary's preview and thumbnail.
                            for (ElockerItem item : PinboardItems) {
                                if (item.getName().contains("beacon_preview") && !isCancelled()) {
                                    setPreviewUrl(item.getPreviewUrl());
                                    setThumbnailUrl(item.getThumbnailUrl());
                                    preview = true;
                                }
                                if (!preview && !isCancelled()) {
                                    setPreviewUrl(PinboardItems.get(0).getPreviewUrl());
                                }

                            }
                        }
                    }
                    // Reported as "done" even when nothing was parsed, which keeps
                    // pinnedDataChecked true.
                    result = "done";
                } else {
                    pinnedDataChecked = false;
                    result = "error";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing the task lets assignMyPreviewUrl start another fetch if pinnedDataChecked
            // allows it.
            beaconPreviewUrlTask = null;
            updateNMNCountBroadcast(this.appglobals);
        }
    }
}
//endregion
