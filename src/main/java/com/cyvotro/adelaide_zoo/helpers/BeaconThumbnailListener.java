/*
 * Callback interface that gives its implementer a filename when a beacon thumbnail task completes.
 */
package com.cyvotro.adelaide_zoo.helpers;

public interface BeaconThumbnailListener {

    public void beaconThumbnailTaskComplete(String filename);
}
