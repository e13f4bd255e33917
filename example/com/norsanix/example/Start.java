/*
 * Drives one full launch of the app in a single Robolectric test with native graphics. Order
 * matters here: the backend and the device id are set up before TabHome is built, because the news
 * screen is only reached after TabHome's setup. The news activity is then looked up by its tag
 * through the static NewsGroup.group's activity manager. Texts and the screenshot are taken only
 * after Host.settle has returned on the loaded-images condition.
 */
package com.norsanix.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.norsanix.host.Host;
import com.norsanix.template.NewsGroup;
import com.norsanix.template.R;
import com.norsanix.template.TabHome;

/**
 * The start command (README): brings up the backend stand-in, launches TabHome as the launcher would, lets the
 * first downloads and the stories' images land, then prints the texts of the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.startBackend();
		// A device has its id; Robolectric's has none.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"9774d56d682e549c");
		// setup() runs create, start and resume, so the tab host and the news group it holds exist
		// before the next line reads them.
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// LocalActivityManager.getActivity returns null when no activity with this tag has been
		// started.
		Activity news = NewsGroup.group.getLocalActivityManager().getActivity("NewsActivity");
		TwoWayView list = news.findViewById(R.id.newslist);
		// The condition rebuilds its image list on each check, so rows the list adds while waiting
		// are counted too.
		Host.settle(() -> {
			// The header story's icon lives outside the list and is checked with one lstIcon per
			// visible row; three rows give four images.
			List<ImageView> images = new ArrayList<>(List.of(news.findViewById(R.id.lstIconFirst)));
			for (int i = 0; i < list.getChildCount(); i++) {
				images.add(list.getChildAt(i).findViewById(R.id.lstIcon));
			}
			// The field is private, so it is read by reflection; an icon still showing this very
			// object counts as not loaded.
			Bitmap placeholder = ReflectionHelpers.getField(news, "placeHolderBitmap");
			// This passes only when the list has a row, the placeholder exists, and each drawable
			// is a BitmapDrawable whose bitmap is a different object from the placeholder. An
			// empty list never passes.
			return list.getChildCount() > 0 && placeholder != null && images.stream().allMatch(image ->
					image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != placeholder);
		});
		List<String> texts = new ArrayList<>();
		Host.texts(home.getWindow().getDecorView(), texts);
		System.out.println("Screen texts:");
		texts.forEach(text -> System.out.println("  " + text));
		// mkdirs creates the directory when it is missing and does nothing when it exists, so the
		// PNG has somewhere to go.
		new File("target").mkdirs();
		Host.screenshot(home, "target/start.png");
		System.out.println("Screenshot: target/start.png");
	}
}
