/*
 * Checks TabHome's tabs under Robolectric against the backend started once for the class. The tab
 * labels and the current tab's colour come from the stored INFO_DATA, and the test follows a
 * switch from the first tab to EVENTS, the colour change and a local "mainInfo" broadcast.
 */
package com.norsanix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norsanix.common.AppSharedPreference;
import com.norsanix.host.Host;

@RunWith(RobolectricTestRunner.class)
public class TabHomeTest {
	@BeforeClass
	public static void backend() {
		Host.startBackend();
	}

	@Test
	public void startsWithFourTabsTheCurrentOneInTheCampaignColour() {
		// The six-digit colour read as opaque gives 0xFF1F4E9A, the value the current tab's text
		// must carry.
		AppSharedPreference.putData(RuntimeEnvironment.getApplication(), "INFO_DATA",
				"{\"info\":{\"color\":\"#1F4E9A\"}}");
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();

		TabWidget tabs = home.getTabHost().getTabWidget();
		assertEquals(4, tabs.getChildCount());
		String[] names = { "NEWS", "ACTION", "EVENTS", "ABOUT" };
		for (int i = 0; i < 4; i++) {
			TextView text = tabs.getChildAt(i).findViewById(R.id.tabsText);
			assertEquals(names[i], text.getText().toString());
			// Only tab 0 is current at start, so every other label is gray.
			assertEquals(i == 0 ? 0xFF1F4E9A : Color.GRAY, text.getCurrentTextColor());
		}
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof NewsGroup);
		assertTrue(((NewsGroup) home.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager()
				.getActivity("NewsActivity") instanceof NewsActivity);

		List<String> broadcasts = new ArrayList<String>();
		// Registered before the tab switch so that it catches any "mainInfo" broadcast that the
		// switch leads to.
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getStringExtra("message"));
			}
		}, new IntentFilter("mainInfo"));
		home.getTabHost().setCurrentTab(2);
		assertEquals(Color.GRAY, ((TextView) tabs.getChildAt(0).findViewById(R.id.tabsText)).getCurrentTextColor());
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof EventsGroup);
		// The broadcast may come later than the switch itself, so the test settles before looking
		// for the "data" message.
		Host.settle(() -> true);
		assertTrue(broadcasts.contains("data"));
	}
}
