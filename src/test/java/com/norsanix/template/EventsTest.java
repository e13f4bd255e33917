/*
 * Robolectric tests of the Events tab against the local backend, covering both the backend's own
 * event list and, when the nation_builder flag is set, events drawn from the NationBuilder API
 * stub. openEvents starts TabHome, waits until the home data has loaded or its download has
 * failed, optionally switches the flag on in both stored data and session home info, and then
 * opens tab 2. rows waits for a given number of list children and flattens their texts in order,
 * so tests compare one list of strings. rsvp follows a row tap through the details screen to the
 * RSVP form, which the tests fill and submit, checking validation dialogs, records stored by the
 * stub, or the email intent.
 */
package com.norsanix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsanix.backend.BackendServer;
import com.norsanix.backend.NationBuilderApi;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.host.Host;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	@BeforeClass
	public static void backend() {
		Host.startBackend();
	}

	/**
	 * Starts the app, lets its home data land and opens the Events tab. NationBuilder is switched on in the stored
	 * home data, which the tabs save again as the home info, and in the home info the Events screen reads.
	 */
	private static EventsActivity openEvents(boolean nationBuilder) {
		Context app = RuntimeEnvironment.getApplication();
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// Waits for either the loaded flag or the download-failed toast, so the method also
		// returns when the backend does not answer.
		Host.settle(() -> AppSharedPreference.getBoolean(app, "InfoDataLoaded", false)
				|| ShadowToast.showedToast("Could not download latest data"));
		// The flag has to be set in two places: the stored INFO_DATA that the tabs save again as
		// home info, and the session home info that the Events screen reads.
		if (nationBuilder) {
			JsonObject data = JsonParser.parseString(AppSharedPreference.getData(app, "INFO_DATA", null)).getAsJsonObject();
			data.getAsJsonObject("info").addProperty("nation_builder", true);
			AppSharedPreference.putData(app, "INFO_DATA", data.toString());
			AppProperties.saveHomeInfoSession(app, new Gson().fromJson(data.get("info"), HomeInfoBean.class));
		}
		home.getTabHost().setCurrentTab(2);
		return (EventsActivity) EventsGroup.group.getLocalActivityManager().getActivity("EventsActivity");
	}

	private static List<String> rows(EventsActivity events, int count) {
		ListView list = events.getListView();
		// Waiting on the child count as well as the adapter makes sure the list has laid out
		// exactly the expected number of rows before their texts are read.
		Host.settle(() -> list.getAdapter() != null && list.getChildCount() == count);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			Host.texts(list.getChildAt(i), texts);
		}
		return texts;
	}

	/** Month, day and time of a NationBuilder start time as the device shows them. */
	private static List<String> when(int days, String time) throws Exception {
		// The 'z' pattern parses an offset such as -0500, and the result is formatted in the
		// device's zone. For example, when(9, "11:00:00-0500") gives the month, the two-digit day
		// and the h:mm a time of 11:00 at UTC-5, nine days from today, as the device shows it.
		java.util.Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").parse(LocalDate.now().plusDays(days) + "T" + time);
		return Arrays.asList(new SimpleDateFormat("MMM").format(date), new SimpleDateFormat("dd").format(date),
				new SimpleDateFormat("h:mm a").format(date));
	}

	/**
	 * Puts the parts in the order a row shows them: month, day, title, venue, then time.
	 */
	private static List<String> row(List<String> when, String title, String venue) {
		return Arrays.asList(when.get(0), when.get(1), title, venue, when.get(2));
	}

	private static AlertDialog dialog(String title) {
		// Waits until the newest alert dialog has the given title, so an earlier dialog still
		// being the latest does not satisfy the check.
		Host.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void backendEventsListTheirDateTitleVenueAndTime() throws Exception {
		EventsActivity events = openEvents(false);
		List<String> expected = new ArrayList<String>();
		expected.addAll(Arrays.asList("Jun", "05", "Canvass Kick-off", "Whitfield HQ", "9:00 AM"));
		expected.addAll(Arrays.asList("Sep", "14", "Town Hall on Schools", "Springfield Public Library", "6:30 PM"));
		expected.addAll(Arrays.asList("Nov", "02", "Election Night Party", "Riverside Hall", "8:00 PM"));
		assertEquals(expected, rows(events, 3));
	}

	@Test
	public void noAnswerSaysSoAndAnEmptyListSaysNoUpcomingEvents() throws Exception {
		// Nothing answers on port 80 at first, so opening the tab only gives the load-failure
		// toast.
		BackendServer.start(80).stop();
		HttpServer empty = null;
		try {
			Robolectric.buildActivity(TabHome.class).setup().get().getTabHost().setCurrentTab(2);
			Host.settle(() -> ShadowToast.showedToast("Could not load data"));

			// A bare HTTP server on port 80 answers only the events path, with an empty list, to
			// drive the no-events branch.
			empty = HttpServer.create(new InetSocketAddress(80), 0);
			empty.createContext("/api/events/get_events", exchange -> {
				byte[] body = "{\"events\":[]}".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			empty.start();
			EventsActivity events = openEvents(false);
			assertEquals("There are no upcoming events at this time.",
					shadowOf(dialog("No Upcoming Events")).getMessage().toString());
			// The list still gets an adapter, but with no items, alongside the No Upcoming Events
			// dialog.
			assertEquals(0, events.getListView().getAdapter().getCount());
		} finally {
			// The stub holds port 80, so it is stopped before the backend is started again.
			if (empty != null) {
				empty.stop(0);
			}
			Host.startBackend();
		}
	}

	@Test
	public void nationBuilderEventsOfTheChosenPublishedCalendarInStartOrder() throws Exception {
		EventsActivity events = openEvents(true);
		List<String> expected = new ArrayList<String>();
		// Events come from the calendar shown first and are ordered by start time, with dates
		// relative to today so they stay upcoming.
		expected.addAll(row(when(9, "11:00:00-0500"), "Campaign Kickoff Rally", "Washington Park Pavilion"));
		expected.addAll(row(when(20, "18:30:00-0500"), "Town Hall Meeting", "Lincoln Community Center"));
		expected.addAll(row(when(45, "19:00:00-0500"), "Fundraising Dinner", "Grand Hotel Ballroom"));
		expected.addAll(Arrays.asList("Volunteer Training", "Campaign Office")); // its start time has no zone
		assertEquals(expected, rows(events, 4));
		assertEquals(Arrays.asList("Campaign Events"), texts(events.findViewById(R.id.calendars_spinner)));

		events.findViewById(R.id.calendars_spinner).performClick();
		AlertDialog picker = dialog("Select Calendar");
		// The picker offers two calendars; item 1 is the second one, which the list switches to.
		assertEquals(2, picker.getListView().getAdapter().getCount());
		assertEquals("Volunteer Shifts", picker.getListView().getAdapter().getItem(1).toString());
		shadowOf(picker).clickOnItem(1);
		expected.clear();
		expected.addAll(row(when(12, "10:00:00-0500"), "Door Knocking", "Campaign Office"));
		expected.addAll(row(when(35, "17:00:00-0500"), "Phone Bank", "Campaign Office"));
		// The title check keeps the test from reading a stale list that happens to have the same
		// number of rows as the new one.
		Host.settle(() -> events.getListView().getChildCount() == 2
				&& "Door Knocking".equals(((TextView) events.getListView().getChildAt(0).findViewById(R.id.tv_title)).getText().toString()));
		assertEquals(expected, rows(events, 2));
		assertEquals(Arrays.asList("Volunteer Shifts"), texts(events.findViewById(R.id.calendars_spinner)));
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		Host.texts(view, texts);
		return texts;
	}

	/** Taps the row, then RSVP on the event's details, and opens the RSVP form as the app starts it. */
	private static EventRSVPActivity rsvp(EventsActivity events, int position) {
		ListView list = events.getListView();
		// The details intent comes from the tap, and the RSVP form intent from the details
		// screen's button; each is built here because Robolectric only records started intents.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity detailsScreen = Robolectric.buildActivity(EventDetailsActivity.class, details).setup().get();
		detailsScreen.findViewById(R.id.btnRSVP).performClick();
		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EventRSVPActivity.class.getName(), form.getComponent().getClassName());
		return Robolectric.buildActivity(EventRSVPActivity.class, form).setup().get();
	}

	private static void fill(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	@Test
	public void nationBuilderRsvpIsShapedByTheEventValidatedAndStored() throws Exception {
		EventsActivity events = openEvents(true);
		rows(events, 4);
		// Row 1 of the nation_builder list is Town Hall Meeting, whose event requires a phone and
		// allows guests and volunteering.
		EventRSVPActivity form = rsvp(events, 1);
		assertEquals("Required", ((EditText) form.findViewById(R.id.phone)).getHint().toString());
		assertEquals("Optional", ((EditText) form.findViewById(R.id.address1)).getHint().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.numGuestsOuter).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.volunteerWrapper).getVisibility());

		form.findViewById(R.id.submit).performClick();
		String message = shadowOf(dialog("Validation Errors")).getMessage().toString();
		// An empty submit lists every missing required field in one dialog.
		assertTrue(message, message.contains("\n - First Name\n - Last Name\n - Phone\n - Email\n"));

		// A unique email lets the test find the person this run created among everything the stub
		// has stored.
		String email = "rsvp." + System.nanoTime() + "@example.com";
		fill(form, R.id.firstName, "Ada");
		fill(form, R.id.lastName, "Park");
		// Five digits fail the length rule while the other fields pass, so only the phone error
		// shows.
		fill(form, R.id.phone, "21755");
		fill(form, R.id.email, email);
		form.findViewById(R.id.submit).performClick();
		message = shadowOf(dialog("Validation Errors")).getMessage().toString();
		assertTrue(message, message.contains("\n - Phone should be 10 digits atleast\n\n"));

		fill(form, R.id.phone, "2175550199");
		form.findViewById(R.id.numGuestsOuter).performClick();
		// Item 2 of the guests dialog gives a guests_count of 2.
		shadowOf(dialog("Number Of Guests")).clickOnItem(2);
		form.findViewById(R.id.volunteer).performClick();
		form.findViewById(R.id.submit).performClick();
		dialog("RSVP Sent!");
		JsonObject person = null;
		// Iterates over a copy of the stub's list, and the last matching person is kept.
		for (JsonObject p : new ArrayList<JsonObject>(NationBuilderApi.people)) {
			if (p.has("email") && email.equals(p.get("email").getAsString())) {
				person = p;
			}
		}
		assertEquals("2175550199", person.get("phone").getAsString());
		JsonObject rsvp = null;
		for (JsonObject r : new ArrayList<JsonObject>(NationBuilderApi.rsvps)) {
			if (r.get("person_id").getAsInt() == person.get("id").getAsInt()) {
				rsvp = r;
			}
		}
		assertEquals(101, rsvp.get("event_id").getAsInt());
		assertEquals(2, rsvp.get("guests_count").getAsInt());
		assertEquals(1, rsvp.get("volunteer").getAsInt());
		// Private stays 0 because the test never touches that option.
		assertEquals(0, rsvp.get("private").getAsInt());

		// Row 2, Fundraising Dinner, hides phone, guests and volunteer, and makes the address
		// fields required.
		form = rsvp(events, 2);
		assertEquals(View.GONE, form.findViewById(R.id.phoneWrapper).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.numGuestsOuter).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.volunteerWrapper).getVisibility());
		fill(form, R.id.firstName, "Ada");
		fill(form, R.id.lastName, "Park");
		fill(form, R.id.email, email);
		form.findViewById(R.id.submit).performClick();
		message = shadowOf(dialog("Validation Errors")).getMessage().toString();
		assertTrue(message, message.contains(":\n\n - Address Line 1\n - City\n - State\n - Zip\n\n"));

		fill(form, R.id.address1, "9 Elm Street");
		fill(form, R.id.addressCity, "Springfield");
		((Spinner) form.findViewById(R.id.spinnerStates)).setSelection(14);
		fill(form, R.id.addressZip, "62701");
		// Replacing nb_token in the session home info makes the stub reject the request, which
		// shows an RSVP Error dialog and stores no RSVP, as the unchanged count confirms.
		JsonObject wrongToken = new Gson().toJsonTree(AppProperties.getHomeInfo(form)).getAsJsonObject();
		wrongToken.addProperty("nb_token", "expired");
		AppProperties.saveHomeInfoSession(form, new Gson().fromJson(wrongToken, HomeInfoBean.class));
		int stored = NationBuilderApi.rsvps.size();
		form.findViewById(R.id.submit).performClick();
		dialog("RSVP Error");
		assertEquals(stored, NationBuilderApi.rsvps.size());
	}

	@Test
	public void withoutNationBuilderTheRsvpGoesByEmail() throws Exception {
		// Without nation_builder, row 1 is Town Hall on Schools; the form shows guests but hides
		// volunteer.
		EventsActivity events = openEvents(false);
		rows(events, 3);
		EventRSVPActivity form = rsvp(events, 1);
		assertEquals(View.VISIBLE, form.findViewById(R.id.numGuestsOuter).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.volunteerWrapper).getVisibility());
		fill(form, R.id.firstName, "Ada");
		fill(form, R.id.lastName, "Park");
		fill(form, R.id.phone, "2175550199");
		fill(form, R.id.email, "ada.park@example.com");
		form.findViewById(R.id.submit).performClick();

		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The RSVP is sent as a multi-recipient email inside a chooser, not to an API.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		assertEquals(Arrays.asList("hq@client.backend.example", "volunteers@client.backend.example"),
				Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("RSVP: Town Hall on Schools", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// Fields left unfilled appear empty in the body, and guests defaults to 0 when none was
		// picked.
		assertEquals("EVENT RSVP\n\nEvent : Town Hall on Schools\nDate : September 14, 2047 6:30 PM\n\nRSVP Details"
				+ "\nFirst Name: Ada\nLast Name: Park\nPhone: 2175550199\nEmail: ada.park@example.com"
				+ "\n\nADDRESS\nAddress 1: \nAddress 2: \nCity: \nZip Code: \n\nNumber of Guests : 0"
				+ "\n\nKeep My RSVP Private: No", email.getStringExtra(Intent.EXTRA_TEXT));
		// After starting the email, the form finishes itself.
		assertTrue(form.isFinishing());
	}
}
