/*
 * Tests the news tab: the feed's header and list, opening a story, browsing its page, sharing it,
 * the disabled-app dialog, which image each story shows, and the fallback to cached data when the
 * backend fails. openNews builds TabHome and takes NewsActivity from the NewsGroup that TabHome
 * starts on. Image checks use assertSame against news.imageLoader.getBitmap, so they hold only
 * when the loader hands back the very bitmap the view shows. The failure test swaps the backend on
 * port 80 for a server of its own and starts the normal backend again afterwards.
 */
package com.norsanix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norsanix.backend.BackendServer;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
	/**
	 * Base address of the backend's static files, used to build image and page URLs.
	 */
	private static final String WWW = "http://client.backend.example/";

	@BeforeClass
	public static void backend() {
		Host.startBackend();
	}

	@Test
	public void showsTheFeedAndOpensATappedStory() throws Exception {
		NewsActivity news = openNews();
		ImageView banner = news.findViewById(R.id.top);
		TwoWayView list = news.findViewById(R.id.newslist);
		// Waits for list rows, a banner bitmap, and a first row icon that is no longer the
		// placeholder.
		Host.settle(() -> list.getChildCount() > 0 && shown(banner) != null && loaded(news, list.getChildAt(0).findViewById(R.id.lstIcon)));

		// The default screen size gets the medium banner; the xlarge test expects the large one.
		assertSame(news.imageLoader.getBitmap(WWW + "img/banner_med.png"), shown(banner));
		// The first story fills the header block apart from the list; the list holds the remaining
		// stories.
		assertEquals(Arrays.asList("June 02, 2025", "Campaign Opens New Headquarters",
				"The campaign opened its new headquarters downtown this week, with room for a hundred volunteers."),
				texts(news.findViewById(R.id.llFirstNews)));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(Arrays.asList("May 28, 2025", "Volunteers Knock on 10,000 Doors"), texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("May 21, 2025", "Town Hall on Local Schools"), texts(list.getChildAt(1)));

		// Tapping the first list row starts the story screen, which is built from the intent it
		// started.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Application app = RuntimeEnvironment.getApplication();
		StaticWebViewActivity story = Robolectric
				.buildActivity(StaticWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Volunteers Knock on 10,000 Doors", ((TextView) story.findViewById(R.id.name)).getText().toString());
		String page = shadowOf((WebView) story.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<div id=\"app_date\">May 28, 2025</div>")
				&& page.contains("our volunteers knocked on ten thousand doors across the district."));

		story.findViewById(R.id.tvreadmore).performClick();
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewClientActivity.class.getName(), more.getComponent().getClassName());
		// Read more passes the story's page URL through the urlToOpen extra.
		assertEquals(WWW + "feed/story2.html", more.getStringExtra("urlToOpen"));
		WebViewClientActivity storyPage = Robolectric.buildActivity(WebViewClientActivity.class, more).setup().get();
		WebView web = storyPage.findViewById(R.id.webView);
		assertEquals(WWW + "feed/story2.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(WWW + "feed/story2.html"); // the renderer's history
		shadowOf(web).pushEntryToHistory(WWW + "feed/story3.html");
		storyPage.findViewById(R.id.ivbackward).performClick();
		// Back, forward and refresh are each checked by one call to the web view.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		storyPage.findViewById(R.id.ivforward).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		storyPage.findViewById(R.id.ivrefresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		storyPage.findViewById(R.id.ivreadmore).performClick();
		// The read-more icon on the page screen opens the same URL through an intent that carries
		// it as data.
		assertEquals(Uri.parse(WWW + "feed/story2.html"), shadowOf(app).getNextStartedActivity().getData());

		story.findViewById(R.id.ivshare).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Volunteers Knock on 10,000 Doors", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared stream is a file URI; decoding that file must give pixels equal to the
		// story's image.
		try (InputStream in = new FileInputStream(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			assertTrue(BitmapFactory.decodeStream(in).sameAs(news.imageLoader.getBitmap(WWW + "feed/story2.png")));
		}

		// Saving home info with app_disabled true makes the next story tap show an unavailable
		// dialog instead of opening the story.
		AppProperties.saveHomeInfoSession(app, new Gson().fromJson("{\"app_disabled\":true}", HomeInfoBean.class));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AlertDialog unavailable = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Temporarily Unavailable", shadowOf(unavailable).getTitle().toString());
		// A device's window manager refuses a dialog without an activity's window token.
		assertNotNull(unavailable.getWindow().getAttributes().token);
	}

	/** Enclosure, then description (its image last), then content, then the linked page between the feed's markers. */
	@Test
	public void eachStoryShowsTheFirstImageItsSearchFinds() {
		NewsActivity news = openNews();
		ImageView header = news.findViewById(R.id.lstIconFirst);
		TwoWayView list = news.findViewById(R.id.newslist);
		// Waits for exactly three visible rows and for the header and each row icon to show a real
		// image.
		Host.settle(() -> list.getChildCount() == 3 && loaded(news, header)
				&& loaded(news, list.getChildAt(0).findViewById(R.id.lstIcon))
				&& loaded(news, list.getChildAt(1).findViewById(R.id.lstIcon))
				&& loaded(news, list.getChildAt(2).findViewById(R.id.lstIcon)));

		assertSame(news.imageLoader.getBitmap(WWW + "feed/story1.png"), shown(header));
		// Rows 0, 1 and 2 should show story2, story3 and story4; each file name is used as the
		// failure message.
		String[] images = { "story2.png", "story3.png", "story4.png" };
		for (int i = 0; i < images.length; i++) {
			assertSame(images[i], news.imageLoader.getBitmap(WWW + "feed/" + images[i]),
					shown(list.getChildAt(i).findViewById(R.id.lstIcon)));
		}
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void anErrorStatusShowsTheCachedScreenWithItsFeed() throws Exception {
		// Seeds the cached info from the stub file, so the screen has data to show when the
		// download fails.
		AppSharedPreference.putData(RuntimeEnvironment.getApplication(), "INFO_DATA",
				new String(Files.readAllBytes(Paths.get("stubs/backend/data/campaign.json")), StandardCharsets.UTF_8));
		// Frees port 80 so the failing server below can bind it.
		BackendServer.start(80).stop();
		HttpServer failing = HttpServer.create(new InetSocketAddress(80), 0);
		// Every API call gets status 500 with no body, since a length of -1 sends none.
		failing.createContext("/api/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		// Static files are still served from the stub www folder, so the banner and story images
		// load.
		failing.createContext("/", ex -> {
			byte[] file = Files.readAllBytes(Paths.get("stubs/backend/data/www" + ex.getRequestURI().getPath()));
			ex.sendResponseHeaders(200, file.length);
			ex.getResponseBody().write(file);
			ex.close();
		});
		failing.start();
		try {
			NewsActivity news = openNews();
			ImageView banner = news.findViewById(R.id.top);
			TwoWayView list = news.findViewById(R.id.newslist);
			Host.settle(() -> list.getAdapter() != null && shown(banner) != null);

			assertTrue(ShadowToast.showedToast("Could not download latest data"));
			// Under the xlarge qualifier, the banner is the large image.
			assertSame(news.imageLoader.getBitmap(WWW + "img/banner_large.png"), shown(banner));
			assertEquals("Campaign Opens New Headquarters",
					((TextView) news.findViewById(R.id.lstTitleFirst)).getText().toString());
			// The list is still built from the cached feed.
			assertEquals(4, list.getAdapter().getCount());

			// No answer at all is a failed download too.
			failing.stop(0);
			ShadowToast.reset();
			openNews();
			// A condition that always holds, so this only lets pending work run once before the
			// toast is checked.
			Host.settle(() -> true);
			assertTrue(ShadowToast.showedToast("Could not download latest data"));
		} finally {
			// Brings back the normal backend for the tests that follow.
			failing.stop(0);
			Host.startBackend();
		}
	}

	private static NewsActivity openNews() {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// TabHome's current activity is the NewsGroup, from which the news screen is taken by
		// name.
		return (NewsActivity) ((NewsGroup) home.getLocalActivityManager().getCurrentActivity())
				.getLocalActivityManager().getActivity("NewsActivity");
	}

	private static Bitmap shown(ImageView view) {
		// Null unless the view shows a bitmap drawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** The view shows an image other than the feed's placeholder. */
	private static boolean loaded(NewsActivity news, ImageView view) {
		// Bitmaps are compared by identity with the placeholder, so an image equal in pixels but a
		// different object still counts as loaded.
		return shown(view) != null && news.placeHolderBitmap != null && shown(view) != news.placeHolderBitmap;
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		Host.texts(root, texts);
		return texts;
	}
}
