/*
 * Shows a list of upcoming events loaded from one of two sources, chosen in onCreate by an app
 * property. On the first path, GetEventsTask posts to a fixed events URL and parses the JSON into
 * eventsList. On the second, GetNBCalendarsTask fetches calendars and keeps the published ones for
 * the configured site slug. It then picks the first and chains GetNBEventsTask, which fetches that
 * calendar's published events for the next three months and sorts them. Both paths write the
 * shared eventsList field and bind it through ListAdapter, and tapping a row opens
 * EventDetailsActivity with that row's bean. When more than one calendar is kept, a context menu
 * switches calendar by setting nBCalendarId and rerunning the events task.
 */
package com.norsanix.template;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.EventBean;
import com.norsanix.beans.EventsDataBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.beans.IEventBean;
import com.norsanix.beans.NBCalendarBean;
import com.norsanix.beans.NBCalendarListBean;
import com.norsanix.beans.NBEventBean;
import com.norsanix.beans.NBEventsListBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.Constants;
import com.norsanix.common.EventsDateComparator;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EventsActivity extends ListActivity {

	/**
	 * Result of whichever load task finished last; the wildcard lets it hold either EventBean or
	 * NBEventBean rows, which ListAdapter tells apart with instanceof.
	 */
	private List<? extends IEventBean> eventsList ;

	private TextView tvCalendarTitle;
	private RelativeLayout calendarSpinner;
	private String pageTitle = "Events";

	/**
	 * Filled on the background thread by GetNBCalendarsTask and read by the context menu, where
	 * each menu item id is an index into this list.
	 */
	private List<NBCalendarBean> nbCalendarsList = new ArrayList<NBCalendarBean>();
	/**
	 * Tint shared by the title bar, the arrow, the calendar title and every row's date box; black
	 * when the home info cannot be read.
	 */
	private int customColor = Color.BLACK ;
	private LinearLayout llTitle;
	private ImageView ivCalendarArrow;
	private boolean nationBuilder = false;
	/**
	 * Sent as calendar_id in the events request; stays 0 until the first kept calendar or a menu
	 * choice sets it.
	 */
	private int nBCalendarId = 0;
	/**
	 * Only logs the "message" extra; registered for "my-event" in onResume and unregistered in
	 * onPause, so it listens only while the activity is in the foreground.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.events);

		Bundle b = getIntent().getExtras();

		nationBuilder = AppProperties.isAppNationBuilder(getApplicationContext());

		if(b !=null){
			// With extras present but no "pageTitle" key the title becomes "ACTIONS"; with no
			// extras at all it keeps the field default "Events".
			pageTitle = b.getString("pageTitle", "ACTIONS");
		}
	
		try {
			// Any exception here, including a null parent or null home info, leaves the colour
			// black.
			customColor = AppProperties.getHomeInfo(getParent()).getColorInt();

		}catch (Exception e) {
			customColor = Color.BLACK ;
		}
		
		llTitle = (LinearLayout)findViewById(R.id.lltitle);
		llTitle.setBackgroundColor(customColor);
		
		TextView tvtitle = (TextView)findViewById(R.id.tvtitle);
		tvtitle.setText(pageTitle);

		ivCalendarArrow = (ImageView)findViewById(R.id.iv_calendar_arrow);
		// MULTIPLY tints the arrow image with the custom colour.
		ivCalendarArrow.setColorFilter(customColor,PorterDuff.Mode.MULTIPLY);

		tvCalendarTitle = (TextView)findViewById(R.id.tv_calendar_title);
		tvCalendarTitle.setTextColor(customColor);

		nationBuilder = AppProperties.isAppNationBuilder(getApplicationContext());

		calendarSpinner = (RelativeLayout)findViewById(R.id.calendars_spinner);

		// Runs last because the task callbacks use tvCalendarTitle and calendarSpinner, which must
		// already be found.
		getData();

	}

	private void getData() {
		if ( nationBuilder ){
			new GetNBCalendarsTask().execute();
		}else{
			new GetEventsTask().execute();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// While the app is flagged as disabled, a tap shows the unavailable dialog instead of
		// opening details.
		boolean appdisabled = AppProperties.getAppDisabled(getApplicationContext());
		if(appdisabled){
			showUnavailable();
		}else{
			// The tag is the bean set by ListAdapter.getView. The flag tells the details screen
			// which bean type it receives.
			IEventBean itemBean = (IEventBean) v.getTag();
			if ( itemBean != null ){
				Intent i = new Intent(this, EventDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("eBean", itemBean);
				bundle.putBoolean("isNationBuilder",nationBuilder);
				i.putExtras(bundle);
				startActivity(i);
			}

		}

	}
	/**
	 * Built on the parent context; it cannot be cancelled by back or an outside touch, only by
	 * Close.
	 */
	public void showUnavailable(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage("We're sorry, this service is not available at this time.");
		builder.setTitle("Temporarily Unavailable").setCancelable(false).setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showConnectionProblem() {
		Toast.makeText(getParent(), "Google Cloud Messaging faced a connectivity problem", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		// Registering MessageReceiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("my-event"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Un register MessageReceiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * Returns the hosting parent when there is one so dialogs attach to the visible window,
	 * otherwise this activity.
	 */
	private Context getClassContext(){
		return this.getParent() != null ? this.getParent() : this;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Group 0 items use the item id directly as the calendar id, unlike the context menu,
		// whose group 100 ids are list indexes.
		if (item.getGroupId() == 0){
			nBCalendarId = item.getItemId();
			new GetNBEventsTask().execute();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Select Calendar");
		// Each calendar gets group 100 and its list index as item id, so onContextItemSelected can
		// map the choice back to nbCalendarsList.
		for (int i = 0; i < nbCalendarsList.size(); i++) {
			menu.add(100, i, 0, nbCalendarsList.get(i).getName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 100){
			// The index is turned into the real calendar id, and the title is updated before the
			// reload starts.
			nBCalendarId = nbCalendarsList.get(item.getItemId()).getId();
			tvCalendarTitle.setText(nbCalendarsList.get(item.getItemId()).getName());
			new GetNBEventsTask().execute();
		}
		// Returns true for every item, so items outside group 100 are also consumed.
		return true;
	}

	/**
	 * Renders one row per event, with a date box tinted in the custom color. A row whose date or
	 * time fails to parse shows them blank.
	 */
	public class ListAdapter extends ArrayAdapter {
		Context c;
		List<? extends IEventBean> items;
		@SuppressWarnings("unchecked")
		public ListAdapter(Context context, int textViewResourceId, List<? extends IEventBean> list) {
			super(context, textViewResourceId, list);
			c = context;
			items = list;

		}
		public int getCount() {
			return items.size();
		}
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row when given one, so every field below must be reset for each
			// position.
			if(v==null){
				LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.event_row, null);
			}

			LinearLayout lstIcon = (LinearLayout) v.findViewById(R.id.lstIcon);
			TextView tvDateMonth = (TextView)v.findViewById(R.id.tv_dt_mn);
			TextView tvDateDay = (TextView)v.findViewById(R.id.tv_dt_dy);
			TextView tvTitle = (TextView)v.findViewById(R.id.tv_title);
			TextView tvLocation = (TextView)v.findViewById(R.id.tv_location);
			TextView tvTime = (TextView)v.findViewById(R.id.tv_time);
			
			// Setting the color of the Rectangle (Starting Date box)
			GradientDrawable bgShape = (GradientDrawable)lstIcon.getBackground();
			// Assumes the row layout gives lstIcon a GradientDrawable background; any other
			// drawable makes this cast throw.
			bgShape.setColor(customColor);

			IEventBean tBean = items.get(position);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

			Date startTime;
			Date startDate;
			SimpleDateFormat formatter1;
			SimpleDateFormat formatter2;
			// EventBean carries separate strings. The yyyy-MM-dd date gives the abbreviated month
			// and the two-digit day, and the time gives a 12-hour form: "18:30:00" becomes "6:30
			// PM". Each part is blanked on its own if it fails to parse.
			if ( tBean instanceof EventBean ){
				EventBean eventBean	= (EventBean) tBean;
				tvTitle.setText(eventBean.getName());
				tvLocation.setText(eventBean.getVenue_name());

				try {
					startDate = formatter.parse(eventBean.getDate_start() );

					formatter1 = new SimpleDateFormat("MMM");
					tvDateMonth.setText(formatter1.format(startDate));

					formatter2 = new SimpleDateFormat("dd");
					tvDateDay.setText(formatter2.format(startDate));

				}catch (ParseException e) {
					e.printStackTrace();
					tvDateMonth.setText("");
					tvDateDay.setText("");
				}

				try {
					formatter1 = new SimpleDateFormat("HH:mm:ss");
					startTime = formatter1.parse(eventBean.getTime_start());

					formatter2 = new SimpleDateFormat("h:mm a");	
					tvTime.setText(formatter2.format(startTime));

				} catch (ParseException e) {

					e.printStackTrace();
					tvTime.setText("");
				}

			}else{
				// for Type object NBEventBean
				NBEventBean eventBean	= (NBEventBean) tBean;

				tvTitle.setText( eventBean.getName());
				// A missing venue shows as an empty location.
				tvLocation.setText(eventBean.getVenue() == null ? "" : eventBean.getVenue().getName());
				
				try {
					// A single timestamp with a zone supplies date, day and time; formatting then
					// uses the device's default time zone.
					formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
					startDate = formatter1.parse(eventBean.getStart_time() );

					formatter2 = new SimpleDateFormat("MMM");
					tvDateMonth.setText(formatter2.format(startDate));

					formatter2 = new SimpleDateFormat("dd");
					tvDateDay.setText(formatter2.format(startDate));

					formatter2 = new SimpleDateFormat("h:mm a");
					tvTime.setText(formatter2.format(startDate));
					
				}catch (ParseException e) {
					// Any parse failure on this path blanks all three date and time fields
					// together.
					e.printStackTrace();
					tvDateMonth.setText("");
					tvDateDay.setText("");
					tvTime.setText("");
				}
			}
			// Read back in onListItemClick to find which event was tapped.
			v.setTag(tBean);
			return v;
		}

	}
	public class GetEventsTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		/**
		 * Starts at 1 and becomes 0 only if the whole background block completes without an
		 * exception.
		 */
		int error = 1;
		String errorMessage = "";
		String serverResponse = "";
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable; it is dismissed first thing in onPostExecute.
			pd = ProgressDialog.show(getClassContext(), "","Loading", true, false);

			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {
			RestClient client = new RestClient(Constants.EVENTS_URL);
			try {

				client.addParam("id", "143");
				client.execute(RequestMethod.POST);

				errorMessage = client.getErrorMessage();
				serverResponse = client.getResponse();

				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create(); 
				// A response that does not parse, or parses to null, throws here or on getEvents
				// and is caught, leaving error at 1.
				EventsDataBean eventsDataBean = gson.fromJson(serverResponse, EventsDataBean.class);

				eventsList = eventsDataBean.getEvents();
				error = 0;
			} catch (Exception e) {

				error = 1;
				serverResponse = "";
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			pd.dismiss();
			// Also fails when the client returned no error message, even if parsing succeeded.
			if(error == 1 || errorMessage == null){
				System.out.println("ErrorMessage = " + errorMessage);
				Toast.makeText(getClassContext(), "Could not load data", Toast.LENGTH_LONG).show();
			}else{
				try{
					// A null list becomes empty so the empty-state dialog shows and the adapter
					// gets a non-null list.
					if(eventsList == null){
						eventsList = new ArrayList<EventBean>();
					}
					if(eventsList.size() == 0){
						Utils.openErrorDialogWithTitle(getClassContext(),"No Upcoming Events","There are no upcoming events at this time.", "Close");
					}
					// Set even when empty, so stale rows from an earlier load are cleared.
					setListAdapter(new ListAdapter(EventsActivity.this, R.layout.event_row, eventsList));

				}catch(Exception e){
					Toast.makeText(getClassContext(), "Invalid Data", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				super.onPostExecute(result);
			}

		}
	}

	public class GetNBCalendarsTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		int error = 1;
		String errorMessage = "";
		String contents = "" ;
		String issuesContents = "";
		String agendaContents = "";
		@Override
		protected void onPreExecute() {
			// Uses getParent() directly, so this task needs a parent activity.
			this.pd = ProgressDialog.show(getParent(), "", "Please wait...", true, false);

			contents = "" ;
			error = 1 ;
			issuesContents = "";
			agendaContents = "";
			super.onPreExecute();

		}

		protected Void doInBackground(final String... args) {

			try {
				HomeInfoBean info = AppProperties.getHomeInfo(EventsActivity.this);
				// The calendars URL is built from the API base, site slug and token stored in the
				// home info.
				String urlString = info.getNb_api_url() + "/api/v1/sites/"+info.getNb_slug()+"/pages/calendars?access_token="+info.getNb_token();

				RestClient client = new RestClient(urlString);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-Type", "application/json");

				client.execute(RequestMethod.GET);

				errorMessage = client.getErrorMessage();
				String responseText = client.getResponse();

				// Only an "OK" status with a non-null body is parsed. Otherwise error stays 1
				// without any exception.
				if ("OK".equalsIgnoreCase(errorMessage) && !AppProperties.isNull(responseText)) {

					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create(); 

					NBCalendarListBean dataBean = gson.fromJson(responseText, NBCalendarListBean.class);
					List<NBCalendarBean> resultsData = dataBean.getResults();

					// Cleared before refilling so a repeat run does not duplicate calendars; this
					// happens off the main thread.
					nbCalendarsList.clear();
					for(NBCalendarBean cBean: resultsData ){
						// Keeps only published calendars whose site slug matches the configured
						// slug, ignoring case; a null site slug throws and the whole load reports
						// an error.
						if("published".equalsIgnoreCase(cBean.getStatus())){
							if(cBean.getSite_slug().equalsIgnoreCase(info.getNb_slug()))
								nbCalendarsList.add(cBean);
						}
					}
					error =0;
				}

			} catch (Exception e) {
				e.printStackTrace();

				error = 1;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			pd.dismiss();

			// onPostExecute already runs on the main thread, so this runnable runs at once.
			runOnUiThread(new Runnable() {
				public void run() {
					if (error == 1) {
						Utils.openErrorDialogWithTitle(getClassContext(), "Error", "Unable to load data!");
					}else{
						if (nbCalendarsList != null && nbCalendarsList.size() > 0 ){
							// The first kept calendar is the default selection.
							nBCalendarId = nbCalendarsList.get(0).getId();
							// The title and selector appear only when more than one calendar is
							// kept; with exactly one, events load with neither.
							if(nbCalendarsList.size()>1){
								tvCalendarTitle.setText(nbCalendarsList.get(0).getName());
								// show the calendar selection button
								calendarSpinner.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Registers the spinner on each click before opening the
										// menu that onCreateContextMenu fills.
										registerForContextMenu(calendarSpinner);
										openContextMenu(v);
									}
								});
								calendarSpinner.setVisibility(View.VISIBLE);

							}

							// Chains the events load using the nBCalendarId just set.
							new GetNBEventsTask().execute();

						}else{
							Utils.openErrorDialogWithTitle(getClassContext(),"No Upcoming Events","There are no upcoming events at this time.", "Close");
						}
					}
				}
			});
			super.onPostExecute(result);

		}
	}

	public class GetNBEventsTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		int error = 1;
		String errorMessage = "";
		String contents = "" ;
		String issuesContents = "";
		String agendaContents = "";
		@Override
		protected void onPreExecute() {
			this.pd = ProgressDialog.show(getParent(), "", "Please wait...", true, false);

			contents = "" ;
			error = 1 ;
			issuesContents = "";
			agendaContents = "";
			super.onPreExecute();

		}

		protected Void doInBackground(final String... args) {

			try {
				HomeInfoBean info = AppProperties.getHomeInfo(EventsActivity.this);
				// Requests at most 100 events for the chosen calendar.
				String urlString = info.getNb_api_url() + "/api/v1/sites/"+info.getNb_slug()+"/pages/events?access_token="+info.getNb_token()+"&calendar_id="+nBCalendarId+"&per_page=100";

				Calendar startingCal = Calendar.getInstance();
				Calendar untilCal = Calendar.getInstance();
				// The window runs from today to the same day three months later, both as
				// yyyy-MM-dd in the default zone; a start in January gives an end in April.
				untilCal.add(Calendar.MONTH, 3);

				SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
				urlString+="&starting="+ formater.format(startingCal.getTime()) ;
				urlString+="&until="+ formater.format(untilCal.getTime()) ;

				RestClient client = new RestClient(urlString);
				client.addHeader("Accept", "application/json");
				client.addHeader("Content-Type", "application/json");

				client.execute(RequestMethod.GET);

				errorMessage = client.getErrorMessage();
				String responseText = client.getResponse();

				if ("OK".equalsIgnoreCase(errorMessage) && !AppProperties.isNull(responseText)) {

					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create(); 

					NBEventsListBean dataBean = gson.fromJson(responseText, NBEventsListBean.class);
					List<NBEventBean> resultsData = dataBean.getResults();

					List<NBEventBean> finalData = new ArrayList<NBEventBean>();
					// Only published events are kept for display.
					for(NBEventBean cBean: resultsData ){
						if("published".equalsIgnoreCase(cBean.getStatus())){
							finalData.add(cBean);
						}

					}

					// Replaces the shared list before marking success, so onPostExecute sorts and
					// shows this result.
					eventsList = finalData;
					error =0;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = 1;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (error == 1) {
				Toast.makeText(getParent(), "Unable to load data!", Toast.LENGTH_LONG).show();
			}else{

				// Sorted with EventsDateComparator just before binding; on success this list was
				// assigned in doInBackground.
				Collections.sort (eventsList, new EventsDateComparator());
				// An empty result shows a dialog but still binds the adapter, clearing rows from a
				// previously selected calendar.
				if (eventsList.size() == 0){
					AlertDialog.Builder builder=new AlertDialog.Builder(getParent());
					builder.setTitle("No Upcoming Events")
					.setMessage("There are no upcoming events at this time.")
					.setCancelable(false)
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				setListAdapter(new ListAdapter(EventsActivity.this, R.layout.event_row, eventsList));

			}
			super.onPostExecute(result);

		}
	}

}
