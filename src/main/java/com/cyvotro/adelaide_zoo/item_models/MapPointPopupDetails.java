/*
 * Collects what a map point popup shows from one ElockerItem. The preview and thumbnail URLs are
 * always copied. The title is copied from the item's template data, and the point name,
 * coordinates and location id from its location data, each only when that data object exists.
 * Every value is set once in the constructor and then only read.
 */
package com.cyvotro.adelaide_zoo.item_models;

public class MapPointPopupDetails {
    /**
     * Keeps a reference to the source item, which the constructor reads all of its values from.
     */
    ElockerItem thisELockerItem;
    private long locationId;
    private String title;
    private String summary;
    /**
     * Starts empty so that getMapSummary falls back to summary until a map-specific text is set.
     */
    private String mapSummary = "";
    private String coordX;
    private String coordY;
    private String previewUrl;
    private String thumbnailUrl;
    private String mapPointName;

    public MapPointPopupDetails(ElockerItem itemWithMapPointDataAssigned) {
        this.thisELockerItem = itemWithMapPointDataAssigned;
        this.previewUrl = this.thisELockerItem.getPreviewUrl();
        this.thumbnailUrl = this.thisELockerItem.getThumbnailUrl();

        // Without template data the title stays null.
        if (this.thisELockerItem.templateData != null) {
            this.title = this.thisELockerItem.templateData.getTitle();
        }

        // Without location data the name and coordinates stay null and locationId stays 0.
        if (this.thisELockerItem.locationData != null) {
            this.mapPointName = this.thisELockerItem.locationData.getMapPointName();
            this.coordX = this.thisELockerItem.locationData.getCoordX();
            this.coordY = this.thisELockerItem.locationData.getCoordY();
            this.locationId = this.thisELockerItem.locationData.getLocationId();
        }

    }

    public long getLocationId() {
        return locationId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getCoordX() {
        return coordX;
    }

    public String getCoordY() {
        return coordY;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMapPointName() {
        return mapPointName;
    }

    /**
     * An empty mapSummary, which is its starting value, means the general summary is returned
     * instead.
     */
    public String getMapSummary() {
        if (mapSummary.isEmpty())
            return summary;
        return mapSummary;
    }
}
