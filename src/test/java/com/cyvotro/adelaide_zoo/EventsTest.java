/*
 * Builds topic 4's event XML in each test with dates relative to the current time, serves it, logs
 * in and opens EventsActivity on today's date. The shown helper reads the heading of every adapter
 * row, so assertions compare the listed day's event names in order. The previous and next arrows
 * move the listed day, and the tests check which recurrence rules put an event on which day.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Events of topic 4 by day, from data made relative to today. */
public class EventsTest extends AppTestBase {

    /**
     * 24L forces long arithmetic, so products such as 300 * DAY cannot overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Calendar numbers Sunday 1 to Saturday 7; adding 5 modulo 7 maps Monday (2) to 0 and Sunday
     * (1) to 6, the digits the recurrence pattern uses.
     */
    private static final int WEEKDAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 Monday .. 6 Sunday

    /**
     * start and end are epoch milliseconds written as strings; the time is "10:0" plus the last
     * digit of ref, so ref 3 gives "10:03". The tests pair recurrence 1 with a one-off event, 2
     * with weekly and 3 with alternate weeks.
     */
    private static String event(int ref, String name, int recurrence, String pattern, long start, long end) {
        String info = "{\"recurrence\":" + recurrence + ",\"recurrencePattern\":\"" + pattern + "\",\"startDate\":\"" + start
                + "\",\"endDate\":\"" + end + "\",\"time\":\"10:0" + ref % 10 + "\",\"status\":1,\"duration\":\"30\"}";
        // The event is a folder item flagged isEvent whose templateData carries the title and the
        // event_info JSON.
        return "<dict><key>eLockerItem</key><dict><key>name</key><string>" + name + "</string><key>objectReferenceId</key><integer>" + ref
                + "</integer><key>isFolder</key><true/><key>isEvent</key><true/><key>templateData</key><array><dict><key>meaning</key><string>title</string><key>value</key><string>"
                + name + "</string></dict><dict><key>meaning</key><string>event_info</string><key>value</key><string>" + info + "</string></dict></array></dict></dict>";
    }

    /**
     * Each row is built fresh with a null convertView, so no recycled heading can leak between
     * rows.
     */
    private static List<String> shown(EventsActivity events) {
        ListView list = (ListView) events.findViewById(R.id.listEvents);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtEventHeading)).getText().toString());
        return names;
    }

    /** The events screen for today, on topic 4 served with the given events. */
    private EventsActivity open(String... events) throws Exception {
        // Data must be served before login so the load below fetches it.
        serveData("pinned/topic-4.xml", "<array>" + String.join("", events) + "</array>");
        StartTest.launchAndLogIn();
        Intent intent = new PinboardTest.Loader().load("events", 4);
        return Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
    }

    @Test
    public void eventsShowByRecurrenceDayByDayNeverBeforeToday() throws Exception {
        long today = System.currentTimeMillis();
        // Tomorrow's one-off, a weekly event on today's weekday, alternate weeks on every weekday
        // starting today, and a weekly event that ended yesterday.
        EventsActivity events = open(event(1, "Once tomorrow", 1, "", today + DAY, today + DAY),
                event(2, "Weekly today", 2, String.valueOf(WEEKDAY), today - 30 * DAY, today + 300 * DAY),
                event(3, "Alternate weeks", 3, "0123456", today, today + 300 * DAY),
                event(4, "Ended", 2, "0123456", today - 30 * DAY, today - DAY));
        assertEquals("[Weekly today, Alternate weeks]", shown(events).toString());

        // Going back from today is refused, so the list stays on today.
        events.findViewById(R.id.imagePreviousDate).performClick();
        assertEquals("[Weekly today, Alternate weeks]", shown(events).toString());

        // Tomorrow shows the one-off and alternate weeks, still in its first week.
        events.findViewById(R.id.imageNextDate).performClick();
        assertEquals("[Once tomorrow, Alternate weeks]", shown(events).toString());
        // Six more taps reach today plus 7: the weekly event is back, and alternate weeks is in
        // its week off.
        for (int i = 0; i < 6; i++)
            events.findViewById(R.id.imageNextDate).performClick();
        assertEquals("[Weekly today]", shown(events).toString());

        ListView list = (ListView) events.findViewById(R.id.listEvents);
        // Tapping the first row opens EventFolderViewActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(EventFolderViewActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEventWithoutAnEndDateStaysEligible() throws Exception {
        long today = System.currentTimeMillis();
        // An end date of 0 means no end; the other event with the same rule ended yesterday and is
        // dropped.
        EventsActivity events = open(event(1, "Weekly, no end", 2, String.valueOf(WEEKDAY), today - 30 * DAY, 0),
                event(2, "Weekly, ended", 2, String.valueOf(WEEKDAY), today - 30 * DAY, today - DAY));
        assertEquals("[Weekly, no end]", shown(events).toString());
    }

    @Test
    public void alternateWeeksAreSevenDaysOnThenSevenOff() throws Exception {
        long today = System.currentTimeMillis();
        // 98 days is 14 whole weeks since the start, an even count and a week on; 91 days is 13, a
        // week off.
        EventsActivity events = open(event(1, "Started 14 weeks ago", 3, "0123456", today - 98 * DAY, today + 300 * DAY),
                event(2, "Started 13 weeks ago", 3, "0123456", today - 91 * DAY, today + 300 * DAY));
        assertEquals("[Started 14 weeks ago]", shown(events).toString());
    }

    @Test
    public void eventsWithoutTemplateDataOrADurationLoadAndOpen() throws Exception {
        long today = System.currentTimeMillis();
        // The first event has no duration key; the second has no templateData and is not listed,
        // yet must not stop the list loading.
        EventsActivity events = open(event(1, "Weekly, no duration", 2, String.valueOf(WEEKDAY), today - 30 * DAY, 0).replace(",\"duration\":\"30\"", ""),
                "<dict><key>eLockerItem</key><dict><key>name</key><string>No data</string><key>objectReferenceId</key><integer>9</integer><key>isEvent</key><true/></dict></dict>");
        assertEquals("[Weekly, no duration]", shown(events).toString());

        ListView list = (ListView) events.findViewById(R.id.listEvents);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        EventFolderViewActivity event = Robolectric.buildActivity(EventFolderViewActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        // A missing duration shows as empty text.
        assertEquals("", ((TextView) event.findViewById(R.id.txtEventDuration)).getText().toString());
    }
}
