/*
 * Reads a favourite file once, when the object is built, deserializing its item and recording the
 * file's modification time. Most getters read the item and fall back to the file name, null, false
 * or 0 when it could not be read. getDate uses the file time rather than anything in the item, so
 * favourites sort by when their file was last written.
 */
package com.cyvotro.adelaide_zoo.item_models;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

/**
 * A favourite in /Capture/Favourites/ (or its Events/ folder). The file holds one serialized
 * ElockerItem, and every member here is read off that item.
 */
public class CaptureFavouriteObject extends CaptureObject {

    private String favouriteName;
    private long lastModified;
    private ElockerItem item;

    public CaptureFavouriteObject(File file) {
        this.favouriteName = file.getName();
        this.lastModified = file.lastModified();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A failed read or an object of the wrong class leaves item null.
            item = (ElockerItem) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return item == null ? favouriteName : item.getName();
    }

    /**
     * The item's preview URL, or null when it has none.
     */
    public String getThumbPath() {
        // An empty preview URL is reported as null, so callers have one value to test.
        if (item == null || item.getPreviewUrl().isEmpty())
            return null;
        return item.getPreviewUrl();
    }

    public String getFavouriteName() {
        return favouriteName;
    }

    public boolean isLocationId() {
        return item != null && item.isLocationId();
    }

    public int getParentLocationId() {
        // Reads item.locationData directly, so call this only after isLocationId returns true.
        return item.locationData.getLocationId();
    }

    public SiteBeacon getMyBeacon() {
        return item == null ? null : item.myBeacon;
    }

    public boolean hasParentGeoLocationId() {
        return item != null && item.isGeoLocation();
    }

    public int getParentGeoLocationId() {
        // Reads item directly, so call this only after hasParentGeoLocationId returns true.
        return item.getGeoParentLocationId();
    }

    public int getParentTopicId() {
        return item == null ? 0 : item.getParentTopicId();
    }

    public int getObjectReferenceId() {
        return item == null ? 0 : item.getObjectReferenceId();
    }

    public Date getDate() {
        return new Date(lastModified);
    }
}
