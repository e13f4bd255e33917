/*
 * Shows the Connect tab: a horizontal strip of contact actions and a vertical list of social
 * links, both built from an about JSON. onCreate first renders whatever JSON is cached under
 * "ABOUT_DATA", then starts a Download task that POSTs to the about URL, caches a non-empty
 * response and re-renders it through initScreen. The same download runs again whenever a local
 * "my-event" broadcast arrives while the activity is resumed. Taps dial, email, open the offices
 * screen or open web pages unless AppProperties reports the app disabled, in which case a dialog
 * says the service is unavailable. Several dialogs and toasts use the great-grandparent activity,
 * so the activity relies on being nested at least three activities deep.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ImageLoader.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.AboutDataBean;
import com.norsanix.beans.AboutInfoBean;
import com.norsanix.beans.FeatureBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class AboutConnectActivity extends Activity {

	/**
	 * Indexed directly by click position in the contact listener; after a successful initScreen it
	 * is never null.
	 */
	private List<FeatureBean> contactFeaturesList;
	private List<FeatureBean> socialFeaturesList;
	private TwoWayView contactListView;
	private ListView socialListView;
	ImageLoader imageLoader;
	/**
	 * Set by initScreen from the parsed JSON; the contact click handlers read the campaign name,
	 * phone, email and website from it.
	 */
	AboutInfoBean infoBean;

	/**
	 * Tint for every item icon background; it stays black when the home info can't be read.
	 */
	private int customColor = Color.BLACK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_connect);
		try {
			// Any exception here, such as a missing parent or missing home info, keeps the color
			// black.
			customColor = AppProperties.getHomeInfo(getParent()).getColorInt();
		} catch (Exception e) {
			customColor = Color.BLACK;
		}

		this.contactListView = (TwoWayView) findViewById(R.id.lstcontact);
		this.socialListView = (ListView) findViewById(R.id.lstsocial);
		imageLoader = new ImageLoader(this);
		// Cached data is rendered before the download starts, so the screen shows the last good
		// copy while the request runs.
		this.loadInitLocalData();
		this.refreshData();

		this.contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if (!AppProperties.getAppDisabled(getApplicationContext())) {
					// The contact strip looks its bean up in the list by position, while the
					// social list reads the bean from the row's tag.
					FeatureBean itemBean = contactFeaturesList.get(position);

					if (itemBean != null) {
						if ("call_hq".equalsIgnoreCase(itemBean.getType())) {
							String Campaign_name = infoBean.getCampaign_name();
							String Phone = infoBean.getPhone();

							if (AppProperties.isNull(Campaign_name)) {
								// With no campaign name, the dialog reads "Call us" and the email
								// subject reads "Feedback: us Android Contact Form".
								Campaign_name = "us";
							}
							callPhone(Campaign_name, Phone);

						} else if ("email_hq".equalsIgnoreCase(itemBean.getType())) {
							String Campaign_name = infoBean.getCampaign_name();
							String email = infoBean.getEmail();
							if (AppProperties.isNull(Campaign_name)) {
								Campaign_name = "us";
							}
							String SUBJECT = "Feedback: " + Campaign_name + " Android Contact Form";

							final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
							emailIntent.setType("plain/text");

							if (AppProperties.isNull(email)) {
								// With no email in the info bean, the recipients come from
								// AppProperties.getApiEmails instead.
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, AppProperties.getApiEmails(AboutConnectActivity.this));
							} else {
								// A comma-separated value with two addresses becomes a two-element
								// array, because EXTRA_EMAIL expects a String array.
								ArrayList<String> address = AppProperties.splitEmails(email, ",");
								String[] inetAddresses = new String[address.size()];
								for (int i = 0; i < address.size(); i++) {
									inetAddresses[i] = address.get(i);
								}
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, inetAddresses);
							}

							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBJECT);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
							try {
								startActivity(Intent.createChooser(emailIntent, "Send mail..."));
							} catch (ActivityNotFoundException ex) {
								// Shown on the great-grandparent activity, the same context the
								// call dialog uses.
								Toast.makeText(AboutConnectActivity.this.getParent().getParent().getParent(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
							}

						} else if ("locate_hq".equalsIgnoreCase(itemBean.getType())) {
							Intent intent = new Intent(AboutConnectActivity.this.getParent(), OfficesActivity.class);
							startActivity(intent);

						} else if ("view_website".equalsIgnoreCase(itemBean.getType())) {
							Intent i = new Intent(AboutConnectActivity.this.getParent().getParent().getParent(), WebViewClientActivity.class);

							Bundle bundle = new Bundle();
							bundle.putBoolean("useLink", true);
							// The website opens with an empty page title and external capability
							// fixed to "1", unlike social links, which take both from their bean.
							bundle.putString("urlToOpen", AboutConnectActivity.this.infoBean.getWebsite());
							bundle.putString("pageTitle", "");
							bundle.putString("externalCapable", "1");
							i.putExtras(bundle);
							startActivity(i);
						}

					}
				} else {
					showUnavailable();
				}
			}
		});

		this.socialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if (!AppProperties.getAppDisabled(getApplicationContext())) {
					// The bean comes from the row tag that SocialListAdapter.getView sets on every
					// row it returns.
					FeatureBean itemBean = (FeatureBean) arg1.getTag();

					if (itemBean != null) {
						Intent i = new Intent(AboutConnectActivity.this.getParent(), WebViewClientActivity.class);

						Bundle bundle = new Bundle();
						bundle.putBoolean("useLink", true);
						bundle.putString("urlToOpen", itemBean.getLink());
						bundle.putString("pageTitle", itemBean.getTitle());
						bundle.putString("externalCapable", itemBean.getExternal_capable());
						i.putExtras(bundle);
						startActivity(i);

					}
				} else {
					showUnavailable();
				}

			}
		});
	}

	/**
	 * Returns false without touching any field on empty input or a parse failure; on success it
	 * replaces infoBean and both lists, using an empty list for a missing one, and installs fresh
	 * adapters. Download.ensureUI sets the "AboutDataLoaded" flag only when this returns true.
	 */
	private boolean initScreen(String about_response) {
		if (AppProperties.isNull(about_response)) {
			return false;
		}
		AboutDataBean aboutDataBean = null;
		try {
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
			aboutDataBean = gson.fromJson(about_response, AboutDataBean.class);
			System.out.println("done");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		this.infoBean = aboutDataBean.getInfo();
		if (aboutDataBean.getContact_features() == null) {
			this.contactFeaturesList = new ArrayList<FeatureBean>();
		} else {
			this.contactFeaturesList = aboutDataBean.getContact_features();
		}
		if (this.contactFeaturesList == null) {
			this.contactFeaturesList = new ArrayList<FeatureBean>();
		}
		if (aboutDataBean.getSocial_features() == null) {
			this.socialFeaturesList = new ArrayList<FeatureBean>();
		} else {
			this.socialFeaturesList = aboutDataBean.getSocial_features();
		}

		if (this.socialFeaturesList == null) {
			this.socialFeaturesList = new ArrayList<FeatureBean>();
		}

		// The layout id is used only by ArrayAdapter's default getView, which both adapters
		// override with their own row layouts.
		ContactListAdapter contactAdapter = new ContactListAdapter(this, R.layout.action_row, this.contactFeaturesList);
		contactListView.setAdapter(contactAdapter);

		SocialListAdapter socialAdapter = new SocialListAdapter(this, R.layout.action_row, this.socialFeaturesList);
		socialListView.setAdapter(socialAdapter);
		return true;
	}

	/**
	 * Each broadcast starts a new Download; the receiver is registered only between onResume and
	 * onPause, so broadcasts sent while paused are missed.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			refreshData();
			String message = intent.getStringExtra("message");

			Log.d("receiver", "Got message: " + message);
		}
	};

	public void loadInitLocalData() {
		// Preferences are read through the parent context when there is one, the same context the
		// download writes through.
		String aboutData = AppSharedPreference.getData(this.getClassContext(), "ABOUT_DATA", null);
		if (!AppProperties.isNull(aboutData)) {
			initScreen(aboutData);
		}
	}

	public void showUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("We're sorry, this service is not available at this time.");
		builder.setTitle("Temporarily Unavailable").setCancelable(false).setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showConnectionProblem() {
		Toast.makeText(this, "Google Cloud Messaging faced a connectivity problem", Toast.LENGTH_LONG).show();
	}

	/**
	 * Each cell gets an equal share of the strip's width, and a cell view keeps its holder in its
	 * tag so the two child lookups run once per inflated view.
	 */
	private class ContactListAdapter extends ArrayAdapter<FeatureBean> {
		private List<FeatureBean> items;

		public ContactListAdapter(Context context, int textViewResourceId, List<FeatureBean> values) {
			super(context, textViewResourceId, values);
			this.items = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolderItem viewHolder;
			if (convertView == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) AboutConnectActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.contact_row, null);

				viewHolder = new ViewHolderItem();
				viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.lstTitle);
				viewHolder.imageViewItem = (ImageView) convertView.findViewById(R.id.lstIcon);
				// Each contact cell takes an equal share of the horizontal list's width
				convertView.setLayoutParams(new TwoWayView.LayoutParams(AboutConnectActivity.this.contactListView.getMeasuredWidth() / this.items.size(), 100));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			// object item based on the position
			FeatureBean tBean = items.get(position);
			if (tBean != null) {
				Log.d("CampaignApp", position + " " + AboutConnectActivity.this.contactListView.getMeasuredWidth() / this.items.size() + " " + tBean.getTitle());
				// assign values if the object is not null
				viewHolder.textViewItem.setText(tBean.getTitle());
				// The feature id is put on both the title and the icon views as their tag.
				viewHolder.textViewItem.setTag(tBean.getId());

				// The icon's background must be a GradientDrawable, since the cast fails on any
				// other drawable type.
				GradientDrawable bgShape = (GradientDrawable) viewHolder.imageViewItem.getBackground();
				bgShape.setColor(customColor);
				// Picks the icon in order: the remote icon URL, then a drawable named
				// "cell_ic_con_" plus the type, then the placeholder; getIdentifier returns 0 when
				// no drawable of that name exists.
				if (!AppProperties.isNull(tBean.getIcon())) {
					imageLoader.DisplayImage(tBean.getIcon(), viewHolder.imageViewItem);
				} else if (!AppProperties.isNull(tBean.getType())) {
					try {
						int id = getResources().getIdentifier("cell_ic_con_" + tBean.getType(), "drawable", getPackageName());
						if (id == 0) {
							viewHolder.imageViewItem.setImageResource(R.drawable.cell_placeholder);
						} else {
							viewHolder.imageViewItem.setImageResource(id);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					viewHolder.imageViewItem.setImageResource(R.drawable.cell_placeholder);
				}
				viewHolder.imageViewItem.setTag(tBean.getId());
			}
			return convertView;

		}

	}

	static class ViewHolderItem {
		public TextView textViewItem;
		public ImageView imageViewItem;
	}

	/**
	 * Unlike the contact adapter, it keeps no holder, so it looks up the title and icon on every
	 * call, and it tags each row with its bean for the click listener.
	 */
	private class SocialListAdapter extends ArrayAdapter<FeatureBean> {
		private List<FeatureBean> items;

		public SocialListAdapter(Context context, int textViewResourceId, List<FeatureBean> values) {
			super(context, textViewResourceId, values);
			this.items = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) AboutConnectActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.action_row, null);
			}

			FeatureBean tBean = items.get(position);
			TextView lstTitle = (TextView) v.findViewById(R.id.lstTitle);
			lstTitle.setText(tBean.getTitle());
			ImageView lstIcon = (ImageView) v.findViewById(R.id.lstIcon);
			GradientDrawable bgShape = (GradientDrawable) lstIcon.getBackground();
			bgShape.setColor(customColor);
			if (!AppProperties.isNull(tBean.getIcon())) {
				imageLoader.DisplayImage(tBean.getIcon(), lstIcon);
			} else if (!AppProperties.isNull(tBean.getType())) {
				try {
					// Same lookup as the contact strip, but with the "cell_ic_soc_" name prefix.
					int id = getResources().getIdentifier("cell_ic_soc_" + tBean.getType(), "drawable", getPackageName());
					if (id == 0) {
						lstIcon.setImageResource(R.drawable.cell_placeholder);
					} else {
						lstIcon.setImageResource(id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				lstIcon.setImageResource(R.drawable.cell_placeholder);
			}
			v.setTag(tBean);
			return v;
		}
	}

	@Override
	protected void onResume() {
		// Registration here pairs with the unregister call in onPause, so the receiver is active
		// only while the activity is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	private void refreshData() {
		Download dn = new Download();
		dn.execute();
	}

	public class Download extends AsyncTask<Void, Void, Void> {
		/**
		 * Set to 0 on success and 1 on an exception; onPostExecute decides the outcome from
		 * errorMessage, not from this field.
		 */
		int error = 1;
		String responseText;
		ProgressDialog pd;
		String errorMessage = "";

		@Override
		protected void onPreExecute() {
			// The progress dialog appears only until a successful render has set
			// "AboutDataLoaded"; later refreshes run without it.
			if (!AppSharedPreference.getBoolean(AboutConnectActivity.this.getClassContext(), "AboutDataLoaded", false)) {
				pd = ProgressDialog.show(AboutConnectActivity.this.getParent().getParent().getParent(), "", "Please wait...", true, false);
			}
			responseText = "";
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			RestClient client = new RestClient(Constants.ABOUT_URL);
			try {

				// Sends a fixed "id" parameter with the POST.
				client.addParam("id", "143");
				client.execute(RequestMethod.POST);
				errorMessage = client.getErrorMessage();
				responseText = client.getResponse();
				// Only a non-empty response overwrites the cache, so a failed or empty reply keeps
				// the last good copy.
				if (!AppProperties.isNull(responseText)) {

					AppSharedPreference.putData(AboutConnectActivity.this.getClassContext(), "ABOUT_DATA", responseText);

				}

				error = 0;
			} catch (Exception e) {
				error = 1;
				// A null errorMessage marks failure for onPostExecute; a null returned by
				// getErrorMessage is treated the same way.
				errorMessage = null;
				responseText = "";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// onPostExecute already runs on the UI thread, where runOnUiThread runs the Runnable
			// immediately.
			AboutConnectActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					if (errorMessage != null)
					{
						System.out.println("Error 0 = " + errorMessage);

						// An empty response makes initScreen return false, so the screen keeps
						// what is already shown.
						ensureUI();

					} else {
						System.out.println("ErrorMessage = " + errorMessage);
						Toast.makeText(AboutConnectActivity.this.getClassContext(), "Could not download latest data", Toast.LENGTH_LONG).show();
						// On failure, the cached copy is rendered if there is one; otherwise only
						// the connectivity toast is shown.
						if (CheckLocalData()) {
							ensureUI();
						} else {
							showConnectionProblem();
						}
					}

				}
			});
			super.onPostExecute(result);
		}

		public boolean CheckLocalData() {
			// Replaces responseText with the cached copy, so the following ensureUI renders the
			// cache instead of the failed response.
			this.responseText = AppSharedPreference.getData(AboutConnectActivity.this.getClassContext(), "ABOUT_DATA", null);
			if (!AppProperties.isNull(this.responseText)) {
				return true;
			}
			return false;
		}

		public void ensureUI() {
			// The flag is set only after a successful render, which turns off the progress dialog
			// for later downloads.
			if (initScreen(responseText)) {
				AppSharedPreference.putBoolean(AboutConnectActivity.this.getClassContext(), "AboutDataLoaded", true);
			}
		}
	}

	/**
	 * Returns the parent activity when this one is hosted inside another, otherwise this activity;
	 * preferences and some toasts go through it.
	 */
	private Context getClassContext() {
		if (this.getParent() != null) {
			return this.getParent();
		}
		return this;
	}

	private void callPhone(String name, final String num) {

		// Asks for confirmation first; ACTION_DIAL only opens the dialer with the number filled
		// in, and a failed start shows "Call Failed".
		new AlertDialog.Builder(this.getParent().getParent().getParent()).setTitle("Call " + name).setMessage("Are you sure you would like to call " + name + "?")
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setPositiveButton("Call", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							AboutConnectActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)));
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(AboutConnectActivity.this.getParent().getParent().getParent(), "Call Failed", Toast.LENGTH_SHORT).show();
						}
					}
				}).create().show();
	}
}
