/*
 * Builds a serializable map location from a plist dictionary by copying its name, valid zones, aux
 * data and three integer ids, each only when its key is present. A missing key leaves that field
 * at its default, which is an empty string or zero. Nothing changes the values after construction,
 * and the getters only read them.
 */
package com.cyvotro.adelaide_zoo.item_models;

import com.dd.plist.NSDictionary;

import java.io.Serializable;

//region This object holds data for Map Locations
public class MapLocation implements Serializable {

    //region ElockerData
    private int storeTargetId = 0;
    private int typeId = 0;
    private int internalId = 0;
    private String name = "";
    private String auxData = "";
    private String validZones = "";

    /**
     * Numeric keys are turned into text with String.valueOf and then parsed, so the stored value
     * must print as a plain integer; for example 42 becomes "42" and then 42. Text that is not a
     * number makes Integer.parseInt throw NumberFormatException out of the constructor.
     */
    public MapLocation(NSDictionary plistDictItem) {
        //region Attempt to build the ElockerData from the plistDictItem property values
        if (plistDictItem.containsKey("name")) {
            this.name = String.valueOf(plistDictItem.objectForKey("name"));
        }
        if (plistDictItem.containsKey("validZones")) {
            // Valid zones are kept as raw text and are not split or checked.
            this.validZones = String.valueOf(plistDictItem.objectForKey("validZones"));
        }
        if (plistDictItem.containsKey("typeId")) {
            this.typeId = Integer.parseInt(String.valueOf(plistDictItem.objectForKey("typeId")));
        }
        if (plistDictItem.containsKey("storeTargetId")) {
            this.storeTargetId = Integer.parseInt(String.valueOf(plistDictItem.objectForKey("storeTargetId")));
        }
        if (plistDictItem.containsKey("internalId")) {
            this.internalId = Integer.parseInt(String.valueOf(plistDictItem.objectForKey("internalId")));
        }
        if (plistDictItem.containsKey("auxData")) {
            this.auxData = String.valueOf(plistDictItem.objectForKey("auxData"));
        }
        //endregion
    }

    public int getStoreTargetId() {
        return storeTargetId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public String getAuxData() {
        return auxData;
    }

    public String getValidZones() {
        return validZones;
    }





}
//endregion
