package com.norsanix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.beans.IEventBean;
import com.norsanix.beans.NBEventBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	private static HomeInfoBean info(String json) {
		return new Gson().fromJson(json, HomeInfoBean.class);
	}

	@Test
	public void homeInfoSavedByOneActivityIsReadByALaterOneWithItsSwitches() {
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		Activity later = Robolectric.buildActivity(Activity.class).create().get();
		assertNull(AppProperties.getHomeInfo(later));
		assertFalse(AppProperties.getAppDisabled(later));
		assertFalse(AppProperties.isAppNationBuilder(later));

		AppProperties.saveHomeInfoSession(first, info("{\"campaign_name\":\"Vote Lee\",\"app_disabled\":true,"
				+ "\"nation_builder\":true,\"api_emails\":\"a@x.org, b@x.org\"}"));
		assertEquals("Vote Lee", AppProperties.getHomeInfo(later).getCampaign_name());
		assertTrue(AppProperties.getAppDisabled(later));
		assertTrue(AppProperties.isAppNationBuilder(later));
		assertArrayEquals(new String[] { "a@x.org", "b@x.org" }, AppProperties.getApiEmails(later));

		AppProperties.saveHomeInfoSession(first, info("{\"app_disabled\":false,\"nation_builder\":false}"));
		assertFalse(AppProperties.getAppDisabled(later));
		assertFalse(AppProperties.isAppNationBuilder(later));
		assertEquals(0, AppProperties.getApiEmails(later).length);
	}

	@Test
	public void colourTextBecomesAColourAndBadTextThrowsForTheCallersFallback() {
		assertEquals(0xFF1F4E9A, info("{\"color\":\"#1F4E9A\"}").getColorInt());
		for (String bad : new String[] { "{\"color\":\"blue-ish\"}", "{}" }) {
			try {
				info(bad).getColorInt();
				throw new AssertionError("no exception for " + bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void emailsSplitAndAddressPartsJoin() {
		assertEquals(Arrays.asList("a@x.org", "b@x.org"), AppProperties.splitEmails(" a@x.org ;; b@x.org;", ";"));
		assertEquals(0, AppProperties.splitEmails(null, ",").size());
		assertEquals(0, AppProperties.splitEmails("  ", ",").size());
		assertEquals("1 Main St, Suite 2", AppProperties.appendComma("1 Main St", "Suite 2"));
		assertEquals("1 Main St", AppProperties.appendComma("1 Main St", ""));
		assertEquals("Suite 2", AppProperties.appendComma(null, "Suite 2"));
		assertEquals("", AppProperties.appendComma("", null));
	}

	@Test
	public void nationBuilderEventsSortByStartTimeMissingAndUnparseableLast() {
		List<IEventBean> events = new ArrayList<IEventBean>();
		for (String start : new String[] { "soon", "2026-12-20T18:30:00-0500", null, "2026-12-20T18:00:00-0600",
				"2026-12-19T09:00:00-0500" }) {
			events.add(new Gson().fromJson(new Gson().toJson(Collections.singletonMap("start_time", start)),
					NBEventBean.class));
		}
		Collections.sort(events, new EventsDateComparator());
		List<String> order = new ArrayList<String>();
		for (IEventBean event : events) {
			order.add(((NBEventBean) event).getStart_time());
		}
		assertEquals(Arrays.asList("2026-12-19T09:00:00-0500", "2026-12-20T18:30:00-0500",
				"2026-12-20T18:00:00-0600"), order.subList(0, 3));
		assertTrue(order.subList(3, 5).containsAll(Arrays.asList("soon", null)));
	}
}
