/*
 * Shows a list of feature items fetched by POST in one of three modes chosen from intent extras:
 * the top-level actions list (neither flag set), a sub-actions list or an about-information list.
 * onCreate reads the mode and colours the title bar. In top-level mode it first shows any cached
 * response, then starts the Download task. Download's onPostExecute passes the fresh response, or
 * the cache on failure, to initScreen, which parses it with Gson and installs a ListAdapter. Each
 * row view carries its FeatureBean as a tag, and onListItemClick reads that tag to open a web
 * page, a form, a nested ActionActivity, the dialer, an SMS or a share chooser.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ImageLoader.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.FeatureBean;
import com.norsanix.beans.FeaturesBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActionActivity extends ListActivity {

	private String pageTitle = "ACTIONS";
	private String featureType = "";
	/**
	 * The two flags pick the mode. When both are false the screen is the top-level list, and it
	 * uses getParent() as the context for home info, intents and dialogs.
	 */
	private boolean isSubActions = false;
	private boolean isAboutInformation = false;

	/**
	 * Used for both the title bar and the round icon backgrounds in top-level rows. It stays black
	 * if the home info lookup throws for any reason, including a null result.
	 */
	private int customColor = Color.BLACK;
	private LinearLayout lltitle;

	/**
	 * Replaced on every initScreen call and never left null by it, so getCount in the adapter can
	 * rely on it.
	 */
	private List<FeatureBean> featuresList;
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actions);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			pageTitle = b.getString("pageTitle", "ACTIONS");
		 	featureType = b.getString("featureType", "");
			isSubActions = b.getBoolean("isSubActions", false);
			isAboutInformation = b.getBoolean("isAboutInformation", false);
		}

		// Top-level mode reads the home info through the parent activity, and the other modes read
		// it through this activity.
		try {
			customColor = AppProperties.getHomeInfo(
					(!isSubActions && !isAboutInformation) ? getParent() : this)
					.getColorInt();
		} catch (Exception e) {
			customColor = Color.BLACK;
		}

		lltitle = (LinearLayout) findViewById(R.id.lltitle);
		lltitle.setBackgroundColor(customColor);

		// Title
		TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvtitle.setText(pageTitle);

		imageLoader = new ImageLoader(this);

		// The sub row layouts get a raw 75-pixel top padding and 50-pixel dividers. The top-level
		// layout keeps its XML values.
		if (isSubActions || isAboutInformation) {
			ListView lstView = (ListView) findViewById(android.R.id.list);
			lstView.setPadding(lstView.getPaddingLeft(), 75,
					lstView.getPaddingRight(), lstView.getPaddingBottom());
			lstView.setDividerHeight(50);
		}

		// Init
		if (!isSubActions && !isAboutInformation) {
			loadInitLocalData();
		}
		refreshData();
	}

	/**
	 * Parses the given response and fills the list with its features or
	 * items. Returns false if the response is empty.
	 */
	private boolean initScreen(String actions_response) {

		// A null or empty response returns false and leaves the current adapter in place. Callers
		// in this class ignore the return value.
		if (AppProperties.isNull(actions_response)) {
			return false;
		}

		FeaturesBean featuresBean = null;
		// Parse the features response
		try {
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
			// A parse failure is only printed and leaves featuresBean null, which the next check
			// turns into an empty list.
			featuresBean = gson
					.fromJson(actions_response, FeaturesBean.class);
			System.out.println("done");
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		// Top-level mode reads the "features" array and the other modes read "items". A missing or
		// empty array of the expected kind gives an empty list, so an adapter is still set. For
		// example, a sub-actions response that holds only "features" shows no rows.
		if (featuresBean == null
				|| ((!isSubActions && !isAboutInformation) && (featuresBean
						.getFeatures() == null || featuresBean.getFeatures()
						.isEmpty()))
				|| ((isSubActions || isAboutInformation) && (featuresBean
						.getItems() == null || featuresBean.getItems()
						.isEmpty()))) {
			featuresList = new ArrayList<FeatureBean>();
		} else {
			if (!isSubActions && !isAboutInformation) {
				featuresList = featuresBean.getFeatures();
			} else {
				featuresList = featuresBean.getItems();
			}
		}

		if (featuresList == null) {
			featuresList = new ArrayList<FeatureBean>();
		}

		// The layout passed here must match the one getView inflates for the same mode.
		if (!isSubActions && !isAboutInformation) {
			setListAdapter(new ListAdapter(this, R.layout.action_row,
					featuresList));
		} else {
			setListAdapter(new ListAdapter(this, R.layout.sub_action_row,
					featuresList));
		}

		return true;

	}

	/**
	 * Reads the last top-level response that Download saved under ACTIONS_DATA.
	 */
	public void loadInitLocalData() {
		// Loading the Last Saved Local/Offline Data
		String actionsData = AppSharedPreference.getData(getClassContext(),
				"ACTIONS_DATA", null);
		if (!AppProperties.isNull(actionsData)) {
			initScreen(actionsData);
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// While the app is flagged as disabled, every tap only shows the unavailable dialog.
		if (AppProperties.getAppDisabled(getApplicationContext())) {
			showUnavailable();

		} else {

			boolean nationBuilder = AppProperties
					.isAppNationBuilder(getApplicationContext());

			// The tag is the FeatureBean set by ListAdapter.getView. A row without one is ignored.
			FeatureBean itemBean = (FeatureBean) v.getTag();
			if (itemBean != null) {
				// A use_link of "1" opens the item's own link in any mode, whatever its type.
				// externalCapable is forwarded only from the top-level list.
				if ("1".equals(itemBean.getUse_link())) {

					// use_link == 1

					Intent i = new Intent(
							(!isSubActions && !isAboutInformation) ? getParent()
									: this, WebViewClientActivity.class);

					Bundle bundle = new Bundle();
					bundle.putBoolean("useLink", true);
					bundle.putString("urlToOpen", itemBean.getLink());
					bundle.putString("pageTitle", itemBean.getTitle());
					bundle.putString("featureId", itemBean.getId());
					if (!isSubActions && !isAboutInformation) {
						bundle.putString("externalCapable",
								itemBean.getExternal_capable());
					}

					i.putExtras(bundle);
					startActivity(i);

				} else {

					if (!isSubActions && !isAboutInformation) {

						// These three types open the shared contents URL with useLink false, so
						// featureId is what tells the web screen which item to load.
						if ("donation".equalsIgnoreCase(itemBean.getType())
								|| "disclaimer".equalsIgnoreCase(itemBean
										.getType())
								|| "other".equalsIgnoreCase(itemBean.getType())) {

							Intent i = new Intent(getParent(),
									WebViewClientActivity.class);

							String urlToOpen = Constants.CONTENTS_URL;

							Bundle bundle = new Bundle();

							bundle.putString("featureId", itemBean.getId());
							bundle.putBoolean("useLink", false);
							bundle.putString("urlToOpen", urlToOpen);
							bundle.putString("pageTitle", itemBean.getTitle());
							bundle.putString("externalCapable",
									itemBean.getExternal_capable());

							i.putExtras(bundle);
							startActivity(i);

						} else if ("call_us".equalsIgnoreCase(itemBean
								.getType())) {

							String Phone = AppProperties.getHomeInfo(
									getParent()).getPhone(); 
							
							// The item with this one id opens a prefilled SMS instead of the call
							// confirmation. Every other call_us item dials the home info phone
							// number.
							if (itemBean.getId().equals("173")) 
								sendSMS("+1 (555) 010-0199", "SIGN");
							else 
							{
							  String Campaign_name = AppProperties.getHomeInfo(
									getParent()).getCampaign_name();
												
							  // A missing campaign name becomes "us", giving a dialog titled "Call
							  // us".
							  if (AppProperties.isNull(Campaign_name)){
								 Campaign_name="us";
							  }

							  callPhone(Campaign_name , Phone);
							}

						} else if ("volunteer_form".equalsIgnoreCase(itemBean
								.getType())) {

							Intent intent = new Intent(getParent(),
									FormVolunteerActivity.class);
							intent.putExtra("pageTitle", itemBean.getTitle());
							// The NationBuilder flag goes to the volunteer, constituent and
							// recruit forms but not to the what_matters form.
							intent.putExtra("isNationBuilder", nationBuilder);
							startActivity(intent);

						} else if ("constituent_form"
								.equalsIgnoreCase(itemBean.getType())) {

							Intent intent = new Intent(getParent(),
									FormConstituentActivity.class);
							intent.putExtra("pageTitle", itemBean.getTitle());
							intent.putExtra("isNationBuilder", nationBuilder);
							startActivity(intent);

						} else if ("recruit_friend"
								.equalsIgnoreCase(itemBean.getType())) {

							Intent intent = new Intent(getParent(),
									RecruitFriendActivity.class);
							intent.putExtra("pageTitle", itemBean.getTitle());
							intent.putExtra("isNationBuilder", nationBuilder);
							startActivity(intent);

						} else if ("what_matters"
								.equalsIgnoreCase(itemBean.getType())) {

							Intent intent = new Intent(getParent(),
									FormWhatMattersActivity.class);
							intent.putExtra("pageTitle", itemBean.getTitle());
							startActivity(intent);

						} else if ("actions".equalsIgnoreCase(itemBean
								.getType())) {

							// Opens a nested ActionActivity in sub-actions mode, which posts to
							// ACTIONS_SUB_URL and lists the response's items.
							Intent intent = new Intent(getParent(),
									ActionActivity.class);
							intent.putExtra("pageTitle", itemBean.getTitle());
							intent.putExtra("isSubActions", true);
							startActivity(intent);

						} else if ("share_app".equalsIgnoreCase(itemBean
								.getType())) {
							// An empty Android link shows a popup instead of sharing.
							if (AppProperties.isNull(AppProperties
									.getHomeInfo(getParent()).getAndroid_link())) {
								Utils.openPopupWithTitle(getParent(),
										"Not Available",
										"Our share feature is not available right now. We have a broken link. Please try back later.",
										"Close");
							} else {
								try {

									// Writes the launcher icon as PNG to PoliticalApp/appico.png
									// in external storage, overwriting it each time. The chooser
									// then shares that file's URI together with the app name and
									// link. Any exception, such as a storage failure, is only
									// printed and no chooser opens.
									File dir = new File(
											Environment
													.getExternalStorageDirectory(),
											"PoliticalApp");
									if (!dir.exists()) {
										dir.mkdirs();
									}

									File file = new File(dir, "appico.png");
									FileOutputStream fOut = new FileOutputStream(
											file);

									Bitmap icon = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.ic_launcher);
									icon.compress(Bitmap.CompressFormat.PNG,
											100, fOut);
									fOut.flush();
									fOut.close();

									String extraText = "\nDownload this app: "
											+ AppProperties
													.getAppName(getParent());
									extraText = extraText
											+ "\n"
											+ AppProperties.getHomeInfo(
													getParent())
													.getAndroid_link();
									Intent share = new Intent(
											Intent.ACTION_SEND);
									share.setType("image/png");

									share.putExtra(Intent.EXTRA_STREAM,
											Uri.fromFile(file));
									share.putExtra(Intent.EXTRA_TEXT,
											extraText);
									startActivity(Intent.createChooser(share,
											"Share App"));

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {
							// Any type not matched above falls through to the update prompt.
							Utils.openPopupWithTitle(
									getParent(),
									"App Update Available",
									"This feature requires a newer version of this app. Please visit the app market to update to our latest version. Thank you!",
									"Close");
						}

					} else {

						// Both sub modes open the sub contents URL from this activity. Only
						// about-information items also pass iSkinned true.
						if (isAboutInformation) {

							Intent i = new Intent(this,
									WebViewClientActivity.class);

							String urlToOpen = Constants.CONTENTS_SUB_URL;

							Bundle bundle = new Bundle();

							bundle.putString("urlToOpen", urlToOpen);
							bundle.putString("pageTitle", itemBean.getTitle());
							bundle.putString("featureId", itemBean.getId());
							bundle.putBoolean("iSkinned", true);

							i.putExtras(bundle);
							startActivity(i);

						} else {

							Intent i = new Intent(this,
									WebViewClientActivity.class);

							String urlToOpen = Constants.CONTENTS_SUB_URL;

							Bundle bundle = new Bundle();

							bundle.putString("urlToOpen", urlToOpen);
							bundle.putString("pageTitle", itemBean.getTitle());
							bundle.putString("featureId", itemBean.getId());

							i.putExtras(bundle);
							startActivity(i);
						}
					}
				}

			}

		}

	}

	/**
	 * Asks for confirmation first. ACTION_DIAL only opens the dialer with the number filled in and
	 * does not place the call. A failure to start it is shown as a toast.
	 */
	private void callPhone(String name, final String num) {

		new AlertDialog.Builder(getParent())
				.setTitle("Call " + name)
				.setMessage("Are you sure you would like to call " + name + "?")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton("Call",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									startActivity(new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:" + num)));
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getParent(),
											"Call Failed", Toast.LENGTH_SHORT)
											.show();
								}
							}
						}).create().show();
	}
	
	/**
	 * The smsto URI and the sms_body extra prefill the recipient and the text, and the user still
	 * sends the message.
	 */
	private void sendSMS(String num, String message) {

		try {
			Uri uri = Uri.parse("smsto:" + num);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		    it.putExtra("sms_body", message);
		    startActivity(it);
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getParent(), "Sending SMS Failed",
					Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * The dialog is not cancelable, so only Close dismisses it. It is built on this activity
	 * rather than on the parent.
	 */
	public void showUnavailable() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

	/**
	 * An inner class so it can read the outer mode flags, customColor and imageLoader while
	 * binding rows.
	 */
	public class ListAdapter extends ArrayAdapter<FeatureBean> {

		Context c;
		List<FeatureBean> items;

		public ListAdapter(Context context, int textViewResourceId,
				List<FeatureBean> list) {
			super(context, textViewResourceId, list);
			c = context;
			items = list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled views are reused as they are. Only a fresh row is inflated, with the same
			// layout choice as initScreen.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (!isSubActions && !isAboutInformation) {
					convertView = mInflater.inflate(R.layout.action_row, null);
				} else {
					convertView = mInflater.inflate(R.layout.sub_action_row,
							null);
				}
			}

			FeatureBean tBean = items.get(position);

			TextView lstTitle = (TextView) convertView
					.findViewById(R.id.lstTitle);
			lstTitle.setText(tBean.getTitle());

			if (!isSubActions && !isAboutInformation) {

				ImageView lstIcon = (ImageView) convertView
						.findViewById(R.id.lstIcon);
				// The action_row icon must have a GradientDrawable background, or this cast
				// throws.
				GradientDrawable bgShape = (GradientDrawable) lstIcon
						.getBackground();
				bgShape.setColor(customColor);

				// Icon order: a remote icon URL first, then a drawable named after the type, then
				// the placeholder. For example, type "call_us" looks up cell_ic_act_call_us, and
				// an id of 0 means there is no such drawable.
				if (!AppProperties.isNull(tBean.getIcon())) {
					imageLoader.DisplayImage(tBean.getIcon(), lstIcon);
				} else if (!AppProperties.isNull(tBean.getType())) {
					try {
						int id = getResources().getIdentifier(
								"cell_ic_act_" + tBean.getType(), "drawable",
								getPackageName());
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
			}

			// onListItemClick reads this tag to find the tapped item.
			convertView.setTag(tBean);
			return convertView;

		}

	}

	/**
	 * 
	 * This class calls web service and download the data in the background
	 * thread.
	 */
	public class Download extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null when no progress dialog was shown, which onPostExecute checks before
		 * dismissing it.
		 */
		ProgressDialog pd;
		String responseText;
		int error;
		String errorMessage = "";

		/**
		 * run in main UI thread
		 */
		@Override
		protected void onPreExecute() {
			
			// The progress dialog always shows in sub-actions mode and never in about mode. In
			// top-level mode it shows only until ensureUI first sets ActionsDataLoaded; after
			// that, the cached list covers the wait.
			if (!isAboutInformation
					&& (isSubActions || (!AppSharedPreference.getBoolean(getClassContext(),
							"ActionsDataLoaded", false)))) {
				// Show the progress dialog
				pd = ProgressDialog.show(getClassContext(), "", "Please wait...", true, false); 
			}
			
			// Reset on every run, because a new Download instance is created for each refresh.
			error = 1;
			responseText = "";
			super.onPreExecute();
		}

		/**
		 * run in background thread
		 */
		@Override
		protected Void doInBackground(Void... params) {

			String urlToCall = Constants.ACTIONS_URL;

			// The sub-actions URL wins if both flags are set.
			if (isSubActions) {
				urlToCall = Constants.ACTIONS_SUB_URL;
			} else if (isAboutInformation) {
				urlToCall = Constants.ABOUT_SUB_URL;
			}

			RestClient client = new RestClient(urlToCall);

			try {

				// Add parameters to the request
				client.addParam("id", "143");

				if (isAboutInformation) {
					client.addParam("type", featureType);
					Log.i("Campaign App", featureType);
				}

				// execute the request
				client.execute(RequestMethod.POST);

				errorMessage = client.getErrorMessage();

				responseText = client.getResponse();

				// Only top-level responses are cached, so sub screens never overwrite the
				// top-level data.
				if (!AppProperties.isNull(responseText) && !isSubActions
						&& !isAboutInformation) {
					AppSharedPreference.putData(getClassContext(),
							"ACTIONS_DATA", responseText);
				}

				error = 0;
			} catch (Exception e) {

				// A null errorMessage is the failure signal that onPostExecute tests. Only this
				// block sets it to null here.
				error = 1;
				errorMessage = null;
				responseText = "";

			}

			return null;
		}

		/**
		 * run in main UI thread
		 */
		@Override
		protected void onPostExecute(Void result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// A non-null errorMessage, even an empty one, counts as a completed request,
					// and its response goes to initScreen.
					if (errorMessage != null) {

						System.out.println("Error 0 = " + errorMessage);
						ensureUI();

					} else {

						System.out.println("ErrorMessage = " + errorMessage);

						Toast.makeText(getClassContext(),
								"Could not download latest data",
								Toast.LENGTH_LONG).show();

						// On failure a sub-actions screen calls ensureUI with an empty response,
						// which initScreen rejects, so the list stays as it was. Other modes fall
						// back to the ACTIONS_DATA cache and show the connection toast only when
						// there is none.
						if (isSubActions || CheckLocalData()) {
							ensureUI();
						} else {
							showConnectionProblem();
						}
					}

				}
			});

			super.onPostExecute(result);
		}

		/**
		 * Loads the saved actions data into the response text.
		 * 
		 * @return true if saved data was found
		 */
		public boolean CheckLocalData() {

			// Overwrites responseText with the cached top-level response so that ensureUI shows
			// it.
			responseText = AppSharedPreference.getData(getClassContext(),
					"ACTIONS_DATA", null);

			if (AppProperties.isNull(responseText)) {
				return false;
			}

			return true;
		}

		/**
		 * initialize the UI
		 */
		public void ensureUI() {

			// Sets ActionsDataLoaded in any non-sub mode, even when initScreen rejected the
			// response.
			initScreen(responseText);
			if (!isSubActions) {
				AppSharedPreference.putBoolean(getClassContext(),
						"ActionsDataLoaded", true);
			}

		}

	}

	public void showConnectionProblem() {
		Toast t = Toast.makeText(this,
				"Google Cloud Messaging faced a connectivity problem",
				Toast.LENGTH_LONG);
		t.show();
	}

	@Override
	protected void onResume() {
		// Registered here and removed in onPause, so a "my-event" broadcast refreshes the list
		// only while this screen is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("my-event"));
		super.onResume();
	}

	private void refreshData() {
		new Download().execute();

	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast starts a new Download. The message extra is only logged.
			refreshData();

			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);

		}
	};

	/**
	 * Returns the hosting parent when there is one, so that dialogs, toasts and preferences use
	 * the parent's context; otherwise it returns this activity.
	 */
	private Context getClassContext() {

		Context context = this;

		if (getParent() != null) {
			context = getParent();
		}

		return context;
	}

}
