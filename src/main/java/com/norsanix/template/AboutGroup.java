/*
 * Hosts AboutActivity as the root of an ActivityGroup and records each embedded activity's ID in
 * history, so back can return to the previous screen. onCreate publishes the static group, which
 * lets child screens call group.replaceView to push a view.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class AboutGroup extends ActivityGroup {
	public static AboutGroup group;
	private ArrayList<String> history;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<String>();
		group = this;
		Intent rootIntent = new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		View view = getLocalActivityManager().startActivity("AboutActivity", rootIntent).getDecorView();
		replaceView(view,"AboutActivity");
	}
	public void replaceView(View v,String activityID) {
		history.add(activityID);
		setContentView(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Pops the top ID and restarts the new top from its own stored intent with
	 * FLAG_ACTIVITY_CLEAR_TOP. For example, history [AboutActivity, X] becomes [AboutActivity] and
	 * the root view shows again; popping the last entry finishes the group.
	 */
	public void back() {
		if(history.size() > 0) {
			history.remove(history.size()-1); 
			if(history.size() > 0) { 
				LocalActivityManager mgr = getLocalActivityManager();
				String lastActivityID = history.get(history.size()-1);
				Activity parentActivity = mgr.getActivity(lastActivityID);
				Intent intent = parentActivity.getIntent();
				Window w = mgr.startActivity(lastActivityID, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				setContentView(w.getDecorView());
			}
			else {
				finish();
			}	  	
		}   
		else {
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		group.back();
	};
}
