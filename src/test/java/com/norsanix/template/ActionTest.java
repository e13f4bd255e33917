/*
 * Robolectric tests of the Action tab's feature list, run against the local backend that
 * Host.startBackend brings up once for the class. Each test opens the tab through actionsTab,
 * which builds TabHome, waits for home info, switches to tab 1 and waits for a non-empty list.
 * Taps go through tap, which clicks a row by title and returns the next intent the app started, or
 * null when the app showed a dialog instead. open then builds the activity that intent names, so a
 * test can follow a tap onto the next screen. Tests that change the shared backend or session home
 * info do so only for their own assertions; withoutAnAnswerTheCachedFeaturesShowElseTheAlert
 * restarts the backend in a finally block.
 */
package com.norsanix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.norsanix.backend.BackendServer;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	@BeforeClass
	public static void backend() {
		Host.startBackend();
	}

	@Test
	public void actionsListShowsTheFeaturesAndRoutesATapByType() throws Exception {
		// The expected list fixes both the titles and their order, so any reordering of the
		// backend's features fails here before the per-row checks.
		ActionActivity actions = actionsTab();
		assertEquals(Arrays.asList("Donate", "Our Platform (PDF)", "Our Vision", "Call the Campaign", "Text SIGN to Join",
				"Volunteer", "Sign Up for Updates", "Recruit a Friend", "What Matters to You", "Take Action",
				"Share This App", "Volunteer Shifts", "Paid For By", "Live Poll"), titles(actions));
		ImageView donateIcon = row(actions, "Donate").findViewById(R.id.lstIcon);
		// The Donate row's icon counts as loaded only once its drawable is a bitmap 96 pixels
		// wide, so this waits on that image rather than on the row merely existing.
		Host.settle(() -> donateIcon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) donateIcon.getDrawable()).getBitmap().getWidth() == 96);
		ImageView otherIcon = row(actions, "Our Vision").findViewById(R.id.lstIcon);
		// A row whose icon is not loaded keeps the drawable built from the placeholder resource.
		assertEquals(R.drawable.cell_placeholder, shadowOf(otherIcon.getDrawable()).getCreatedFromResId());

		Intent i = tap(actions, "Donate");
		assertEquals(WebViewClientActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Constants.CONTENTS_URL, i.getStringExtra("urlToOpen"));
		assertEquals("101", i.getStringExtra("featureId"));
		// The default passed is true, so this assertion passes only if the intent really carries
		// useLink set to false.
		assertFalse(i.getBooleanExtra("useLink", true));
		i = tap(actions, "Our Platform (PDF)");
		assertEquals(WebViewClientActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://client.backend.example/docs/platform.pdf", i.getStringExtra("urlToOpen"));
		// Here the default is false, so only a stored true value passes.
		assertTrue(i.getBooleanExtra("useLink", false));
		String[][] forms = { { "Volunteer", "FormVolunteerActivity" }, { "Sign Up for Updates", "FormConstituentActivity" },
				{ "Recruit a Friend", "RecruitFriendActivity" }, { "What Matters to You", "FormWhatMattersActivity" },
				{ "Take Action", "ActionActivity" } };
		// Each pair is a row title and the activity it should start; every form screen gets its
		// row title as pageTitle.
		for (String[] form : forms) {
			i = tap(actions, form[0]);
			assertEquals("com.norsanix.template." + form[1], i.getComponent().getClassName());
			assertEquals(form[0], i.getStringExtra("pageTitle"));
		}
		// After the loop, i holds the intent from the last pair, Take Action, which is the only
		// one expected to mark a sub-action list.
		assertTrue(i.getBooleanExtra("isSubActions", false));
	}

	@Test
	public void contentPageShowsItsFeaturesContent() throws Exception {
		ActionActivity actions = actionsTab();
		WebViewClientActivity page = (WebViewClientActivity) open(tap(actions, "Donate"));
		WebView web = page.findViewById(R.id.webView);
		Host.settle(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertEquals("Donate", ((TextView) page.findViewById(R.id.name)).getText().toString());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h2>Chip in today</h2>"));
	}

	@Test
	public void subActionsOpenTheirSubPage() throws Exception {
		ActionActivity sub = (ActionActivity) open(tap(actionsTab(), "Take Action"));
		// The sub list fills after the screen is built, so the test waits for an adapter before
		// reading titles.
		Host.settle(() -> sub.getListAdapter() != null);
		assertEquals(Arrays.asList("Write to Your Representative", "Host a House Party", "Knock on Doors"), titles(sub));
		assertEquals("Take Action", ((TextView) sub.findViewById(R.id.tvtitle)).getText().toString());

		Intent i = tap(sub, "Host a House Party");
		// A sub-feature page loads from the sub-contents URL, not the top-level one used by
		// Donate.
		assertEquals(Constants.CONTENTS_SUB_URL, i.getStringExtra("urlToOpen"));
		WebView web = open(i).findViewById(R.id.webView);
		Host.settle(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Invite ten neighbours"));
	}

	@Test
	public void callUsAsksThenDialsAndShareAppSharesTheIconAndStoreLink() throws Exception {
		ActionActivity actions = actionsTab();
		// Tapping the call row starts nothing at first; it shows a confirm dialog, and the dial
		// intent only follows the positive button.
		assertNull(tap(actions, "Call the Campaign"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call Dana Whitfield for Governor", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(() -> true);
		Intent i = next();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:+1 (555) 010-0142", i.getDataString());

		i = tap(actions, "Text SIGN to Join");
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("smsto:+1 (555) 010-0199", i.getDataString());
		assertEquals("SIGN", i.getStringExtra("sms_body"));

		// The share row starts a chooser, and the intent being shared is read from its
		// EXTRA_INTENT.
		Intent share = tap(actions, "Share This App").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertEquals("\nDownload this app: Campaign\nhttp://client.backend.example/app.html",
				share.getStringExtra(Intent.EXTRA_TEXT));
		// A non-zero file length shows the shared stream points at a written file, not just a URI.
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// Replacing the session home info with one holding only a color is enough to make the
		// share row show a Not Available dialog instead of starting an intent.
		setHomeInfo(actions, "{\"color\":\"#1F4E9A\"}");
		assertNull(tap(actions, "Share This App"));
		assertEquals("Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void unknownTypeAsksForAnUpdateAndADisabledAppIsUnavailable() throws Exception {
		ActionActivity actions = actionsTab();
		// A feature type the list does not recognise starts nothing and prompts for an app update.
		assertNull(tap(actions, "Live Poll"));
		assertEquals("App Update Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// With app_disabled set in the home info, even a normally working row such as Donate is
		// blocked by a dialog.
		setHomeInfo(actions, "{\"color\":\"#1F4E9A\",\"app_disabled\":true}");
		assertNull(tap(actions, "Donate"));
		assertEquals("Temporarily Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void withoutAnAnswerTheCachedFeaturesShowElseTheAlert() throws Exception {
		// Starting and stopping a server on port 80 leaves nothing answering, so the app's
		// requests fail and the cached and no-data paths run.
		BackendServer.start(80).stop();
		try {
			// Stored features under ACTIONS_DATA stand in for the download, so a failed request
			// can still fill the list.
			AppSharedPreference.putData(RuntimeEnvironment.getApplication(), "ACTIONS_DATA",
					"{\"features\":[{\"id\":\"9\",\"title\":\"Cached Feature\",\"type\":\"other\"}]}");
			ActionActivity cached = groupChild();
			Host.settle(() -> ShadowToast.showedToast("Could not download latest data"));
			assertEquals(Arrays.asList("Cached Feature"), titles(cached));
			// With cached data present, the connectivity alert must not appear; only the
			// download-failed toast does.
			assertFalse(ShadowToast.showedToast("Google Cloud Messaging faced a connectivity problem"));

			// Removing the cache leaves the screen nothing to show, so it raises the connectivity
			// toast and never sets an adapter.
			AppSharedPreference.removeKey(RuntimeEnvironment.getApplication(), "ACTIONS_DATA");
			ActionActivity none = groupChild();
			Host.settle(() -> ShadowToast.showedToast("Google Cloud Messaging faced a connectivity problem"));
			assertNull(none.getListAdapter());
		} finally {
			// The backend is restarted even if an assertion fails, so later tests still have their
			// server.
			Host.startBackend();
		}
	}

	@Test
	public void webViewLoadsLinksAndPdfLinksGoToAViewer() throws Exception {
		ActionActivity actions = actionsTab();
		WebView pdf = open(tap(actions, "Our Platform (PDF)")).findViewById(R.id.webView);
		// Without a PDF viewer on the device, a PDF link is loaded in the web view through the
		// online viewer, with the document URL percent-encoded as its url parameter.
		assertEquals("http://docs.google.com/viewer?url=http%3A%2F%2Fclient.backend.example%2Fdocs%2Fplatform.pdf",
				shadowOf(pdf).getLastLoadedUrl());

		// With a PDF viewer on the device, the first tap downloads the PDF behind its dialog, then opens it in the viewer.
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
		pdfs.addCategory(Intent.CATEGORY_DEFAULT);
		pdfs.addDataType("application/pdf");
		// Registering a viewer activity with a filter for application/pdf makes the device resolve
		// PDF views, which switches the app to downloading the file.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
		Activity downloading = open(tap(actions, "Our Platform (PDF)"));
		List<String> progress = new ArrayList<String>();
		Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), progress);
		assertTrue(progress.toString(), progress.contains("Downloading PDF"));
		assertFalse(downloading.isFinishing());
		// While the download is pending, the screen stays open and no viewer intent has been
		// started.
		assertNull(next());
		// Host.runDownloads completes the pending download; only then does the screen finish, its
		// dialog close and the viewer intent start.
		Host.runDownloads();
		assertTrue(downloading.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("platform.pdf", view.getData().getLastPathSegment());
		// The viewer is given a local file named after the last path segment of the link, and it
		// must have content.
		assertTrue(new File(view.getData().getPath()).length() > 0);

		WebView web = open(tap(actions, "Volunteer Shifts")).findViewById(R.id.webView);
		assertEquals("http://client.backend.example/pages/volunteer.html", shadowOf(web).getLastLoadedUrl());
		// Inside a web page, a link ending in a PDF path, even with a query such as ?v=2, is
		// handed off as a started intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://client.backend.example/docs/platform.pdf?v=2");
		assertEquals(Uri.parse("http://client.backend.example/docs/platform.pdf?v=2"), next().getData());
		// A plain page link stays in the same web view and becomes its last loaded URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://client.backend.example/pages/events.html");
		assertEquals("http://client.backend.example/pages/events.html", shadowOf(web).getLastLoadedUrl());
	}

	/** The ACTION tab's list, started from TabHome once the home data has landed. */
	private static ActionActivity actionsTab() {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		Host.settle(() -> AppProperties.getHomeInfo(home) != null);
		home.getTabHost().setCurrentTab(1);
		// The child list is read from the group's static group field, so this works only after the
		// tab switch has created it.
		ActionActivity actions = (ActionActivity) ActionGroup.group.getLocalActivityManager().getActivity("ActionActivity");
		Host.settle(() -> actions.getListAdapter() != null && actions.getListAdapter().getCount() > 0);
		return actions;
	}

	/**
	 * Builds the group directly, without TabHome, so no home info is loaded first; used when the
	 * backend is down.
	 */
	private static ActionActivity groupChild() {
		ActionGroup group = Robolectric.buildActivity(ActionGroup.class).setup().get();
		return (ActionActivity) group.getLocalActivityManager().getActivity("ActionActivity");
	}

	private static List<String> titles(ListActivity list) {
		List<String> titles = new ArrayList<String>();
		// Titles are read by building each row view from the adapter, so this reflects what the
		// rows show, not the underlying data.
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			titles.add(((TextView) row(list, i).findViewById(R.id.lstTitle)).getText().toString());
		}
		return titles;
	}

	private static View row(ListActivity list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/**
	 * The title must be in the list; a missing one gives indexOf -1, which is passed straight to
	 * getView.
	 */
	private static View row(ListActivity list, String title) {
		return row(list, titles(list).indexOf(title));
	}

	/** Taps the row with that title and returns the intent the app started, if any. */
	private static Intent tap(ListActivity list, String title) {
		int position = titles(list).indexOf(title);
		// The row position is also used as the item id.
		list.getListView().performItemClick(row(list, position), position, position);
		// Settles with a condition that is already true before reading the next started intent,
		// which is null when the tap started nothing.
		Host.settle(() -> true);
		return next();
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Activity open(Intent intent) throws Exception {
		// The activity class is loaded by name from the intent's component, so open works only for
		// intents that name an Activity subclass.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		Host.settle(() -> true);
		return activity;
	}

	private static void setHomeInfo(Activity activity, String json) {
		// Parses the JSON into a HomeInfoBean and stores it as the session home info, replacing
		// whatever the app had loaded.
		AppProperties.saveHomeInfoSession(activity, new Gson().fromJson(json, HomeInfoBean.class));
	}
}
