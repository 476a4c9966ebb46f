/*
 * Builds an event's display data from a list of plist dictionaries, each tagged by a "meaning"
 * key, and formats that data for screens through its getters. The constructor routes each entry by
 * its meaning. Title and summary are copied as they are. Details have carriage returns turned into
 * line breaks unless the entry is flagged as HTML. An event_info entry holds a JSON string whose
 * keys overwrite the field defaults. Dates are millisecond timestamps formatted in English, and
 * status and recurrence days are matched against string resources listed in a fixed order.
 * Duration is a minute count rendered as hours and minutes.
 */
package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.adelaide_zoo.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/******************************************************************************
 * Description: 
 *  This Class holds the data for an event template
 *  
 ******************************************************************************/
public class EventTemplateData implements Serializable
{
	private String name="";
	private String summary="";
	private String details="";
	/**
	 * Stays false unless a details entry marks itself as HTML.
	 */
	private boolean detailsIsHtml;
	
	//JSON -- event feed - info structure
	private int recurrence=1;
	private String recurrencePattern="";
	private long startDate=0;
	private String time="";
	/**
	 * The default of 1 makes getStatus return the first status string when event_info gives no
	 * status.
	 */
	private int status=1;
	private String statusText="";
	private long endDate=0;
	private String duration="";

	
	/******************************************************************************
	 * Description:  
	 *  Builds the event from its page elements
	 * Variables:
	 *  NSArray -  an array of NSDictionary's that constitute the event data page
	 *  
	 ******************************************************************************/
	public EventTemplateData(NSArray data)
	{
		// The loop runs from 1, so each access uses i-1. When several entries share a meaning, the
		// later one overwrites the earlier.
		for (int i=1;i<=data.count();i++)
		{
//			title
			if (String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("meaning")).equals("title"))
			{
				// String.valueOf turns a missing value into the text "null" rather than null. A
				// missing "meaning" likewise becomes "null", which matches no branch, so that
				// entry is skipped.
				this.name=String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("value"));
			}
//			synopsis
			else if (String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("meaning")).equals("summary"))
			{
				this.summary=String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("value"));
			}
//			event_info JSON blob processing
			else if (String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("meaning")).equals("event_info"))
			{
				String data_string=String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("value"));
				// A failure partway through is caught and logged, and any key not yet read keeps
				// its default. For example, if startDate is not numeric, recurrence and
				// recurrencePattern are already set, but time and every later key keep their
				// defaults.
				try
				{
					//Parse Json
					JSONObject eventInfo = new JSONObject(data_string);
		        	if (eventInfo.has("recurrence")){this.recurrence = eventInfo.getInt("recurrence");}
		        	if (eventInfo.has("recurrencePattern")){this.recurrencePattern = eventInfo.getString("recurrencePattern");}
		        	// startDate arrives as a JSON string and is parsed as a long of milliseconds,
		        	// which getStartDate passes to Date.
		        	if (eventInfo.has("startDate")){this.startDate = Long.parseLong(eventInfo.getString("startDate"));}
		        	if (eventInfo.has("time")){this.time = eventInfo.getString("time");}
		        	if (eventInfo.has("status")){this.status = eventInfo.getInt("status");}
		        	if (eventInfo.has("statusText")){this.statusText = eventInfo.getString("statusText");}
		        	if (eventInfo.has("endDate")){this.endDate = Long.parseLong(eventInfo.getString("endDate"));}
		        	if (eventInfo.has("duration")){this.duration = eventInfo.getString("duration");}
				}
	            catch (Throwable e){Log.e("EventTemplateData", "Could not parse malformed JSON");}
			}
