/*
 * Shows a news screen that runs inside a parent activity, which is why dialogs, toasts and intents
 * use getParent(). On creation it registers for push messages when online, renders any cached home
 * JSON from shared preferences, then POSTs for fresh JSON. initScreen turns that JSON into a
 * banner picked by screen size, a placeholder image and an RSS feed link. The feed is read in the
 * background: the first item fills the header views and the rest go to a horizontal list adapter.
 * Clicking an item writes its icon bitmap to external storage and opens StaticWebViewActivity.
 * initScreen must set newsFeedBean before RSSDownload or ListAdapter read it.
 */
package com.norsanix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ImageLoader.ImageLoader;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrobex.simplistic_rss.RssItem;
import com.belrobex.simplistic_rss.RssReader;
import com.norsanix.beans.FeedBean;
import com.norsanix.beans.HomeDataBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.common.ConstantsGCM;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayView;

public class NewsActivity extends Activity {

	/**
	 * Used by the header, the list rows and the intent extras, and only on the UI thread; a date
	 * renders like "January 05, 2014".
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat(
			"MMMM dd, yyyy", Locale.US);

	ImageLoader imageLoader;
	/**
	 * Set by PlaceholderLoader and applied by ListAdapter to each row before its own image loads;
	 * rows start blank while it is null.
	 */
	Bitmap placeHolderBitmap;
	
	private ImageView top, lstIconFirst;
	private TextView lstDateFirst, lstTitleFirst, lstDescriptionFirst;

	private TwoWayView listView;
	ListAdapter myItemsAdapter;
	/**
	 * Both beans are assigned in initScreen. If a later parse fails they keep the values from the
	 * earlier call.
	 */
	HomeInfoBean infoBean;
	FeedBean newsFeedBean;

	private BroadcastReceiver mMessageReceiver;

	public NewsActivity() {
		super();
		// Built once in the constructor so the same instance can be registered in onResume and
		// unregistered in onPause; it only logs the "message" extra of "my-event" broadcasts.
		this.mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				Log.d("receiver", "Got message: " + message);
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);

		top = (ImageView) findViewById(R.id.top);
		lstIconFirst = (ImageView) findViewById(R.id.lstIconFirst);
		lstDateFirst = (TextView) findViewById(R.id.lstDateFirst);
		lstTitleFirst = (TextView) findViewById(R.id.lstTitleFirst);
		lstDescriptionFirst = (TextView) findViewById(R.id.lstDescriptionFirst);
		listView = (TwoWayView) findViewById(R.id.newslist);		

		// Must exist before loadInitLocalData, because initScreen may call DisplayImage on it.
		imageLoader = new ImageLoader(this);

		// Connectivity
		if (isOnline()) {
			InitiateGCM();
		} else {
			// Being offline only shows a toast; loading continues so cached data can still appear.
			showConnectionProblem();
		}

