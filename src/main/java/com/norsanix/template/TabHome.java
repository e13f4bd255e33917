/*
 * Hosts four tabs, each showing a group activity as its content, with inflated icon-and-text
 * indicator views. The selected tab is tinted with a colour parsed from stored home data and every
 * other tab is greyed; this is redone at start, on each tab change, and whenever a local
 * "mainInfo" broadcast carrying "updateInfo" arrives while the activity is resumed. Each tab
 * change also sends its own "mainInfo" broadcast with message "data".
 */
package com.norsanix.template;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.HomeDataBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;

public class TabHome extends TabActivity  {
	TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);

		Resources res = getResources();
		tabHost = getTabHost();  

		// Each tab's content is an Intent naming a group activity; the spec tags such as "News"
		// identify the tab, while the indicator text is the upper-case label.
		Intent intent = new Intent().setClass(this, NewsGroup.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("News").setIndicator(createTabView(tabHost.getContext(), "NEWS", res.getDrawable(R.drawable.ic_tab_news))).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ActionGroup.class);
		spec = tabHost.newTabSpec("Action").setIndicator(createTabView(tabHost.getContext(), "ACTION", res.getDrawable(R.drawable.ic_tab_action))).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, EventsGroup.class);
		spec = tabHost.newTabSpec("Events").setIndicator(createTabView(tabHost.getContext(), "EVENTS", res.getDrawable(R.drawable.ic_tab_events))).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, AboutGroup.class);
		spec = tabHost.newTabSpec("About").setIndicator(createTabView(tabHost.getContext(), "ABOUT", res.getDrawable(R.drawable.ic_tab_about))).setContent(intent);
		tabHost.addTab(spec);

		// Tints the first, selected tab before any change event has fired.
		setTabColor(tabHost);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
		    @Override
		    public void onTabChanged(String tabId)
		    {
		    	broadcastIntent();
		        setTabColor( tabHost );
		    }
		});
		Log.d("Start", "Setting tab 0 as default");

	} 
	/**
	 * setTabColor relies on this layout: the root is cast to LinearLayout and must contain
	 * tabsImage and tabsText.
	 */
	private static View createTabView(final Context context, final String text, final Drawable imgTab) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		ImageView tabsImage = (ImageView) view.findViewById(R.id.tabsImage);
		tabsImage.setImageDrawable(imgTab);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}




	/**
	 * Errors from sending are printed and dropped, so a tab change still goes on to retint.
	 */
	public void broadcastIntent() {
	    try {
	        Intent intent = new Intent("mainInfo");
	        intent.putExtra("message", "data");
	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }catch(Exception e) {
	        System.out.println(e);
	    }
	}

	/**
	 * This receiver also gets the "data" broadcasts from broadcastIntent, since both use the
	 * "mainInfo" action; only the message "updateInfo" leads to a repaint.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String message = intent.getStringExtra("message");
	        Log.d("receiver", "Got message: " + message);

	        if(message.equals("updateInfo")) {
	        	setTabColor( tabHost );
	        }
	    }
	};

	@Override
	protected void onResume() {
		// Registering in onResume and unregistering in onPause limits colour updates to while this
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("mainInfo"));
		super.onResume();
	}
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * Sets every tab's height to 80% of the first tab's layout height, e.g. 100 becomes 80; a
	 * WRAP_CONTENT height of -2 gives (int) -1.6 = -1, which is MATCH_PARENT.
	 */
	public void setTabHeight( TabHost tabhost ) 
	{
	    double height = tabhost.getTabWidget().getChildAt(0).getLayoutParams().height;

	    for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++)
	    {
	        tabhost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (height*0.8);
	        TextView tv = (TextView) ((LinearLayout) tabhost.getTabWidget().getChildAt(i)).findViewById(R.id.tabsText);
	        tv.setTextSize(12.0f);
	    }     
	    
	    setTabColor(tabhost);
	}
	/**
	 * Greys every icon and label first, then tints only the current tab; GetCustomColor runs twice
	 * here, re-reading preferences each time.
	 */
	public void setTabColor(TabHost tabhost) 
	{
	    for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++)
	    {
        	LinearLayout linearLayout = (LinearLayout)  tabhost.getTabWidget().getChildAt(i);
			ImageView tabIcon = (ImageView) linearLayout.findViewById(R.id.tabsImage);
			tabIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			TextView tabhostText = (TextView) linearLayout.findViewById(R.id.tabsText);
			tabhostText.setTextColor(Color.GRAY);
	    }   
	    LinearLayout linearLayout = (LinearLayout)  tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab());
		ImageView tabIcon = (ImageView) linearLayout.findViewById(R.id.tabsImage);
		tabIcon.setColorFilter(GetCustomColor(), PorterDuff.Mode.MULTIPLY);
		TextView tabhostText = (TextView) linearLayout.findViewById(R.id.tabsText);
		tabhostText.setTextColor(GetCustomColor());
	}

	/**
	 * Unlike the copy in StaticWebViewActivity, this caches nothing: each call re-reads and
	 * re-parses INFO_DATA and saves the home info session again, returning black when no data is
	 * stored or parsing throws.
	 */
	int GetCustomColor(){
		int colorVal = 0;
		//Parse info from Home data from Shared Preference
		String info_data =AppSharedPreference.getData(this.getApplicationContext(), "INFO_DATA",null);
		if (AppProperties.isNull(info_data)) {
			colorVal = Color.BLACK;
		} else {
			try{
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();
				HomeDataBean homeDataBean;
				homeDataBean = gson.fromJson(info_data, HomeDataBean.class);
				AppProperties.saveHomeInfoSession(TabHome.this,homeDataBean.getInfo());
				HomeInfoBean infoBean = homeDataBean.getInfo();
				System.out.println("Color "+infoBean.getColor());
				if (infoBean == null) {
					colorVal = Color.BLACK;
				} else {
					colorVal = infoBean.getColorInt();
				}
	
			}catch (Exception ne) {
				ne.printStackTrace();
				colorVal = Color.BLACK;
			}
		}
		return colorVal;
	}
}
