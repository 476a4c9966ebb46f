/*
 * Models a named strip of ElockerItems built from a plist dictionary. Its "childItems" array holds
 * one dictionary per item, and each is passed to the ElockerItem constructor and appended in array
 * order.
 */
package com.cyvotro.adelaide_zoo.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PinboardItemStrip implements Serializable {
    private String name;
    private List<ElockerItem> childItems = new ArrayList<ElockerItem>();

    //region constructor
    public PinboardItemStrip(NSDictionary plistDictItem) {
        // Set the properties
        this.name = String.valueOf(plistDictItem.objectForKey("name"));
        // If "childItems" is absent this is null and the count() call in the loop throws
        // NullPointerException. A value that is not an NSArray fails the cast.
        NSArray rawPinboardItems = (NSArray) plistDictItem.getHashMap().get("childItems");

        //region Build an ElockerItem for each entry of the childItems array
        for (int i = 1; i <= rawPinboardItems.count(); i++) {

            NSDictionary assetItem = (NSDictionary) rawPinboardItems.objectAtIndex(i - 1);
            ElockerItem thisElockerItem = new ElockerItem(assetItem);
            this.childItems.add(thisElockerItem);

        }
        //endregion
    }
    //endregion

    public String getName() {
        return name;
    }

    public List<ElockerItem> getChildItems() {
        return childItems;
    }
}
