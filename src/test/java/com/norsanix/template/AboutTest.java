/*
 * Robolectric tests of the About tab against the local backend. They cover routing from the
 * Information list, the Connect contact strip and social links, cached data with the backend down,
 * the alert with no cache, and a non-JSON answer. Helpers reach nested screens by walking TabHome,
 * AboutGroup, AboutActivity and each inner group through their LocalActivityManagers. Taps are
 * read back as the next started Intent. Tests that stop the backend or take port 80 restart it in
 * finally, so later tests find it running.
 */
package com.norsanix.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.norsanix.backend.BackendServer;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.host.Host;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@BeforeClass
	public static void backend() {
		// Runs once for the class; per-test restarts happen inside the tests that replace the
		// backend.
		Host.startBackend();
	}

	@Test
	public void aboutInformationRoutesEachFeatureAndOpensItemListsWithSkinnedSubPages() {
		ListView list = information(about()).getListView();
		// The adapter is null until the download arrives, hence the null check before the count of
		// four.
		Host.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals(List.of("Meet the Team", "The Issues", "Our Agenda", "Disclaimer"), titles(list));

		// Each row holds the featureType expected for one feature, followed by the titles of the
		// list it opens.
		String[][] lists = { { "about", "Dana Whitfield", "Marcus Lee, Running Mate" },
				{ "issue", "Schools", "Jobs", "Clean Water" }, { "agenda", "The First 100 Days", "A Balanced Budget" } };
		// Only the first three rows open lists; index 3, the disclaimer, opens a web page and is
		// checked after the loop.
		for (int i = 0; i < 3; i++) {
			Intent opened = tap(list, i);
			assertEquals(ActionActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(lists[i][0], opened.getStringExtra("featureType"));
			ListView items = Robolectric.buildActivity(ActionActivity.class, opened).setup().get().getListView();
			Host.settle(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
			// subList(1, length) drops the featureType, so for "issue" it leaves Schools, Jobs,
			// Clean Water.
			assertEquals(List.of(lists[i]).subList(1, lists[i].length), titles(items));
			// Only the first list taps into a sub page; item 1 is "Marcus Lee, Running Mate".
			if (i == 0) {
				Intent page = tap(items, 1);
				assertTrue(page.getBooleanExtra("iSkinned", false));
				assertEquals(Constants.CONTENTS_SUB_URL, page.getStringExtra("urlToOpen"));
				String html = loaded(page);
				// The whole HTML is the assertion message, so a failure prints what was loaded.
				assertTrue(html, html.contains("<div id=\"app_body\"><h2>Marcus Lee</h2>"));
			}
		}
		Intent disclaimer = tap(list, 3);
		assertEquals(WebViewClientActivity.class.getName(), disclaimer.getComponent().getClassName());
		assertEquals(Constants.CONTENTS_URL, disclaimer.getStringExtra("urlToOpen"));
		assertTrue(loaded(disclaimer).contains("Paid for by Friends of Dana Whitfield"));
	}

	@Test
	public void aboutConnectContactStripAndSocialLinks() {
		AboutConnectActivity connect = connect(about());
		AdapterView<?> contact = connect.findViewById(R.id.lstcontact);
		ListView social = connect.findViewById(R.id.lstsocial);
		// Only the social adapter is awaited; the contact strip is read directly right after.
		Host.settle(() -> social.getAdapter() != null && social.getAdapter().getCount() == 3);
		assertEquals(List.of("Call", "Email", "Offices", "Website"), titles(contact));
		assertEquals(List.of("Facebook", "Twitter", "YouTube"), titles(social));

		// Call opens a confirmation rather than an activity, so the dial intent is read only after
		// the positive button.
		tapNoIntent(contact, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you would like to call Dana Whitfield for Governor?",
				shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number follows "tel:" as given, spaces and brackets included.
		assertEquals("tel:+1 (555) 010-0142", dial.getDataString());

		// The started intent wraps the mail intent in EXTRA_INTENT.
		Intent mail = tap(contact, 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "hq@client.backend.example", "press@client.backend.example" },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback: Dana Whitfield for Governor Android Contact Form",
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		assertEquals(OfficesActivity.class.getName(), tap(contact, 2).getComponent().getClassName());
		Intent website = tap(contact, 3);
		assertEquals(WebViewClientActivity.class.getName(), website.getComponent().getClassName());
		assertEquals("http://client.backend.example/index.html", website.getStringExtra("urlToOpen"));

		Intent twitter = tap(social, 1);
		assertEquals("http://client.backend.example/social/twitter.html", twitter.getStringExtra("urlToOpen"));
		assertEquals("Twitter", twitter.getStringExtra("pageTitle"));
	}

	@Test
	public void withNoAnswerTheCachedCopyShowsAtStartAndStays() {
		offline(() -> {
			// Written before any screen is built, so the first draw comes from this cached JSON.
			AppSharedPreference.putData(RuntimeEnvironment.getApplication(), "ABOUT_DATA",
					"{\"info\":{},\"about_features\":[{\"id\":\"9\",\"title\":\"Cached Bios\",\"type\":\"bios\"}],"
							+ "\"contact_features\":[{\"id\":\"8\",\"title\":\"Cached Call\",\"type\":\"call_hq\"}]}");
			AppSharedPreference.putData(RuntimeEnvironment.getApplication(), "LOCATIONS_DATA",
					"{\"locations\":[{\"name\":\"Cached Office\"}]}");
			AboutActivity about = about();
			AboutInformationActivity information = information(about);
			AboutConnectActivity connect = connect(about);
			ListView list = information.getListView();
			AdapterView<?> contact = connect.findViewById(R.id.lstcontact);
			ListView offices = Robolectric.buildActivity(OfficesActivity.class).setup().get().getListView();
			assertEquals(List.of("Cached Bios"), titles(list));
			assertEquals(List.of("Cached Call"), titles(contact));
			assertEquals("Cached Office", titles(offices).get(0));
			// Waits until no progress dialog shows, that is, until the failed requests are over.
			downloadsDone();
			assertTrue(ShadowToast.showedToast("Could not download latest data"));
			// Zero means neither screen raised its connectivity toast while a cached copy existed.
			assertEquals(0, alertsFrom(information) + alertsFrom(connect));
			assertEquals(List.of("Cached Bios"), titles(list));
			assertEquals(List.of("Cached Call"), titles(contact));
			assertEquals("Cached Office", titles(offices).get(0));
		});
	}

	@Test
	public void withNoAnswerAndNoCacheTheAlert() {
		offline(() -> {
			AboutInformationActivity information = information(about());
			Activity offices = Robolectric.buildActivity(OfficesActivity.class).setup().get();
			downloadsDone();
			// With no answer and no cache, the adapter is never set.
			assertNull(information.getListView().getAdapter());
			assertEquals(1, alertsFrom(information));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Please connect to the internet for the latest information.",
					shadowOf(alert).getMessage().toString());
			// The negative button is expected to finish the offices screen, which the next line
			// checks.
			click(alert, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(offices.isFinishing());
		});
	}

	@Test
	public void aGarbledAnswerDrawsNoContactStrip() throws IOException {
		// Clears port 80 of the backend so the HTML-only server can bind it.
		BackendServer.start(80).stop();
		HttpServer garbled = HttpServer.create(new InetSocketAddress(80), 0);
		garbled.createContext("/", ex -> {
			// Every path gets status 200 with an HTML body, so the request succeeds but the body
			// is not the expected data.
			byte[] page = "<html><body>Service busy</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		garbled.start();
		try {
			AdapterView<?> contact = connect(about()).findViewById(R.id.lstcontact);
			downloadsDone();
			assertNull(contact.getAdapter());
		} finally {
			garbled.stop(0);
			// Restarting in finally keeps later tests working even when an assertion above fails.
			Host.startBackend();
		}
	}

	/** Runs the steps with the backend down and the News data cached, so only these screens meet the failure. */
	private static void offline(Runnable steps) {
		// Only a colour is cached here; it is written before the backend stops.
		AppSharedPreference.putData(RuntimeEnvironment.getApplication(), "INFO_DATA", "{\"info\":{\"color\":\"#1F4E9A\"}}");
		BackendServer.start(80).stop();
		try {
			steps.run();
		} finally {
			Host.startBackend();
		}
	}

	private static void downloadsDone() {
		// This also holds when no progress dialog has been shown at all.
		Host.settle(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** The toasts the screen made on itself: its "connectivity problem" alert (its other toasts go on its group). */
	private static long alertsFrom(Activity screen) {
		// Each toast's private mContext is read by reflection and compared by identity with the
		// screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.filter(t -> ReflectionHelpers.getField(t, "mContext") == screen).count();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the click posted, such as starting an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AboutActivity about() {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// Index 3 is the About tab; TabHome's current activity is then the AboutGroup.
		home.getTabHost().setCurrentTab(3);
		return (AboutActivity) ((AboutGroup) home.getLocalActivityManager().getCurrentActivity())
				.getLocalActivityManager().getActivity("AboutActivity");
	}

	private static AboutInformationActivity information(AboutActivity about) {
		AboutInformationGroup group = (AboutInformationGroup) about.getLocalActivityManager().getActivity("Information");
		return (AboutInformationActivity) group.getLocalActivityManager().getActivity("AboutInformationActivity");
	}

	private static AboutConnectActivity connect(AboutActivity about) {
		// Switching to tab 1 starts the Connect group, so the lookup below finds it.
		about.getTabHost().setCurrentTab(1);
		AboutConnectGroup group = (AboutConnectGroup) about.getLocalActivityManager().getActivity("Connect");
		return (AboutConnectActivity) group.getLocalActivityManager().getActivity("AboutConnectActivity");
	}

	/** The texts of each row the list's adapter makes. */
	private static List<String> titles(AdapterView<?> list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row for each position; a row with two texts adds
			// two entries.
			Host.texts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	private static void tapNoIntent(AdapterView<?> list, int position) {
		// Calls the item-click listener directly with the row's view, using the position as the id
		// too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent tap(AdapterView<?> list, int position) {
		tapNoIntent(list, position);
		return nextStarted();
	}

	private static Intent nextStarted() {
		// Each call removes the intent it returns, so each tap reads its own intent; it is null
		// when nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The page WebViewClientActivity shows for that intent, once its content has come. */
	private static String loaded(Intent page) {
		WebView web = Robolectric.buildActivity(WebViewClientActivity.class, page).setup().get().findViewById(R.id.webView);
		// Waits until the activity has called loadDataWithBaseURL; data is the HTML it passed.
		Host.settle(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
