package com.norsanix.template;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

/**
 * Hosts EventsActivity and its child screens in one tab, keeping a stack of activity ids so back
 * returns to the previous screen instead of leaving the tab.
 */
public class EventsGroup  extends ActivityGroup {

	/**
	 * Static so child activities can reach the group to push views; it is reassigned on every
	 * onCreate.
	 */
	public static EventsGroup group;
    private ArrayList<String> history;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
        history = new ArrayList<String>();
        group = this;
        
        // Start the root activity within the group and get its view
        View view = getLocalActivityManager().startActivity("EventsActivity",
                    new Intent(this, EventsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    .getDecorView();
        
        // Replace the view of this ActivityGroup
        replaceView(view,"EventsActivity");
        
    }
    
    /**
     * Records the given activity in the history and shows its view.
     */
    public void replaceView(View v,String activityID) {
        // Adds this one to history
        history.add(activityID);
        // Changes this Groups View to the new View.
        setContentView(v);
     }
    protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}
    /**
     * When user use the back key, this will check if there is a previous
     * activity. When there is a previous one, it will reset to that previous
     * activity.
     */
    public void back() {
        if(history.size() > 0) {
            
        	// Drops the current screen's id; the new top becomes the screen to show.
        	history.remove(history.size()-1);
        	
        	if(history.size()>0)
            {
                LocalActivityManager manager = getLocalActivityManager();
                
                String lastActivityID = history.get(history.size() -1);
                
                // Restarting the recorded id with CLEAR_TOP brings back the existing instance
                // instead of stacking a new one.
                Window w = manager.startActivity(lastActivityID, 
                        manager.getActivity(lastActivityID).getIntent()
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                setContentView(w.getDecorView());
            }else{
            	// Only the root screen was left, so back closes the group.
            	this.finish();
            }
        }
        else {
            this.finish();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Routed through the static reference, which is this instance unless another group was
    	// created later.
    	group.back();
        return;
    }
}
