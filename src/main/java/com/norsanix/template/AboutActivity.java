/*
 * Builds a two-tab screen whose title bar, divider line and selected tab label take one color read
 * from cached JSON. onCreate reads an optional page title, colors the header through
 * GetCustomColor, adds the Information and Connect tabs, each hosting its own activity, and then
 * paints the tab labels. On every tab change it sends a local "my-event" broadcast and repaints
 * the labels; AboutConnectActivity listens for that action while it is resumed and reloads its
 * data. GetCustomColor keeps its result in customColor, so the JSON is parsed again only while the
 * resolved color is 0.
 */
package com.norsanix.template;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.HomeDataBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;

public class AboutActivity extends TabActivity {
	TabHost tabHost;
	private LinearLayout lltitle;
	/**
	 * Zero means the color is not resolved yet; GetCustomColor fills it on first use, and its
	 * fallback Color.BLACK is nonzero, so the fallback is kept as well.
	 */
	private int customColor = 0;
	private String pageTitle = "ABOUT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_tab);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Keeps the default "ABOUT" when the extras lack a "pageTitle" entry.
			pageTitle = b.getString("pageTitle", pageTitle);
		}

		lltitle = (LinearLayout) findViewById(R.id.lltitle);
		// The first call parses the cached JSON and stores the home info session; later calls
		// return the stored color.
		lltitle.setBackgroundColor(GetCustomColor());

		View viewLine = findViewById(R.id.viewLine);
		viewLine.setBackgroundColor(GetCustomColor());
		TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvtitle.setText(pageTitle);

		tabHost = getTabHost();
		TabHost.TabSpec spec; // Reusable TabSpec for each tab.
		Intent intent; // Reusable Intent for each tab.

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, AboutInformationGroup.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("Information").setIndicator(createTabView(tabHost.getContext(), "INFORMATION")).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, AboutConnectGroup.class);
		spec = tabHost.newTabSpec("Connect").setIndicator(createTabView(tabHost.getContext(), "CONNECT")).setContent(intent);
		tabHost.addTab(spec);
		// Labels are painted only after both tabs exist, because setTabColor walks every child of
		// the tab widget and indexes the current tab.
		setTabColor(tabHost);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The broadcast goes out before the repaint; any receiver registered for
				// "my-event" runs its refresh, and the "message" extra is always the fixed text
				// "data".
				broadcastIntent();
				setTabColor(tabHost);
			}
		});

		Log.d("Start", "Setting tab 0 as default");
	}

	private static View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.about_tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	public void broadcastIntent() {
		try {

			Intent intent = new Intent("my-event");
			intent.putExtra("message", "data");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} catch (Exception e) {
			// A failed broadcast is only printed, and the tab change still repaints the labels.
			System.out.println(e);

		}
	}

	/**
	 * Shrinks every tab to 80% of the first tab's layout height, read once before the loop, so 60
	 * px becomes 48 for all tabs; calling it again shrinks them again, to 38.
	 */
	public void setTabHeight(TabHost tabhost) {

		double height = tabhost.getTabWidget().getChildAt(0).getLayoutParams().height;
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			// The cast truncates, so 0.8 × 55 = 44.0 becomes 44, and 0.8 × 57 = 45.6 becomes 45.
			tabhost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (height * .80);
			TextView tabhostText = (TextView) ((LinearLayout) tabhost.getTabWidget().getChildAt(i)).findViewById(R.id.tabsText);
			tabhostText.setTextSize(12);
		}
		setTabColor(tabhost);

	}

	/**
	 * Works in two passes, graying every label and then coloring the current one, so exactly one
	 * label is highlighted; each indicator must be a LinearLayout holding tabsText, as
	 * createTabView builds it.
	 */
	public void setTabColor(TabHost tabhost) {
		LinearLayout linearLayout;

		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			linearLayout = (LinearLayout) tabhost.getTabWidget().getChildAt(i);
			TextView tabhostText = (TextView) linearLayout.findViewById(R.id.tabsText);
			tabhostText.setTextColor(Color.GRAY);

		}
		linearLayout = (LinearLayout) tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab());
		TextView tabhostText = (TextView) linearLayout.findViewById(R.id.tabsText);
		tabhostText.setTextColor(GetCustomColor());
	}

	/**
	 * Returns the cached color or resolves it from the "INFO_DATA" preference, giving black when
	 * nothing is stored or parsing fails.
	 */
	int GetCustomColor() {
		if (this.customColor != 0) {
			return this.customColor;
		}
		String json = AppSharedPreference.getData(this.getApplicationContext(), "INFO_DATA", null);
		// The null default passed above means a missing key and an empty value both take this
		// branch.
		if (AppProperties.isNull(json)) {
			this.customColor = Color.BLACK;
		} else {

			// Any exception thrown while parsing or reading the info bean is caught below and
			// leaves the color black.
			try {
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();
				HomeDataBean homeDataBean = gson.fromJson(json, HomeDataBean.class);
				// Parsing also stores the info bean through AppProperties, so resolving the color
				// has that side effect on the first call.
				AppProperties.saveHomeInfoSession(this, homeDataBean.getInfo());
				HomeInfoBean infoBean = homeDataBean.getInfo();
				System.out.println("Color " + infoBean.getColor());
				if (infoBean == null) {
					this.customColor = Color.BLACK;
				} else {
					this.customColor = infoBean.getColorInt();
				}

			} catch (Exception e) {
				e.printStackTrace();
				this.customColor = Color.BLACK;
			}

		}

		return this.customColor;
	}
}
