/*
 * Shows a list of office locations taken from a JSON payload whose "locations" array holds one
 * object per office. The list is first drawn from the copy cached in shared preferences under
 * LOCATIONS_DATA, then refreshed by a background POST request that rewrites that cache. onCreate
 * styles the title bar, draws the cached data through initScreen and then starts Download. When
 * Download finishes it draws the fresh response, or falls back to the cache, or shows a dialog
 * that closes the activity. locationsList is shared by initScreen and onListItemClick, so a tap
 * reads the array that was last parsed, and a "my-event" local broadcast received while the
 * activity is resumed starts another download.
 */
package com.norsanix.template;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficesActivity extends ListActivity {

	private String pageTitle="Locations";
	private int customColor = Color.BLACK;
	private LinearLayout lltitle;
	/**
	 * Filled by initScreen from the "locations" key; onListItemClick indexes it by list position,
	 * which works because the adapter's list is copied from it in the same order.
	 */
	private JSONArray locationsList;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actions);
        
        // Any exception while reading the home info, including a missing record, leaves the title
        // bar black.
        try {
			customColor = AppProperties.getHomeInfo(OfficesActivity.this)
					.getColorInt();
		} catch (Exception e) {
			customColor = Color.BLACK;
		}
		lltitle = (LinearLayout) findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(customColor);
		TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvtitle.setText(pageTitle);
        
        ListView lstView = (ListView) findViewById(android.R.id.list);
		
		// Sizes are raw pixels: 75 of top padding and 50-pixel dividers, whatever the screen
		// density.
		lstView.setPadding(lstView.getPaddingLeft(), 75, lstView.getPaddingRight(),
				lstView.getPaddingBottom());
		lstView.setDividerHeight(50);
        
        // The cache is drawn before the download starts, so the list can appear while the
        // download's progress dialog is showing.
        loadInitLocalData();
        refreshData();
    }
    
	/**
	 * Returns false only when AppProperties.isNull rejects the input; an empty string or a parse
	 * failure shows a toast and still returns true, and every caller ignores the result.
	 */
	private boolean initScreen(String locations_response) {
		boolean result = false;
		if(!AppProperties.isNull(locations_response))
		{
			if (locations_response.length()>0) { 
				try {

					JSONObject locationsObject = new JSONObject(locations_response);
					
					locationsList = locationsObject
							.getJSONArray("locations");
					
					List<JSONObject> locations = new ArrayList<JSONObject>();
					

					if (locationsList != null) {
						for (int i = 0; i < locationsList.length(); i++) {
							
							locations.add(locationsList.getJSONObject(i));
						}
					}

					// A new adapter replaces the old list only after every element has been read,
					// so a JSONException leaves the previously shown rows on screen.
					ListAdapter adapter = new ListAdapter(OfficesActivity.this,
							R.layout.office_row, locations);
					setListAdapter(adapter);

				} catch (JSONException e) {
					Toast.makeText(OfficesActivity.this, "Could not parse data",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(OfficesActivity.this, "No data", Toast.LENGTH_SHORT).show();
			}
			result = true;
		}
		return result;
	}
    
   /**
    * Reads through getClassContext, the same context Download uses for its writes; with no cached
    * data nothing is drawn and the list stays empty until the download ends.
    */
   public  void	loadInitLocalData() {
	   String locationsData = AppSharedPreference.getData(getClassContext(), "LOCATIONS_DATA",
				null);
		if (AppProperties.isNull(locationsData)) {
			
		} else {
			initScreen(locationsData);
		}
	}
    
    /**
	 * To handle list item click. It opens the LocationActivity screen for the selected location.
	 */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// While the app is flagged as disabled, a tap only shows the unavailable dialog and opens
    	// nothing.
    	if (AppProperties.getAppDisabled(getApplicationContext())) {
			
			showUnavailable();

		} else {
			
			super.onListItemClick(l, v, position, id);
			
			String name = "", phone = "", street = "", city = "", state = "", zip = "", lat = "", lng = "";
			// If a key is missing, the fields read before it keep their values, the later ones
			// stay empty, and LocationActivity still opens.
			try {
				name = locationsList.getJSONObject(position).getString(
						"name");
				phone = locationsList.getJSONObject(position).getString("phone");
				street =  AppProperties.appendComma(locationsList.getJSONObject(position).getString("address1"),locationsList.getJSONObject(position).getString("address2"));
				city = locationsList.getJSONObject(position).getString("city");
				state = locationsList.getJSONObject(position).getString("state");
				zip = locationsList.getJSONObject(position).getString("zip");
				lat = locationsList.getJSONObject(position).getString("lat");
				lng = locationsList.getJSONObject(position).getString("lng");
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Intent intent = new Intent(OfficesActivity.this, LocationActivity.class);
			intent.putExtra("title", name);
			// The address is built the same way as in the list rows, for example "1 Main St ,
			// Springfield , IL 62701"; lat and lng are passed as strings under "latitude" and
			// "longitude".
			intent.putExtra("address", street+" , "+city+" , "+state+" "+zip);
			intent.putExtra("phone", phone);
			intent.putExtra("longitude", lng);
			intent.putExtra("latitude", lat);
			startActivity(intent);
		}
		
    }
    
    /**
     * The dialog is built on the parent activity. "Call" only opens the dialer with a tel: URI and
     * does not place the call, and any failure to start the dialer shows a toast.
     */
    private void callPhone(String name, final String  num){
    	
    	AlertDialog alertAgreement = new AlertDialog.Builder(getParent()).create();
		alertAgreement.setTitle("Call " + name);
		alertAgreement.setMessage("Are you sure you would like to call "+name+"?");
		alertAgreement.setButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		alertAgreement.setButton2("Call", new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

																try {

																	startActivity(new Intent(
																			Intent.ACTION_DIAL,
																			Uri.parse("tel:" + num)));

																} catch (Exception e) {
																	e.printStackTrace();

																	Toast.makeText(getApplicationContext(), "Call Failed", Toast.LENGTH_SHORT) .show();
															}
														}
				
			});
		alertAgreement.show();
    }

	/**
	 * The dialog cannot be dismissed by the back key; only its Close button closes it.
	 */
	public void showUnavailable() {

		// set dialog message
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"We're sorry, this service is not available at this time.")

		;
		builder.setTitle("Temporarily Unavailable")
				.setCancelable(false)
				.setNegativeButton("Close", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

    
    
	/**
	 * 
	 * @Description : Registers the receiver that refreshes the data when a
	 *              "my-event" broadcast arrives
	 * 
	 */
	@Override
	protected void onResume() {

		// Registered here and removed in onPause, so broadcasts trigger refreshes only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("my-event"));
		super.onResume();
	}
	private void refreshData() {
		// A new task is made on each call, because an AsyncTask instance can be executed only
		// once.
		new Download().execute();
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Any "my-event" broadcast starts a full re-download; the "message" extra is only
			// logged.
			refreshData();
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
		}
	};
	
	/**
	 * 
	 * @Description : Stops listening for refresh broadcasts
	 * 
	 */

	@Override
	protected void onPause() {

		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}
	
	/**
	 * When this activity is embedded in a parent activity, dialogs and preferences use the parent;
	 * otherwise they use this activity.
	 */
	private Context getClassContext() {
		Context context;
		if(this.getParent() != null) {
			context = this.getParent();
		} else {
			context = this;
		}
		return context;
	}
	
	public void showConnectionProblem() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getClassContext());
		builder.setMessage("Please connect to the internet for the latest information.")

		;
		builder.setTitle(R.string.app_name)
				.setCancelable(false)
				.setNegativeButton("Close", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Closing this dialog also finishes the activity, since it only appears
						// when there is neither a fresh response nor cached data to show.
						finish();

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
	public class Download extends AsyncTask<Void, Void, Void> {

		String responseText;

		ProgressDialog pd;
		/**
		 * Starts at 1 and is only cleared after a request that does not throw; onPostExecute
		 * decides by errorMessage, which a throwing request leaves null.
		 */
		int error = 1;
		/**
		 * Stays non-null on the success path unless the client reports null. Whenever it is null,
		 * onPostExecute takes the fallback branch even if no exception was thrown.
		 */
		String errorMessage = "";

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(getClassContext(), "", "Please wait...",
					true, false);
			responseText = "";
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			RestClient client = new RestClient(
					Constants.LOCATION_URL);
			try {
				client.addParam("id", "143");
				client.execute(RequestMethod.POST);

				errorMessage = client.getErrorMessage();

				responseText = client.getResponse();
				// The cache is only overwritten with a response that passes isNull, so a failed
				// empty response does not erase the last good data.
				if(!AppProperties.isNull(responseText))
					AppSharedPreference.putData(getClassContext(), "LOCATIONS_DATA",
						responseText);
				error = 0;

			} catch (Exception e) {
				error = 1;
				errorMessage = null;
				responseText = "";
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
			// once, after the progress dialog is gone.
			pd.dismiss();
			OfficesActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (errorMessage != null) {
						System.out.println("Error 0 = " + errorMessage);
						ensureUI();

					} else {

						System.out.println("ErrorMessage = " + errorMessage);
						Toast.makeText(getClassContext(),
								"Could not download latest data",
								Toast.LENGTH_LONG).show();
						// CheckLocalData replaces responseText with the cached copy, so the
						// ensureUI call that follows draws the cached data, not the failed
						// response.
						if (CheckLocalData()) 
							ensureUI();
						else
							showConnectionProblem();
					}
				}
			});

			super.onPostExecute(result);
		}

		public boolean CheckLocalData() {
			responseText = AppSharedPreference.getData(getClassContext(), "LOCATIONS_DATA",
					null);
			return !(AppProperties.isNull(responseText));

		}

		public void ensureUI() {
			initScreen(responseText);
		}
	}
	/**
	 * Takes the list built in initScreen; every row reads its text from the JSON object at the
	 * same position.
	 */
	public class ListAdapter extends ArrayAdapter<JSONObject> {

		Context c;
		List<JSONObject> locations;

		public ListAdapter(Context context, int textViewResourceId,
				List<JSONObject> locations) {
			super(context, textViewResourceId, locations);
			this.c = context;
			this.locations = locations;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call and convertView is never reused.
			View rowView = inflater.inflate(R.layout.office_row, parent, false);

			TextView title = (TextView) rowView.findViewById(R.id.title);
			TextView addr = (TextView) rowView.findViewById(R.id.address);
			LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.ll);

			String name = "", street = "", city = "", state = "", zip = "";
			// A missing key leaves the fields after it blank instead of dropping the row, so the
			// list still has one row per location.
			try {
				name = locations.get(position).getString("name");
				street = AppProperties.appendComma(locations.get(position).getString("address1"),locations.get(position).getString("address2"));
				city = locations.get(position).getString("city");
				state = locations.get(position).getString("state");
				zip = locations.get(position).getString("zip");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			title.setText(name);

			addr.setText(street+" , "+city+" , "+state+" "+zip);

			return rowView;
		}
	}

}
