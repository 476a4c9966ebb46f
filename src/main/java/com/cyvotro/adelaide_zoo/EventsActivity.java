/*
 * Lists the event items that fall on one chosen day. onCreate reads the items, topic id and topic
 * name from the intent, keeps only event items, sets the shown date to today and builds the list.
 * The previous and next arrows move the date by one day and rebuild the list. The shown date lives
 * only as dd-MM-yyyy text in textDate, which createFilteredEventsList parses back, so that text
 * must be set before any filtering. Tapping a row opens EventFolderViewActivity for the matching
 * filtered item.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.EventsListAdapter;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventsActivity extends NavDrawerBaseActivity implements LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener {

	private static final String TAG = "EventsActivity";
	/**
	 * Formatting and then parsing with this pattern drops the time of day, so every date
	 * comparison in this class works on whole days in the default time zone.
	 */
	private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", new Locale("en"));
	protected ApplicationGlobals appglobals;
	protected Context context;
	String todaysDateString;
	TextView textDate;
	ListView listView;
	private ArrayList<ElockerItem> itemsList = new ArrayList<>();
	private int selectedTopicId;
	private String selectedTopicName = "";
	/**
	 * Rebuilt on each date change. Row positions in the list view index into it.
	 */
	private ArrayList<ElockerItem> filteredEventItemList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LanguageHandler languageHandler = new LanguageHandler();
		languageHandler.setAppLanguage(this);

		appglobals = (ApplicationGlobals) getApplicationContext();
		setContentView(R.layout.activity_events);
		super.onCreateDrawer();

		context = this;

		if (appglobals.siteBeaconList == null) {
			// app state was lost, restart from the splash screen
			Intent intent = new Intent(this, VideoSplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		itemsList = (ArrayList<ElockerItem>) this.getIntent().getExtras().getSerializable("itemsList");
		selectedTopicId = this.getIntent().getIntExtra("selectedTopicId", 0);
		selectedTopicName = this.getIntent().getStringExtra("selectedTopicName");

		ArrayList<ElockerItem> eventItemList = new ArrayList<>();
		for (ElockerItem itemModel : itemsList) {
			if (itemModel.isEventItem()) {
				eventItemList.add(itemModel);
			}
		}
		// From here on, itemsList holds only items for which isEventItem() is true.
		itemsList = eventItemList;

		TextView textBannerHeading = (TextView) findViewById(R.id.textBannerHeading);
		textBannerHeading.setText(selectedTopicName.toString());

		textDate = (TextView) findViewById(R.id.textDate);

		ImageView imageView = (ImageView) findViewById(R.id.imageHeader);
		imageView.setImageResource(R.drawable.adelaide_zoo_placeholder);

		// Sets textDate to today without building the list. The build comes later, after listView
		// is assigned.
		changeDisplayDate(0);

		listView = (ListView) findViewById(R.id.listEvents);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Indexes the same filtered list that the current adapter was built from.
				ElockerItem pinboardItem = filteredEventItemList.get(position);

				Intent intent = new Intent(context, EventFolderViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("selectedItem", pinboardItem);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
			}
		});

		// Must follow the listView assignment above, because the build ends by setting the adapter
		// on listView.
		createFilteredEventsList();
	}

	/**
	 * Start and end dates are epoch-millisecond strings reduced to whole days. An item is dropped
	 * if it has no template data, if its start formats to 01-01-1970, if it is non-recurring
	 * (recurrence 1) and already past, if it has not started yet, or if it has a non-"0" end date
	 * before the shown day. A kept item is listed when it starts on the shown day, or under
	 * recurrence 2 or 3 when its pattern contains the shown weekday.
	 */
	private void createFilteredEventsList() {
		filteredEventItemList = new ArrayList<>();
		for (ElockerItem itemModel : itemsList) {
			if (itemModel.eventTemplateData == null) {
				continue;
			}

			try {
				Date currentDate = displayDateFormat.parse(textDate.getText().toString());
				String startDateString = this.displayDateFormat.format(Long.parseLong(itemModel.eventTemplateData.getStartDate(false)));
				Date startDate = this.displayDateFormat.parse(startDateString);

				if (startDateString.contentEquals("01-01-1970")) {
					// n/a start date so exclude
					continue;
				}
				else if (currentDate.after(startDate) && itemModel.eventTemplateData.getRecurrence() == 1) {
					// existing event - exclude
					continue;
				}
				else if (currentDate.before(startDate)) {
					// not started yet - exclude
					continue;
				}
				else if (!itemModel.eventTemplateData.getEndDate(false).equals("0")) {
					String endDateString = this.displayDateFormat.format(Long.parseLong(itemModel.eventTemplateData.getEndDate(false)));
					Date endDate = this.displayDateFormat.parse(endDateString);
					if (currentDate.after(endDate)) {
						// after date range - exclude
						continue;
					}
				}

				// An item whose start day equals the shown day is listed whatever its recurrence.
				if (this.displayDateFormat.format(Long.parseLong(itemModel.eventTemplateData.getStartDate(false))).contentEquals(textDate.getText())) {
					filteredEventItemList.add(itemModel);
				}
				else {
					// Gives the English weekday name, such as "Monday", which is checked against
					// the item's recurring pattern.
					SimpleDateFormat sdf = new SimpleDateFormat("EEEE", new Locale("en"));
					String currentDay = sdf.format(currentDate);

					// Recurrence 2 lists the item on every pattern weekday from its start to its
					// end date. A Monday-only item that started a week ago appears on each Monday
					// shown.
					if (itemModel.eventTemplateData.getRecurrence() == 2 && itemModel.eventTemplateData.recurringPatternContainsDay(appglobals.getContext(), currentDay)) {
						filteredEventItemList.add(itemModel);
					}
					else if (itemModel.eventTemplateData.getRecurrence() == 3 && itemModel.eventTemplateData.recurringPatternContainsDay(appglobals.getContext(), currentDay)) {
						// step from the start date through 7 days, then skip the following 7 days
						int daysTestCount = 1;
						// startDate is advanced locally until it passes the shown day. Starting on
						// the 1st, days 1 to 7 are tested, then the date jumps from the 7th to the
						// 15th, so days 8 to 14 never match.
						while (startDate.after(currentDate) == false) {
							// The loop ends on a match or once the local startDate passes the
							// shown day. It always ends, because startDate advances on every pass.
							// With a start on the 1st and the 9th shown, days 1 to 7 fail, the
							// date jumps to the 15th, and the item is left out.
							String recurringDateString = EventsActivity.displayDateFormat.format(startDate);
							if (recurringDateString.contentEquals(textDate.getText())) {
								filteredEventItemList.add(itemModel);
								break;
							}
							if (daysTestCount == 7) {
								daysTestCount = 1;
								startDate = incrementDateDays(startDate, 8);
							}
							else {
								daysTestCount++;
								startDate = incrementDateDays(startDate, 1);
							}
						}
					}
				}
			}
			catch (ParseException ex) {
				// A parse failure skips only the current item. The remaining items are still
				// filtered.
				ex.printStackTrace();
			}
		}

		// A new adapter is built on each rebuild so that it matches the new filteredEventItemList.
		EventsListAdapter eventsListAdapter = new EventsListAdapter(this, filteredEventItemList);
		listView.setAdapter(eventsListAdapter);
	}

	public void itemSelected(View view) {
		switch (view.getId()) {
			case R.id.imageBackButton: {
				onBackPressed();
				break;
			}
			case R.id.imageNextDate: {
				changeDisplayDate(1);
				break;
			}
			case R.id.imagePreviousDate: {
				// An alpha of 0.25 is the marker that the shown date is today, set by
				// changeDisplayDate. Going back is blocked there, so no day earlier than today is
				// ever shown.
				if (findViewById(R.id.imagePreviousDate).getAlpha() == 0.25f) {
					// already showing today, cannot go back further
				} else {
					changeDisplayDate(-1);
				}
				break;
			}
		}
	}

	/**
	 * An amount of 0 resets the shown date to today and dims the previous arrow, without
	 * rebuilding the list. Any other amount shifts from the currently shown date, dims the arrow
	 * if the result is today, and rebuilds the list. Showing tomorrow with amount -1 lands on
	 * today and dims the arrow.
	 */
	public void changeDisplayDate(int amount) {
		long currentTimeStamp = System.currentTimeMillis();
		todaysDateString = EventsActivity.displayDateFormat.format(currentTimeStamp);

		if (amount != 0) {
			try {
				Date currentDate = EventsActivity.displayDateFormat.parse(textDate.getText().toString());

				currentDate = EventsActivity.incrementDateDays(currentDate, amount);
				if (todaysDateString.contentEquals(EventsActivity.displayDateFormat.format(currentDate))) {
					findViewById(R.id.imagePreviousDate).setAlpha(0.25f);
				} else {
					findViewById(R.id.imagePreviousDate).setAlpha(1.0f);
				}

				String targetDateString = EventsActivity.displayDateFormat.format(currentDate);
				textDate.setText(targetDateString);

				createFilteredEventsList();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		} else {
			textDate.setText(todaysDateString);
			findViewById(R.id.imagePreviousDate).setAlpha(0.25f);
		}
	}

	/**
	 * Calendar.add rolls over month and year boundaries, so adding 1 to the last day of a month
	 * gives the 1st of the next month.
	 */
	public static Date incrementDateDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	@Override
	public void onBackPressed() {
		// Finishes with the slide_out_right exit animation before the default back handling runs.
		finish();
		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
		super.onBackPressed();
	}
}