		// loading local data and download fresh data.
		loadInitLocalData();
		// The cached render passes downloadFeed false, so the RSS feed is fetched once, after
		// Download finishes, whether or not that download succeeded.
		refreshData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The disabled flag from AppProperties blocks every article from opening.
				if (AppProperties.getAppDisabled(getApplicationContext())) {
					showUnavailable();
				} else {
					// ListAdapter.getView stores the row's RssItem as the view tag.
					RssItem newsItem = (RssItem) arg1.getTag();
					if (newsItem != null) {
						// Takes whatever the row icon currently shows, which may be the
						// placeholder or the loaded image.
						Bitmap bitmap = ((BitmapDrawable) ((ImageView) arg1.findViewById(R.id.lstIcon))
								.getDrawable()).getBitmap();

						File dir = new File(
								Environment.getExternalStorageDirectory()
										+ "/AppImages/");
						// have the object build the directory structure, if
						// needed.
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// Every click writes the same AppImage.png, so the viewer is given the
						// path of the most recent image.
						File file = new File(
								Environment.getExternalStorageDirectory()
										+ "/AppImages/"
										+ "AppImage" + ".png");

						try {
							OutputStream outStream = new FileOutputStream(file);
							// PNG is lossless, so the quality value 85 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 85,
									outStream);
							outStream.flush();
							outStream.close();

							// getParent() is the hosting group, so the new activity is started
							// from its context.
							Intent intent = new Intent(getParent(),
									StaticWebViewActivity.class);
							Bundle bundle = new Bundle();

							// These keys and value types are what StaticWebViewActivity receives;
							// the header click in RSSDownload builds the same set.
							bundle.putBoolean("useLink", false);
							bundle.putString("urlToOpen", newsItem.getLink());
							bundle.putString("imagePath", file.getPath());
							bundle.putString("Date",
									sdf.format(newsItem
											.getPublishDate()));
							bundle.putString("htmlContents",
									newsItem.getDescription());
							bundle.putString("pageTitle", newsItem.getTitle());
							// Passed as the string "1", not as a boolean.
							bundle.putString("externalCapable", "1");
							bundle.putBoolean("enableShare", true);
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
		
	/** Calls GCM Registrar */
	public void InitiateGCM() {
		GCMRegistrar.checkDevice(this);

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// Returns an empty string when the device has no registration yet. In that case register()
		// is called, and its result does not come back into this method.
		final String regId = GCMRegistrar.getRegistrationId(this);

		Log.d("GCM", "regId : " + regId);
		if (regId.equals(""))
			GCMRegistrar.register(NewsActivity.this, ConstantsGCM.SENDER_ID);
		else
			Log.v("", "Already registered: " + regId);

		// Showing the alert if the onMessage() of GCMIntentService receives
		// message.
		if (ConstantsGCM.notificationReceived) {
			// The static flag is checked only here, so a pending notification alert appears only
			// when the activity is created while online.
			onNotification();
		}
	}

	/*
	 * Creating an notification with title and message that are set in
	 * GCMIntentService using the setters.
	 */

	public void onNotification() {
		// Cleared first so each received notification produces one alert.
		ConstantsGCM.notificationReceived = false;
		// Get PowerManager from System Service
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock lets go after ten seconds; ON_AFTER_RELEASE keeps the screen on a little longer.
		PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "");
		wl.acquire(10 * 1000);

		// Title and message come from static fields in ConstantsGCM.
		AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
		mAlert.setCancelable(true);
		mAlert.setTitle(ConstantsGCM.NotiTitle);
		mAlert.setMessage(ConstantsGCM.NotiMsg);
		mAlert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mAlert.show();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null active network returns false. A network that is still connecting passes the first
		// test but fails isConnected().
		if (netInfo != null && netInfo.isConnectedOrConnecting()
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("in new intent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// Register mMessageReceiver to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("my-event"));
		super.onResume();

	}

	private void refreshData() {
		// A new task is created on each call, because an AsyncTask instance can execute only once.
		new Download().execute();
	}

	public void broadcastIntent() {
		try {
			// Sent after a successful download on "mainInfo"; this activity's own receiver listens
			// on "my-event" and does not get it.
			Intent localIntent = new Intent("mainInfo");
			localIntent.putExtra("message", "updateInfo");
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	@Override
	protected void onPause() {
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}

	/**
	 * Parsing data and loading screen
	 * 
	 * @param jsonText
	 */

	void initScreen(String jsonText, boolean downloadFeed) {
		
		// If both parse attempts fail, bean stays null and bean.getInfo() throws into the outer
		// catch, leaving infoBean and newsFeedBean unchanged.
		HomeDataBean bean = null;
		
		if (!AppProperties.isNull(jsonText)) {
			try {
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();
				try {
					bean = gson.fromJson(jsonText, HomeDataBean.class);
				} catch (Exception ex) {
					// Retries after turning every empty array that closes an object into an empty
					// object: for example `"x":[]}` becomes `"x":{}}`.
					bean = gson.fromJson(jsonText.replace("[]}", "{}}"), HomeDataBean.class);
				}
				
				infoBean = bean.getInfo();
				AppProperties.saveHomeInfoSession(this, infoBean);				
				newsFeedBean = bean.getFeed();
												
				System.out.println("done");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (infoBean != null) {
				// Keeps only the size bits, giving SMALL, NORMAL, LARGE, XLARGE or UNDEFINED.
				int deviceType = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
				String selectedBanner = "";

				String banner, banner_med, banner_large;

				// Null banners become "" so the isEmpty() checks below cannot throw.
				if (infoBean.getBanner() == null) {
					banner = "";
				} else {
					banner = infoBean.getBanner();
				}
				if (infoBean.getBanner_med() == null) {
					banner_med = "";
				} else {
					banner_med = infoBean.getBanner_med();
				}
				if (infoBean.getBanner_large() == null) {
					banner_large = "";
				} else {
					banner_large = infoBean.getBanner_large();
				}

				// Preference order: small screens take banner, then med, then large; xlarge takes
				// large, med, small; the rest take med, banner, large. For example, a normal
				// screen with only banner_large set ends on banner_large.
				switch (deviceType) {

				/*
				 * for small screens
				 */
				case Configuration.SCREENLAYOUT_SIZE_SMALL:

					if (!banner.isEmpty()) {
						selectedBanner = banner;
					} else if (!banner_med.isEmpty()) {
						selectedBanner = banner_med;
					} else if (!banner_large.isEmpty()) {
						selectedBanner = banner_large;
					}

					break;

				/*
				 * for tablets
				 */
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:

					if (!banner_large.isEmpty()) {

						selectedBanner = banner_large;

					} else if (!banner_med.isEmpty()) {

						selectedBanner = banner_med;

					} else if (!banner.isEmpty()) {

						selectedBanner = banner;

					}

					break;

				default:

					if (!banner_med.isEmpty()) {

						selectedBanner = banner_med;

					} else if (!banner.isEmpty()) {

						selectedBanner = banner;

					} else if (!banner_large.isEmpty()) {

						selectedBanner = banner_large;

					}

					break;

				}

				// If all three banners are empty, the top view keeps its layout image.
				if (!selectedBanner.isEmpty()) {
					imageLoader.DisplayImage(selectedBanner, top); 
				}
				
				if (newsFeedBean != null) {
					if (!AppProperties.isNull(newsFeedBean.getPlaceholder())) {
						// Runs on every call, including the cached render.
						new PlaceholderLoader().execute(newsFeedBean.getPlaceholder());
					}
					// False for the cached render and true when called from
					// Download.populateScreen.
					if (downloadFeed) {
						new RSSDownload().execute();
					}
				}
			}
		}
	}

	public void loadInitLocalData() {

		// Written by Download whenever the server returns a non-empty body; null before the first
		// such download.
		String responseText = AppSharedPreference.getData(
				getApplicationContext(), "INFO_DATA", null);
		if (!AppProperties.isNull(responseText)) {
			initScreen(responseText, false);
		}
	}

	public void showUnavailable() {
		// The dialog cannot be cancelled; only its Close button dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getParent());
		builder.setMessage("We're sorry, this service is not available at this time.");
		builder.setTitle("Temporarily Unavailable")
				.setCancelable(false)
				.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * A toast telling the user that GCM faced a connectivity problem
	 */
	public void showConnectionProblem() {
		Toast.makeText(getParent(),
				"Google Cloud Messaging faced a connectivity problem",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * RSS Reader
	 */
	public class RSSDownload extends AsyncTask<Void, Void, List<RssItem>> {
		/**
		 * pd stays null when no dialog is shown, hence the null check in onPostExecute.
		 */
		ProgressDialog pd;
		String responseText;
		/**
		 * Starts at 1. doInBackground sets it to 0 before reading and back to 1 on any exception.
		 */
		int error = 1;
		String errorMessage = "";

		@Override
		protected void onPreExecute() {
			// The progress dialog appears only until populateScreen has set InfoDataLoaded; after
			// that the feed refreshes without it.
			if (!AppSharedPreference.getBoolean(getApplicationContext(),
					"InfoDataLoaded", false)) {
				pd = ProgressDialog.show(getParent(), "", "Please wait...",
						true, false);
			}
			responseText = "";
			super.onPreExecute();
		}

		@Override
		protected List<RssItem> doInBackground(Void... params) {
			try {
				error = 0;
				// Reads newsFeedBean on the background thread. initScreen starts this task only
				// when that field is non-null.
				return new RssReader(newsFeedBean.getLink()).getItems();
			} catch (Exception e) {
				error = 1;
				responseText = "";
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final List<RssItem> rssItems) {
			if (pd != null && pd.isShowing()) { // progress dialog
				pd.dismiss();
			}

			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block
			// immediately.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (error == 0) {

						for (RssItem rssItem : rssItems) {
								Log.i("RSS Reader", rssItem.getTitle());
						}

						if (rssItems.isEmpty()) {
							System.out.println("No News");
							Toast.makeText(getParent(), "No News",
									Toast.LENGTH_LONG).show();
						} else {
							
							// Same title tag that ListAdapter puts on row icons.
							lstIconFirst.setTag(rssItems.get(0).getTitle());
							rssItems.get(0).setImageInView(imageLoader, lstIconFirst, newsFeedBean.getBody_start(), newsFeedBean.getBody_end());
							lstDateFirst.setText(sdf.format(rssItems.get(0).getPublishDate()));
							lstTitleFirst.setText(rssItems.get(0).getTitle());
							// Strips img tags, converts the HTML to text and drops newlines;
							// "<p>Hi<img src=a></p>" becomes "Hi".
							lstDescriptionFirst.setText(Html
									.fromHtml(rssItems.get(0).getDescription()
											.replaceAll("<img.+?>", "")).toString().replace("\n", ""));
							
							LinearLayout llFirstNews = (LinearLayout) findViewById(R.id.llFirstNews);
							// Captured before the list is changed below, so the header keeps
							// pointing at the first item.
							final RssItem newsItem = rssItems.get(0);							
							
							llFirstNews.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
									if (newsItem != null) {
											// Uses the header icon's current drawable, which is
											// the placeholder or the loaded image.
											Bitmap bitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.lstIconFirst)).getDrawable())
													.getBitmap();
		
											File dir = new File(Environment.getExternalStorageDirectory()	+ "/AppImages/");
											// have the object build the directory
											// structure, if needed.
											if (!dir.exists()) {
												dir.mkdirs();
											}
		
											File file = new File(Environment.getExternalStorageDirectory() + "/AppImages/" + "AppImage"	+ ".png");
											
											try {
												OutputStream outStream = new FileOutputStream(file);
												
												bitmap.compress(Bitmap.CompressFormat.PNG, 85, outStream);
												outStream.flush();
												outStream.close();
												
												Intent intent = new Intent(getParent(), StaticWebViewActivity.class);
												Bundle bundle = new Bundle();
												
												bundle.putBoolean("useLink", false);
												bundle.putString("urlToOpen", newsItem.getLink());
												bundle.putString("imagePath", file.getPath());
												bundle.putString("Date", sdf.format(newsItem.getPublishDate()));
												bundle.putString("htmlContents", newsItem.getDescription());
												bundle.putString("pageTitle", newsItem.getTitle());
												bundle.putString("externalCapable", "1");
												bundle.putBoolean("enableShare", true);
												intent.putExtras(bundle);
												startActivity(intent);
											} catch (Exception e) {
												e.printStackTrace();
											}
									}
								}
								
							});
							
							// The header item is removed so the list starts at the second item;
							// with 10 items the header shows one and the list nine. The same list
							// object goes to the adapter.
							rssItems.remove(0);
							
							ListAdapter adapter = new ListAdapter(NewsActivity.this, R.layout.news_row, rssItems);
							listView.setAdapter(adapter);
						}

					} else {
						System.out.println("Error in getting News = "
								+ errorMessage);
						Toast.makeText(getParent(),
								"Could not download News", Toast.LENGTH_LONG)
								.show();
					}
				}
			});

			super.onPostExecute(rssItems);
		}
	}

