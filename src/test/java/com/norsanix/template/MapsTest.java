/*
 * Checks the event details screen and the office location screen under Robolectric with native
 * graphics, against a backend started once for the class. Each test starts TabHome through start,
 * which waits until the app flags its info data as loaded. It then moves to a tab and reaches a
 * list, and builds the target screen from the intent that tap returns. On those screens it checks
 * the collected view texts, the HTML handed to web views, and the intents, dialogs and toasts that
 * button taps produce.
 */
package com.norsanix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.norsanix.beans.EventBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void backend() {
		// Runs once before any test, so both tests share one backend.
		Host.startBackend();
	}

	@Test
	public void eventDetailsShowTheEventItsMarkerAndItsActions() throws Exception {
		TabHome home = start();
		// The third tab holds the events group.
		home.getTabHost().setCurrentTab(2);
		EventsActivity events = (EventsActivity) EventsGroup.group.getLocalActivityManager().getActivity("EventsActivity");
		// Waits until the events list has an adapter before its rows are searched.
		Host.settle(() -> events.getListAdapter() != null);
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
				tap(events.getListView(), row -> ((EventBean) row.getTag()).getName().equals("Town Hall on Schools"))).setup().get();
		String place = loaded(details, R.id.webViewDatePlace);
		// The date and place are loaded into a web view as HTML, so these checks look for
		// fragments that include markup.
		for (String part : List.of("September 14</strong>, ", "6:30 PM", "Springfield Public Library</strong> - Springfield, IL")) {
			assertTrue(place, place.contains(part));
		}
		assertEquals("Dana answers your questions on class sizes and teacher pay.", loaded(details, R.id.webViewContent));
		List<String> texts = texts(details.getWindow().getDecorView());
		// The collected texts include the map view's text form of its centre and zoom, the title,
		// the place and its address, and both button labels.
		assertTrue(texts.toString(), texts.containsAll(List.of("Town Hall on Schools", "39.799,-89.644  zoom 13.0",
				"Springfield Public Library\n200 Elm Street Community Room, Springfield, IL 62701", "More Info", "RSVP")));

		details.findViewById(R.id.btnInfo).performClick();
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewClientActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("http://client.backend.example/pages/events.html#town-hall", info.getStringExtra("urlToOpen"));
		details.findViewById(R.id.ivshare).performClick();
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Town Hall on Schools", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Dana answers"));

		// An event with no coordinates and no RSVPs: no map, More Info alone.
		EventDetailsActivity plain = Robolectric.buildActivity(EventDetailsActivity.class,
				tap(events.getListView(), row -> AppProperties.isNull(((EventBean) row.getTag()).getLat()))).setup().get();
		// With no coordinates and no RSVPs, the map, the RSVP button and its separator are hidden.
		for (int id : new int[] { R.id.mapview, R.id.btnRSVP, R.id.separatorView }) {
			assertEquals(View.GONE, plain.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, plain.findViewById(R.id.btnInfo).getVisibility());
	}

	@Test
	public void officeScreenShowsTheOfficeCallsAndGivesDirections() throws Exception {
		TabHome home = start();
		// The fourth tab holds About, which has tabs of its own; its second tab is an activity
		// group whose connect activity lists the contacts.
		home.getTabHost().setCurrentTab(3);
		AboutActivity about = (AboutActivity) AboutGroup.group.getLocalActivityManager().getActivity("AboutActivity");
		about.getTabHost().setCurrentTab(1);
		TwoWayView contacts = ((ActivityGroup) about.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager()
				.getActivity("AboutConnectActivity").findViewById(R.id.lstcontact);
		// Waits for contact rows, since tap searches them for the Offices entry.
		Host.settle(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
		OfficesActivity offices = Robolectric.buildActivity(OfficesActivity.class, tap(contacts, row -> texts(row).contains("Offices")))
				.setup().get();
		// Waits for exactly the three offices the assertion below lists.
		Host.settle(() -> offices.getListAdapter() != null && offices.getListAdapter().getCount() == 3);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < offices.getListAdapter().getCount(); i++) {
			// Each office row adds its name and then its address, so three offices give six
			// strings.
			Host.texts(offices.getListAdapter().getView(i, null, offices.getListView()), rows);
		}
		assertEquals(List.of("Whitfield HQ", "120 Main Street, Suite 300 , Springfield , IL 62701", "Peoria Field Office",
				"45 River Road , Peoria , IL 61602", "Champaign Field Office", "8 University Avenue, Floor 2 , Champaign , IL 61820"),
				rows);
		LocationActivity office = Robolectric.buildActivity(LocationActivity.class,
				tap(offices.getListView(), row -> texts(row).contains("Whitfield HQ"))).setup().get();
		assertTrue(texts(office.getWindow().getDecorView()).containsAll(List.of("Whitfield HQ", "39.8017,-89.6436  zoom 13.0",
				"Whitfield HQ\n120 Main Street, Suite 300 , Springfield , IL 62701", "Directions", "Call")));

		office.findViewById(R.id.call).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call Whitfield HQ?", shadowOf(ask).getTitle().toString());
		// The call button only asks first; nothing is dialled before the positive answer.
		assertNull(shadowOf(app).getNextStartedActivity());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that always holds, so this only lets pending work run once before the dial
		// intent is read.
		Host.settle(() -> true);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 (555) 010-0142", dial.getData().toString());

		office.findViewById(R.id.direction).performClick();
		// With no last known location, directions show a toast and start nothing.
		assertEquals("Can not determine your location", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.78);
		here.setLongitude(-89.65);
		here.setTime(1);
		// Sets the GPS last known location that the second tap on directions uses.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		office.findViewById(R.id.direction).performClick();
		// saddr is the user's location and daddr the office's coordinates.
		assertEquals("https://maps.google.com/maps?saddr=39.78,-89.65&daddr=39.8017,-89.6436",
				shadowOf(app).getNextStartedActivity().getData().toString());
		office.findViewById(R.id.userlocation).performClick();
		// The user-location button recentres the map on the location set above.
		assertTrue(texts(office.getWindow().getDecorView()).contains("39.78,-89.65  zoom 13.0"));
	}

	private TabHome start() {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// Waits for the InfoDataLoaded preference that marks the downloaded info as loaded.
		Host.settle(() -> AppSharedPreference.getBoolean(app, "InfoDataLoaded", false));
		return home;
	}

	/** Taps the list's first row that matches and returns the activity the app asks to start. */
	private Intent tap(AdapterView<?> list, Predicate<View> which) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (which.test(row)) {
				// Clears earlier starts, so the intent returned is the one this tap produced.
				shadowOf(app).clearNextStartedActivities();
				list.performItemClick(row, i, i);
				return shadowOf(app).getNextStartedActivity();
			}
		}
		// A missing row is a test failure, not a null.
		throw new AssertionError("no such row");
	}

	private static String loaded(Activity activity, int webView) {
		// The data string given in the view's last loadDataWithBaseURL call.
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Host.texts fills the list with the texts found under the view.
		Host.texts(view, texts);
		return texts;
	}
}