//			details
			else if (String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("meaning")).equals("details"))
			{
				this.details=String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("value"));
				//if isHtml is false then add html breaks to the string
				if (Boolean.parseBoolean(String.valueOf(((NSDictionary)data.objectAtIndex(i-1)).objectForKey("isHtml"))))
				{
		        	this.detailsIsHtml = true;
				}
				else
				{
					// Only carriage returns are replaced, and newlines are left as they are. For
					// example, "a\r\nb" becomes "a<br/>\nb".
					this.details=this.details.replaceAll("\r", "<br/>");
		        	this.detailsIsHtml = false;
				}
			}
		}
	}
	
    
	/******************************************************************************
	 * Description:
	 *  this method checks the recurrence pattern for the event against the day string passed into the method
	 * Parameters: 
	 *  context - calling activity
	 *  day - a string representing a week day in lowercase 
	 ******************************************************************************/
	public boolean recurringPatternContainsDay(Context context, String day)
	{
		ArrayList<String> weekdays=new ArrayList<String>();
		weekdays.add(context.getString(R.string.monday));
		weekdays.add(context.getString(R.string.tuesday));
		weekdays.add(context.getString(R.string.wednesday));
		weekdays.add(context.getString(R.string.thursday));
		weekdays.add(context.getString(R.string.friday));
		weekdays.add(context.getString(R.string.saturday));
		weekdays.add(context.getString(R.string.sunday));
		// Monday gives 0 and Sunday gives 6. A day not in the list gives -1, so the check then
		// looks for the text "-1".
		int dayIndex=weekdays.indexOf(day);
		// This is a substring test on the pattern text. A pattern "0,2,4" matches Monday,
		// Wednesday and Friday.
		if(this.recurrencePattern.contains(String.valueOf(dayIndex)))return true;
		else return false;
	}
	
	
	public String getName() {
		return name;
	}


	public String getSummary() {
		return summary;
	}


	public String getDetails() {
		return details;
	}


	public boolean isDetailsIsHtml() {
		return detailsIsHtml;
	}


	public int getRecurrence() {
		return recurrence;
	}


	public String getStartDate(boolean formated)
	{
		if (formated)
		{	
			// Produces the full English weekday name, the short month, a two-digit day and the
			// year, in the device's default time zone.
			SimpleDateFormat format = new SimpleDateFormat("EEEE MMM dd yyyy", new Locale("en"));
			return format.format(new Date(startDate)); 
		}
		else
		{
			return String.valueOf(startDate);
		}
	}


	public void setStartDate(long newStartDate)
	{
		startDate = newStartDate;
	}
	
	// formatted and unformatted time are currently the same
	public String getTime(boolean formated) {
		if(formated)
			return this.time;
		else
			return this.time;
	}


	// status is a 1-based index into the list of status strings
	public String getStatus(Context context)
	{
		ArrayList<String>statuses=new ArrayList<String>();
		statuses.add(context.getString(R.string.open));
		statuses.add(context.getString(R.string.closed));
		statuses.add(context.getString(R.string.temp_closed));
		statuses.add(context.getString(R.string.cancelled));
		statuses.add(context.getString(R.string.filling_up));
		statuses.add(context.getString(R.string.full));
		statuses.add(context.getString(R.string.sold_out));
		statuses.add(context.getString(R.string.open_round_trip_ok));
		statuses.add(context.getString(R.string.open_one_way_only));
		statuses.add(context.getString(R.string.twenty_min_wait));
		// The status is 1-based, so status 1 reads index 0. A status outside 1 to 10 has no entry,
		// and get throws.
		return statuses.get(this.status-1);
	}
	
	public String getStatusText() {
		return this.statusText;
	}


	public String getEndDate(boolean formated) {
		if (formated)
		{	
			SimpleDateFormat format = new SimpleDateFormat("EEEE MMM dd yyyy", new Locale("en"));
			return format.format(new Date(endDate)); 
		}
		else
		{
			return String.valueOf(endDate);
		}
	}


	public String getDuration(boolean formated){
		// An event without a duration shows none.
		if (formated && !duration.isEmpty())
		{
			String returnStr="";
			// The duration must be a whole number of minutes, or parseInt throws. For 125, durOne
			// is "2" and durTwo is "5", giving "2 hours 5 minutes". A duration of 60 gives "1
			// hour", and 45 gives "45 minutes".
			int durationTest=Integer.parseInt(duration);
			java.lang.String hours,minutes,durOne,durTwo;
			if (durationTest>=60)
			{
				minutes= " minute";
				hours=" hour"; 
				durOne=String.valueOf(durationTest/60);
				durTwo=String.valueOf(durationTest%60);
				//Plurality fo hour 
				if (Integer.parseInt(durOne)!=1){hours+="s";}
				//plurality for minutes
				if (Integer.parseInt(durTwo)!=1){minutes+="s";}
				//If there are remaining minutes 
				if (Integer.parseInt(durTwo)!=0){hours+=" "+durTwo+minutes;}
				returnStr=durOne+hours;
			}
			else
			{
				minutes= " minute";
				if (Integer.parseInt(duration)!=1){minutes+="s";}
				returnStr=duration+minutes;
			}	
			return returnStr;
		}
		else
		{
			return duration;
		}
	}


	/**
	 * Returns the same field as isDetailsIsHtml.
	 */
	public boolean isDetailsHtml() {
		return detailsIsHtml;
	}

}
