/*
 * Hosts embedded activities in one window, tracking their ids on a history stack; the last id is
 * the one on screen. Back pops the current id and restarts the one before it, or finishes the
 * group when none is left.
 */
package com.norsanix.template;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class NewsGroup extends ActivityGroup {
	/**
	 * Assigned in onCreate and used by onBackPressed, so it refers to the most recently created
	 * group.
	 */
	public static NewsGroup group;
	
	private ArrayList<String> history;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.history = new ArrayList<String>();
		group = this;
		// Starts NewsActivity with CLEAR_TOP and shows its window's decor view as the group's
		// content.
		View view = getLocalActivityManager().startActivity("NewsActivity",new Intent(this,NewsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		this.replaceView(view, "NewsActivity");
	}
	
	public void replaceView(View v, String activityID) {
		this.history.add(activityID);
		setContentView(v);
	}
	
	/**
	 * With history ["NewsActivity","Detail"], back shows NewsActivity again using its stored
	 * intent; a second back empties the stack and finishes.
	 */
	public void back() {
		if (history.size() > 0) {
			history.remove(history.size() - 1);
		    if (history.size() > 0) {
			        LocalActivityManager manager = getLocalActivityManager();
			        String lastActivityID = history.get(history.size() - 1);
			        Window window = manager.startActivity(lastActivityID,
			                manager.getActivity(lastActivityID).getIntent().addFlags(
			                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
			        setContentView(window.getDecorView());
			
			    } else {
			        finish();
			    }
			} else {
			    finish();
			}
	}
	
	@Override
	public void onBackPressed() {
		group.back();
	}
}