	public class PlaceholderLoader extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				// Runs on the background thread and returns null on failure. That null then clears
				// the header icon and leaves list rows without a placeholder.
				return imageLoader.getBitmap(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					placeHolderBitmap = bitmap;
					lstIconFirst.setImageBitmap(placeHolderBitmap);
				}
			});
			super.onPostExecute(bitmap);
		}
		
	}
	
	/**
	 * Download app data
	 */

	public class Download extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		String responseText;
		int error = 1;
		String errorMessage = "";

		@Override
		protected void onPreExecute() {
			// Unlike RSSDownload, this dialog is shown on every run.
			pd = ProgressDialog.show(getParent(), "", "Please wait...", true,
					false);
			responseText = "";
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			RestClient client = new RestClient(Constants.INFO_URL);
			try {

				client.addParam("id", "YOUR_APP_ID");
				client.execute(RequestMethod.POST);
				errorMessage = client.getErrorMessage();
				responseText = client.getResponse();
				// The body is cached whenever it is non-empty, whatever the error message says.
				if (!AppProperties.isNull(responseText)) {
					AppSharedPreference.putData(getApplicationContext(),
							"INFO_DATA", responseText);
				}
				// onPostExecute decides by errorMessage and never reads this field.
				error = 0;

			} catch (Exception e) {
				error = 1;
				responseText = "";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd != null && pd.isShowing()) { // progress dialog
				pd.dismiss();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Success is judged by the client's error message, "OK", not by the error field;
					// a null one means no answer came.
					if ("OK".equals(errorMessage)) {
						System.out.println("Error 0 = " + errorMessage);
						broadcastIntent();
						populateScreen(responseText);
					} else {
						System.out.println("ErrorMessage = " + errorMessage);
						Toast.makeText(getParent(),
								"Could not download latest data",
								Toast.LENGTH_LONG).show();
						// On failure, cached text is reloaded into responseText and rendered again
						// with the feed download on; with no cache, only the connection toast
						// follows.
						if (CheckLocalData()) {
							populateScreen(responseText);
						} else {
							showConnectionProblem();
						}
					}
				}
			});
			super.onPostExecute(result);
		}

		public boolean CheckLocalData() {
			// Overwrites responseText with the cached value as a side effect.
			responseText = AppSharedPreference.getData(getApplicationContext(),
					"INFO_DATA", null);

			if (!AppProperties.isNull(responseText)) {
				return true;
			} else
				return false;
		}

		public void populateScreen(String text) {
			if (!AppProperties.isNull(text)) {
				try {
					initScreen(text, true);					

					// Set for any non-empty text, even if parsing inside initScreen failed,
					// because initScreen catches its own errors.
					AppSharedPreference.putBoolean(getApplicationContext(),"InfoDataLoaded", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * List Adapter
	 */
	private class ListAdapter extends ArrayAdapter<RssItem> {

		/**
		 * Same list object held by the ArrayAdapter, so a change to one shows in the other.
		 */
		private List<RssItem> items;

		public ListAdapter(Context context, int textViewResourceId,
				List<RssItem> values) {
			// textViewResourceId is ignored; rows always use news_row.
			super(context, R.layout.news_row, values);
			this.items = values;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the recycled row when given one and inflates a new one only otherwise.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.news_row, null);
			}

			RssItem info = items.get(position);

			ImageView lstIcon = (ImageView) view.findViewById(R.id.lstIcon);
			// The placeholder goes in first so a recycled row does not show the previous item's
			// image while the new one loads.
			lstIcon.setImageBitmap(placeHolderBitmap);			
			lstIcon.requestLayout();
			lstIcon.setTag(info.getTitle());

			TextView tvDate = (TextView) view.findViewById(R.id.lstDate);
			TextView tvTitle = (TextView) view.findViewById(R.id.lstTitle);

			// Uses the body_start and body_end values from the current feed bean, so newsFeedBean
			// must be set before rows are bound.
			info.setImageInView(imageLoader, lstIcon, newsFeedBean.getBody_start(), newsFeedBean.getBody_end());
			tvDate.setText(sdf.format(info.getPublishDate()));
			tvTitle.setText(info.getTitle());

			// Read back by the item click listener in onCreate.
			view.setTag(info);

			return view;
		}
	}

}
