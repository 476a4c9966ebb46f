/*
 * Builds one item from a com.dd.plist dictionary: core fields, child strips, template data and
 * location data, then serves them through getters. The item may be wrapped under "eLockerItem".
 * Its own fields then come from the inner dictionary, while datePinned, locations, locationId and
 * rank come from the outer one. compareTo orders items by event time, or by rank and pin date. The
 * local-location methods map remotePath onto a folder under external storage and reject any path
 * that leaves it.
 */
package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;
import android.os.Environment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class ElockerItem implements Serializable, Comparable<ElockerItem> {

    private boolean isFolder;
    private int objectReferenceId;

    /**
     * The constructor replaces these defaults with String.valueOf of the plist value, which is
     * "null" for an absent key; getPreviewUrl maps that back to "".
     */
    private String name = "";
    private String previewUrl = "";
    private String fileViewUrl = "";
    private String thumbnailUrl = "";
    private String remoteFilePath = "";
    private boolean isEventItem = false;
    public TemplateData templateData;
    public EventTemplateData eventTemplateData;
    public LocationData locationData;
    public SiteBeacon myBeacon;
    public GeoLocation myGeoLocation;

    private int parentTopicId;

    private int rank = 0;
    private String lastModified = "";

    /**
     * Stays 0 when the outer dictionary has no "datePinned"; compareTo reads it only between
     * unranked items.
     */
    private Long datePinned = 0l;

    //Default false; set to true when the item carries location data.
    private boolean isLocationId = false;
    /**
     * Set only through setParentGeoLocationId; 0 means not a geo location, as isGeoLocation
     * checks.
     */
    private int parentGeoLocationId = 0;

    private ArrayList<PinboardItemStrip> stripItemsList = new ArrayList<>();

    public ElockerItem(NSDictionary dic){
        NSDictionary itemDic;
        if(dic.getHashMap().get("eLockerItem") != null){
            itemDic = (NSDictionary) dic.getHashMap().get("eLockerItem");
        }else{
            itemDic = dic;
        }

        name = String.valueOf(itemDic.objectForKey("name"));
        previewUrl = String.valueOf(itemDic.objectForKey("previewUrl"));
        fileViewUrl = String.valueOf(itemDic.objectForKey("fileViewUrl"));
        thumbnailUrl = String.valueOf(itemDic.objectForKey("thumbnailUrl"));
        remoteFilePath = String.valueOf(itemDic.objectForKey("remoteFilePath"));
        String event = String.valueOf(itemDic.get("isEvent"));
        isEventItem = Boolean.parseBoolean(event);
        isFolder = Boolean.parseBoolean(String.valueOf(itemDic.get("isFolder")));
        // objectReferenceId must be an integer: an absent key becomes "null" and parseInt throws
        // NumberFormatException. isEvent and isFolder parse as false when absent.
        objectReferenceId = Integer.parseInt(String.valueOf(itemDic.get("objectReferenceId")));
        lastModified = String.valueOf(itemDic.get("lastModified"));

        if(dic.getHashMap().containsKey("datePinned")) {
            String datePinnedStr = String.valueOf(dic.getHashMap().get("datePinned"));
            datePinned = Long.parseLong(datePinnedStr);
        }

        NSArray tmp = (NSArray) itemDic.getHashMap().get("childItems");
        if(tmp != null){
            // Only children that have their own "childItems" become strips, and leaf children are
            // skipped; index i-1 visits each child once.
            for (int i = 1; i <= tmp.count(); i++){
                NSDictionary tmpDic = (NSDictionary) tmp.objectAtIndex(i -1);
                if(tmpDic.containsKey("childItems")) {
                    PinboardItemStrip str = new PinboardItemStrip(tmpDic);
                    stripItemsList.add(str);
                }
            }
        }

        NSArray templateDataArray = (NSArray) itemDic.getHashMap().get("templateData");
        if(templateDataArray != null) {
            // isEvent picks the parser, so at most one of eventTemplateData and templateData is
            // set.
            if (isEventItem) {
                eventTemplateData = new EventTemplateData(templateDataArray);
            } else {
                templateData = new TemplateData(templateDataArray);
            }
        }

        NSArray locationDataArray = (NSArray) dic.getHashMap().get("locations");
        // A "locations" array wins over a bare "locationId"; either one marks the item as carrying
        // location data.
        if(locationDataArray != null) {
            locationData = new LocationData(locationDataArray);
            isLocationId = true;
        }else if(dic.containsKey("locationId")) {
            String locationId = String.valueOf(dic.get("locationId"));
            locationData = new LocationData();
            locationData.setLocationId(Integer.parseInt(locationId));
            isLocationId = true;
        }

        if(dic.containsKey("rank")){
            String tmpRank = String.valueOf(dic.get("rank"));
            rank = Integer.parseInt(tmpRank);
        }
    }

    /**
     * Two events with template data compare by their time. Everything else goes by rank: ranked
     * items come first in ascending rank, then unranked items newest pinned first. Example: ranks
     * 2, 1, 0 (pinned 100), 0 (pinned 200) sort as 1, 2, 200, 100.
     */
    @Override
    public int compareTo(ElockerItem item) {


        // Both items must be events with event template data; an event against a non-event, or one
        // lacking template data, falls through to the rank rules.
        if(isEventItem && item.isEventItem && eventTemplateData != null && item.eventTemplateData != null){
            return eventTemplateData.getTime(false).compareTo(item.eventTemplateData.getTime(false));
        }

        Integer thisRank = getRank();
        Integer rank = item.getRank();
        if(thisRank == 0 && rank == 0) {
            Long thisDate = getDatePinned();
            Long date = item.getDatePinned();
            return date.compareTo(thisDate);
        }else if(thisRank > 0 && rank > 0){
            return thisRank.compareTo(rank);
        }else{
            if(thisRank == 0){
                return 1;
            }else {
                return -1;
            }
        }

    }

    public String getName() {

        // A non-empty name or title from the matching template wins; otherwise the raw plist name
        // is used, which may be the text "null".
        if(isEventItem){
            if(eventTemplateData != null && !eventTemplateData.getName().isEmpty())
                return eventTemplateData.getName();
        }else{
            if(templateData != null && !templateData.getTitle().isEmpty())
                return templateData.getTitle();
        }

        return name;
    }

    public String getSummary() {

        if(isEventItem){
            if(eventTemplateData != null && !eventTemplateData.getSummary().isEmpty()) {
                return eventTemplateData.getSummary();
            }
        }else{
            if(templateData != null && !templateData.getSummary().isEmpty())
                return templateData.getSummary();
        }

        return "";
    }

    public String getPreviewUrl() {
        if(previewUrl.contentEquals("null")){
            return "";
        }
        return previewUrl;
    }

    public String getFileViewUrl() {
        return fileViewUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public ArrayList<PinboardItemStrip> getStripItemsList() {
        return stripItemsList;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public int getObjectReferenceId() {
        return objectReferenceId;
    }

    public int getParentTopicId() {
        return parentTopicId;
    }

    public void setParentTopicId(int parentTopicId) {
        this.parentTopicId = parentTopicId;
    }

    public int getRank(){
        return rank;
    }

    public boolean isLocationId() {
        return isLocationId;
    }

    public boolean isEventItem() {
        return isEventItem;
    }

    public void setLocationId(boolean locationId) {
        isLocationId = locationId;
    }

    public String getLastModified() {
        return lastModified;
    }

    public Long getDatePinned() {
        return datePinned;
    }

    public File getLocalPreviewLocation(Context context){
        String previewLocationPath = "previewUrl" + "/";

        // Keeps remoteFilePath up to and including its last "/" and adds "previewUrl/" and the raw
        // name. For example, "/t/12/a.pdf" named "a.pdf" gives "/t/12/previewUrl/a.pdf".
        String localFilePath = remoteFilePath.substring(0,remoteFilePath.lastIndexOf("/")+1).concat(previewLocationPath);
        return resolveInLocalFolder(localFilePath + name);
    }

    public File getLocalFileViewLocation(Context context){
        // Same directory rule without the preview subfolder: "/t/12/a.pdf" named "a.pdf" gives
        // "/t/12/a.pdf".
        String localFilePath = remoteFilePath.substring(0,remoteFilePath.lastIndexOf("/")+1);
        return resolveInLocalFolder(localFilePath + name);
    }

    private static File resolveInLocalFolder(String relativePath) {
        // relativePath is appended with no separator, so it must start with "/". For example,
        // "previewUrl/a.pdf" lands beside the folder and is rejected.
        String basePath = Environment.getExternalStorageDirectory().toString() + "/AdelaideZoo";
        File target = new File(basePath + relativePath);
        try {
            // Canonical paths resolve ".." segments and symbolic links before comparing. A target
            // outside AdelaideZoo, or the folder itself, throws IllegalArgumentException, and an
            // unresolvable path throws one wrapping the IOException.
            String canonicalBase = new File(basePath).getCanonicalPath();
            String canonicalTarget = target.getCanonicalPath();
            if (!canonicalTarget.startsWith(canonicalBase + File.separator)) {
                throw new IllegalArgumentException("Path outside local folder: " + relativePath);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve local path: " + relativePath, e);
        }
        return target;
    }

    public boolean isGeoLocation(){
        return getGeoParentLocationId() != 0;
    }

    public void setParentGeoLocationId(int parentGeoLocationId) {
        this.parentGeoLocationId = parentGeoLocationId;
    }

    public int getGeoParentLocationId() {
        return parentGeoLocationId;
    }
}
