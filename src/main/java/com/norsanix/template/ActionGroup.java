/*
 * Hosts ActionActivity as an embedded local activity and keeps a stack of local activity ids, so
 * that back navigation can restore earlier embedded screens or close the group.
 */
package com.norsanix.template;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class ActionGroup extends ActivityGroup{
	   
	/**
	 * Set to the most recently created instance, and onBackPressed routes through it.
	 */
	public static ActionGroup group;
	private ArrayList<String> history;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<String>();
		group = this;
		Window w = getLocalActivityManager().startActivity("ActionActivity", 
				new Intent(this, ActionActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		View view = w.getDecorView();
		replaceView(view,"ActionActivity");
	}
    
    /**
     * Each shown view pushes its id. back() later pops from this list.
     */
    public void replaceView(View v,String activityID) {
		    history.add(activityID);
		    setContentView(v);
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * With history [A, B] this pops B and restarts A from its stored intent. With [A] the stack
     * empties and the group finishes.
     */
    public void back() {
		    if(history.size() > 0) {
		   
		        history.remove(history.size()-1);
		        if(history.size() > 0) {
		           LocalActivityManager mgr = getLocalActivityManager();
		           String lastActivityID = history.get(history.size()-1);
		           Window w = mgr.startActivity(lastActivityID, mgr.getActivity(lastActivityID).getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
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
		return;
	}
}
