/*
 * Extracts one location's map-point details from a plist array of store entries. The constructor
 * walks the entries in order and records each entry's lowercased storeTarget. It stops at the
 * first entry that has a mapPositions array, taking the name from that entry and the coordinates
 * and location id from that array's first position. If no entry has map positions, storeTarget
 * holds the last entry's value, the other strings stay null and locationId stays 0.
 */
package com.cyvotro.adelaide_zoo.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.Serializable;

/******************************************************************************
 * Description:
 *  This is used to store data for locations that are needed for phone maps interaction
 *  specifically used for map points element in definition files such as venue definitions
 ******************************************************************************/
public class LocationData implements Serializable
{
	private int locationId=0;
	private String mapPointName;
	private String coordX;
	private String coordY;
	private String coordsOther;
	private String storeTarget;
	
	
	/**
	 * Leaves every string null and locationId 0, so callers can fill in the id through
	 * setLocationId.
	 */
	public LocationData()
	{
		
	}
	
	
	public LocationData(NSArray locationsData)
	{
		for (int i=1;i<=locationsData.count();i++)
		{
			this.storeTarget=String.valueOf(((NSDictionary)locationsData.getArray()[i-1]).get("storeTarget")).toLowerCase();
			NSArray mapPoints = (NSArray)((NSDictionary) locationsData.getArray()[i-1]).get("mapPositions");
			if(mapPoints==null)
				continue;
			this.mapPointName=String.valueOf(((NSDictionary)locationsData.objectAtIndex(i-1)).get("name"));
			this.coordX=String.valueOf(((NSDictionary)mapPoints.getArray()[0]).get("coordX"));
			this.coordY=String.valueOf(((NSDictionary)mapPoints.getArray()[0]).get("coordY"));
			this.coordsOther=String.valueOf(((NSDictionary)mapPoints.getArray()[0]).get("coordsOther"));
			// The id is parsed from text. A missing locationId becomes "null", and parseInt throws
			// on it.
			this.locationId=Integer.parseInt(String.valueOf(((NSDictionary)mapPoints.getArray()[0]).get("locationId")));
			break;
		}
	}

	
	public String getMapPointName() {
		return mapPointName;
	}


	public String getCoordX() {
		return coordX;
	}


	public String getCoordY() {
		return coordY;
	}


	public int getLocationId() {
		return locationId;
	}


	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}


	public String getStoreTarget() {
		return storeTarget;
	}


	public String getCoordsOther()
	{
		return coordsOther;
	}
}
