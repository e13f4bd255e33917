/*
 * Shows a list of About features, first from the JSON cached in shared preferences and then from a
 * fresh POST to Constants.ABOUT_URL, run by the Download task, which caches the new response and
 * redraws the list. Tapping a row opens a web page, an ActionActivity screen or an update notice,
 * depending on the row's link flag and type. A local broadcast named my-event, heard only between
 * onResume and onPause, triggers another download. Dialogs are attached three parents up, and
 * preferences use the parent activity when there is one.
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
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ImageLoader.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.AboutDataBean;
import com.norsanix.beans.FeatureBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.util.ArrayList;
import java.util.List;

public class AboutInformationActivity extends ListActivity {

	private List<FeatureBean> featuresList;
	ImageLoader imageLoader;
	/**
	 * The row icon background tint; it stays black if reading the home colour throws for any
	 * reason.
	 */
	private int customColor=Color.BLACK;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_information);
		try{
			customColor=AppProperties.getHomeInfo(getParent()).getColorInt();
		}catch(Exception e){
			customColor=Color.BLACK;
		}
		imageLoader=new ImageLoader(this);
		// Cached data is drawn first, so the list is filled before the network call started by
		// refreshData returns.
		loadInitLocalData();
		refreshData();
	}

	/**
	 * Returns false only when AppProperties.isNull reports the response empty. JSON that fails to
	 * parse still yields an empty list and true, so the caller treats it as a completed load.
	 */
	private boolean initScreen(String about_response)
	{
		if(AppProperties.isNull(about_response))
			return false;
		AboutDataBean aboutDataBean = null;
		try{
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
			aboutDataBean = gson.fromJson(about_response, AboutDataBean.class);
			System.out.println("done");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if(aboutDataBean!=null&&aboutDataBean.getAbout_features()!=null){
			featuresList=aboutDataBean.getAbout_features();
		}else{
			featuresList=new ArrayList<FeatureBean>();
		}
		if(featuresList==null){
			featuresList=new ArrayList<FeatureBean>();
		}
		// A new adapter is set on every call, replacing the previously shown list.
		setListAdapter(new ListAdapter(this, R.layout.action_row,featuresList));
		return true;
	}
	public void loadInitLocalData(){
		// Reads ABOUT_DATA, the key the download writes, so the last downloaded copy shows at
		// start.
		String aboutData=AppSharedPreference.getData(getClassContext(), "ABOUT_DATA", null);
		if(!AppProperties.isNull(aboutData)){
			initScreen(aboutData);
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Checked on every tap, so while the app is disabled each row shows the unavailable dialog
		// instead.
		if(AppProperties.getAppDisabled(this.getApplicationContext())){
			showUnavailable();
		}else{		
			FeatureBean itemBean=(FeatureBean)v.getTag();
			if(itemBean!=null){
				if("1".equals(itemBean.getUse_link())){
					Intent i=new Intent(getParent(),WebViewClientActivity.class);
					Bundle b=new Bundle();
					b.putBoolean("useLink",true);
					b.putString("urlToOpen",itemBean.getLink());
					b.putString("pageTitle",itemBean.getTitle());
					b.putString("featureId",itemBean.getId());
					i.putExtras(b);
					startActivity(i);
				}else if("disclaimer".equalsIgnoreCase(itemBean.getType())){
					Intent i=new Intent(getParent(),WebViewClientActivity.class);
					Bundle b=new Bundle();
					b.putString("featureId",itemBean.getId());
					b.putBoolean("useLink",false);
					b.putString("urlToOpen",Constants.CONTENTS_URL);
					b.putString("pageTitle",itemBean.getTitle());
					b.putString("externalCapable",itemBean.getExternal_capable());
					i.putExtras(b);
					startActivity(i);
				}else  if("bios".equalsIgnoreCase(itemBean.getType())
						||"issues".equalsIgnoreCase(itemBean.getType())
						||"agenda".equalsIgnoreCase(itemBean.getType())){
					// Maps the feed type to ActionActivity's featureType: "bios" becomes "about",
					// "issues" becomes "issue", and "agenda" keeps the default "agenda".
					String type="agenda";
					if("bios".equalsIgnoreCase(itemBean.getType())){
						type="about";
					}else if("issues".equalsIgnoreCase(itemBean.getType())){
						type="issue";
					}		
					Intent intent=new Intent(getParent(),ActionActivity.class);
					intent.putExtra("pageTitle",itemBean.getTitle());
					intent.putExtra("featureType",type);
					intent.putExtra("isAboutInformation",true);
					startActivity(intent);
				}else if("donation".equalsIgnoreCase(itemBean.getType())
						||"disclaimer".equalsIgnoreCase(itemBean.getType())
						||"other".equalsIgnoreCase(itemBean.getType())){
					Intent i=new Intent(getParent(),WebViewClientActivity.class);
					Bundle b=new Bundle();
					b.putString("featureId",itemBean.getId());
					b.putBoolean("useLink",false);
					b.putString("urlToOpen",Constants.CONTENTS_URL);
					b.putString("pageTitle",itemBean.getTitle());
					b.putString("externalCapable",itemBean.getExternal_capable());
					i.putExtras(b);
					startActivity(i);
				}else{
					// The dialog is built on the activity three parents up, as in showUnavailable
					// and the progress dialog.
					Utils.openPopupWithTitle(getParent().getParent().getParent(),
							"App Update Available",
							"This feature requires a newer version of this app. Please visit the app market to update to our latest version. Thank you!",
							"Close");
				}
			}
		}
	}
	public void showUnavailable(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent().getParent().getParent());
		String message="We're sorry, this service is not available at this time.";
		builder.setMessage(message);
		builder.setTitle("Temporarily Unavailable");
		builder.setCancelable(false).setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id){
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void showConnectionProblem(){

		Toast.makeText(AboutInformationActivity.this,"Google Cloud Messaging faced a connectivity problem",Toast.LENGTH_LONG).show();
	}

	/**
	 * Any "my-event" local broadcast starts another download; the message extra is only logged.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshData();
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
		}
	};

	@Override
	protected void onResume() {
		// Registered here and unregistered in onPause, so broadcasts sent while the screen is
		// paused are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("my-event"));
		super.onResume();
	}
	private void refreshData(){
		new Download().execute();
	}
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	public class Download extends AsyncTask<Void, Void, Void> {
		/**
		 * error is set but never read; the outcome is decided by errorMessage instead, which a
		 * throwing request leaves null.
		 */
		int error = 1;
		String errorMessage="";
		ProgressDialog pd;
		String responseText;
		@Override
		protected void onPreExecute() {
			if(!AppSharedPreference.getBoolean(getClassContext(),"AboutDataLoaded",false)){
				// Show the progress dialog only until the first successful load
				pd = ProgressDialog.show(getParent().getParent().getParent(), "",	"Please wait...",true,false);
			}
			responseText="";
			super.onPreExecute();
		}
		public Download() {
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Sends the app ID as a POST parameter. A non-empty response is cached under
			// ABOUT_DATA before onPostExecute runs, so a later start can show it without the
			// network.
			RestClient client = new RestClient(Constants.ABOUT_URL);
			try {
				client.addParam("id","YOUR_APP_ID");
				client.execute(RequestMethod.POST);
				errorMessage=client.getErrorMessage();
				responseText=client.getResponse();	
				if(!AppProperties.isNull(responseText)){
					AppSharedPreference.putData(getClassContext(), "ABOUT_DATA", responseText);
				}
				error=0;
			} catch (Exception e){
				error= 1;	
				errorMessage=null;
				responseText="";
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A non-null errorMessage, including an empty string, counts as success and
					// draws responseText. Null, whether it comes from an exception or from
					// getErrorMessage, shows a toast and falls back to the cached copy, or to a
					// connectivity toast when nothing is cached.
					if(errorMessage!=null){	
						System.out.println("Error 0 = " + errorMessage);
						ensureUI();
					} else{
						System.out.println("ErrorMessage = " + errorMessage);
						Toast.makeText(getClassContext(), "Could not download latest data", Toast.LENGTH_LONG).show();
						if(CheckLocalData())
						{
							ensureUI();
						}
						else{

							showConnectionProblem();
						}
					}
				}
			});
			super.onPostExecute(result);
		}

		/**
		 * Loads the cached response into responseText, which ensureUI then draws; returns false
		 * when nothing usable is cached.
		 */
		public boolean CheckLocalData()
		{
			responseText=AppSharedPreference.getData(getClassContext(), "ABOUT_DATA",null);
			if(AppProperties.isNull(responseText))
			{
				return false;
			}
			return true;
		}

		public void ensureUI()
		{	if(initScreen(responseText)){
			// Marked loaded only when initScreen drew the data, so the spinner shows until a
			// first load succeeds.
			AppSharedPreference.putBoolean(getClassContext(),"AboutDataLoaded",true);
		}
		}
	}
	public class ListAdapter extends ArrayAdapter<FeatureBean> {
		Context c;
		List<FeatureBean> items;	
		public ListAdapter(Context c,int layoutresourceId, List<FeatureBean> items) {
			super(c,layoutresourceId,items);
			this.c=c;
			this.items=items;
		}
		@Override
		public int getCount() {
			return items.size();
		}
		/**
		 * Reuses convertView when one is given and sets the bean as the tag that onListItemClick
		 * reads. The icon comes from the bean's icon URL through imageLoader, else from a drawable
		 * named after the type, else the placeholder.
		 */
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater)
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.action_row, null);
			}
			FeatureBean tBean=items.get(position);	
			TextView lstTitle=(TextView) convertView.findViewById(R.id.lstTitle);
			lstTitle.setText(tBean.getTitle());
			ImageView lstIcon=(ImageView) convertView.findViewById(R.id.lstIcon);
			// Assumes the icon's background in action_row is a GradientDrawable; the cast throws
			// otherwise.
			GradientDrawable bgShape = (GradientDrawable)lstIcon.getBackground();
			bgShape.setColor(customColor);
			if(!AppProperties.isNull(tBean.getIcon())){
				imageLoader.DisplayImage(tBean
								.getIcon(),
						lstIcon);	
			}else if(!AppProperties.isNull(tBean.getType())){
				try{
					// For type "bios" this looks up cell_ic_abo_bios; getIdentifier returns 0 when
					// no such drawable exists, which selects the placeholder.
					int resId=getResources().getIdentifier("cell_ic_abo_"+tBean.getType(), "drawable",getPackageName());
					if(resId==0){
						lstIcon.setImageResource(R.drawable.cell_placeholder);
					}else{
						lstIcon.setImageResource(resId);
					}
				}catch(Exception e){
					e.printStackTrace();
				}	
			}else{
				lstIcon.setImageResource(R.drawable.cell_placeholder);	
			}
			convertView.setTag(tBean);
			return convertView;	
		}
	}
	/**
	 * Returns the hosting ActivityGroup when the activity is embedded, otherwise this activity;
	 * Download uses it for shared preferences and toasts.
	 */
	private Context getClassContext() {
		Context c;
		if(getParent()!=null)
			c=getParent();
		else
			c=this;
		return c;
	}
}
