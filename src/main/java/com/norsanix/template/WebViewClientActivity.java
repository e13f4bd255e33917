/*
 * Shows one page in a WebView, chosen by Intent extras. With useLink set, it loads the given URL
 * directly; PDF links go to an installed viewer through a download, or to an online viewer.
 * Otherwise LoadContentsTask POSTs to the URL and renders the HTML fragment it gets back.
 * MyWebViewClient keeps later navigation inside the WebView, toggles the shared progress bar and
 * hands PDF links and marked links to other apps. The title bar colour is read from cached JSON in
 * shared preferences and kept in customColor.
 */
package com.norsanix.template;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.HomeDataBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Utils;
import com.norsanix.restclient.RequestMethod;
import com.norsanix.restclient.RestClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class WebViewClientActivity extends Activity {
	WebView mWebView;
	ProgressBar progressBar1;
	/**
	 * Holds the page or endpoint address from the extras. It is rewritten to the online viewer
	 * address when no PDF app exists, so the read-more button then opens that viewer address.
	 */
	String urlToOpen;
	/**
	 * Each capability flag shows its button only when it equals "1"; null or any other value hides
	 * the button.
	 */
	String externalCapable;
	String refreshCapable;
	String browsingCapable;

	String pageTitle;
	boolean useLink;
	boolean iSkinned;

	/**
	 * Zero means the colour is not yet computed, so a resolved colour of 0 is looked up again on
	 * every call.
	 */
	int customColor = 0;

	/**
	 * This default survives only if the lookup throws; a missing key makes getString return null,
	 * which replaces it.
	 */
	String featureId = "0";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iSkinned = false;

		setContentView(R.layout.web_view);

		// The launching Intent must carry extras, and urlToOpen is needed in both modes.
		Bundle b = getIntent().getExtras();
		urlToOpen = b.getString("urlToOpen");
		externalCapable = b.getString("externalCapable");

		refreshCapable = b.getString("refreshCapable");

		browsingCapable = b.getString("browsingCapable");

		useLink = b.getBoolean("useLink");

		try {
			iSkinned = b.getBoolean("iSkinned");
		} catch (Exception e) {

		}

		try {
			pageTitle = b.getString("pageTitle");
		} catch (Exception e) {

		}

		try {
			featureId = b.getString("featureId");
		} catch (Exception e) {

		}

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);

		TextView titleView = (TextView) findViewById(R.id.name);
		titleView.setText(pageTitle);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new MyWebViewClient());

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

		// Direct mode loads the address itself; otherwise the address is treated as an endpoint
		// that returns JSON.
		if (useLink)
		{
			
			// The query string is dropped so that a link like a.pdf?x=1 still counts as a PDF. The
			// suffix test is case-sensitive and matches any path ending in "pdf".
			String cleanUrl = urlToOpen;
			if (urlToOpen.contains("?")) {
				cleanUrl = urlToOpen.substring(0, urlToOpen.indexOf("?"));
			}
			if (cleanUrl.endsWith("pdf")) {
				// If a local app can show PDFs, the file is downloaded and handed to it, and this
				// activity finishes afterwards.
				if (isPDFSupported(this)) {
					downloadAndOpenPDF(this,urlToOpen);
				} else {
					String urlEncoded;
					try {
						// Encoding makes the whole original address, including its own query
						// string, a single parameter of the viewer URL.
						urlEncoded = URLEncoder.encode(urlToOpen, "UTF-8");

						urlToOpen = "http://docs.google.com/viewer?url="
								+ urlEncoded;

						mWebView.loadUrl(urlToOpen);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			} else {
				mWebView.loadUrl(urlToOpen);
			}
		} else {
			LoadContentsTask loadWebPage = new LoadContentsTask();
			loadWebPage.execute();
		}

		LinearLayout titleBarView = (LinearLayout) findViewById(R.id.titleBar);
		titleBarView.setBackgroundColor(GetCustomColor());

		ImageView readMoreBtn = (ImageView) findViewById(R.id.ivreadmore);
		ImageView refreshBtn = (ImageView) findViewById(R.id.ivrefresh);
		ImageView forwardBtn = (ImageView) findViewById(R.id.ivforward);
		ImageView backwardBtn = (ImageView) findViewById(R.id.ivbackward);

		// Buttons are only hidden here; their listeners are still attached below.
		if (!"1".equals(externalCapable)) {
			readMoreBtn.setVisibility(View.GONE);
		}
		if (!"1".equals(refreshCapable)) {
			refreshBtn.setVisibility(View.GONE);
		}

		if (!"1".equals(browsingCapable)) {
			forwardBtn.setVisibility(View.GONE);
			backwardBtn.setVisibility(View.GONE);
		}

		readMoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the current urlToOpen in an external app, not the page the WebView has
				// navigated to since.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(urlToOpen));
				startActivity(intent);

			}
		});

		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.reload();

			}
		});

		forwardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}

			}
		});

		backwardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}

			}
		});
	}

	/**
	 * Returns the cached colour if there is one. Otherwise it parses the INFO_DATA JSON into
	 * HomeDataBean, stores its info through AppProperties and takes the colour from it. Missing
	 * data or any parse failure gives black, which is cached too.
	 */
	int GetCustomColor() {
		if (customColor != 0)
			return customColor;

		String json = AppSharedPreference.getData(getApplicationContext(),
				"INFO_DATA", null);

		if (AppProperties.isNull(json)) {
			customColor = Color.BLACK;
			return customColor;
		}

		try {
			GsonBuilder gsonb = new GsonBuilder();

			Gson gson = gsonb.create();

			HomeDataBean homeDataBean = gson.fromJson(json, HomeDataBean.class);
			// Side effect: the parsed info is saved to the session each time the colour is
			// computed.
			AppProperties.saveHomeInfoSession(this, homeDataBean.getInfo());

			HomeInfoBean infoBean = homeDataBean.getInfo();

			System.out.println("Color " + infoBean.getColor());
			if (infoBean == null) {
				customColor = Color.BLACK;
			} else {
				customColor = infoBean.getColorInt();
			}

			return customColor;
		} catch (Exception e) {
			e.printStackTrace();
		}
		customColor = Color.BLACK;
		return customColor;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links that carry the marker go to whatever app handles them; all other links stay
			// here unless they are PDFs.
			if (!url.contains("#SUMMIT_APP_OUT")) {
				String cleanUrl = url;
				if (url.contains("?")) {
					cleanUrl = url.substring(0, url.indexOf("?"));
				}
				if (cleanUrl.endsWith("pdf")) {
					// A PDF link goes to an external viewer. If no activity accepts it,
					// startActivity throws, a toast is shown and the page falls back to the online
					// viewer.
					try {
						Uri uriUrl = Uri.parse(url);

						Intent intentUrl = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(intentUrl);
						
					}catch(Exception e)
					{
						System.out.println(e);
							 Toast.makeText(view.getContext(),"No PDF Viewer Installed", Toast.LENGTH_LONG).show();
							String urlEncoded;
							try {
								urlEncoded = URLEncoder.encode(url, "UTF-8");
								view.loadUrl("http://docs.google.com/viewer?url="
										+ urlEncoded);

							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
                   }
				} else {
					view.loadUrl(url);
				}

			} else {
				try {

					// If no handler is found for a marked link, the failure is only logged and the
					// current page stays.
					Context c = view.getContext();
					c.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar shown in onPageStarted is hidden again here, so it is visible only while a
			// page loads.
			progressBar1.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar1.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

	}

	/**
	 * Fetches page content off the UI thread. onPreExecute shows a dialog, doInBackground sends a
	 * POST, and onPostExecute renders on the UI thread, where touching mWebView is allowed.
	 */
	public class LoadContentsTask extends AsyncTask<String, Void, Void> {

		ProgressDialog pd;
		/**
		 * error stays 1 until the response has been parsed and holds a content string;
		 * onPostExecute reads it.
		 */
		int error;
		String contents;
		String errorMessage;

		public LoadContentsTask() {
			error = 1;
			errorMessage = "";

		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(WebViewClientActivity.this, "",
					"Please wait...", true, false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			contents = "";
			error = 1;
			try {
				RestClient client = new RestClient(urlToOpen);
				Log.i("Summit Political", urlToOpen);
				Log.i("Summit Political", featureId);
				// A fixed id and the feature id from the extras are sent as POST parameters. The
				// response must be a JSON object with a "content" field; otherwise parsing throws
				// and error stays 1.
				client.addParam("id", "143");
				client.addParam("feat_id", featureId);

				client.execute(RequestMethod.POST);
				errorMessage = client.getErrorMessage();
				String responseText = client.getResponse();

				JSONObject object = new JSONObject(responseText);

				contents = object.getString("content");
				error = 0;
			} catch (Exception e) {
				e.printStackTrace();
				error = 1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// A failed request and empty content both show the same toast and leave the WebView
			// blank.
			if (error == 1 || Utils.isNull(contents)) {
				Toast.makeText(WebViewClientActivity.this,
						"Unable to load contents!", Toast.LENGTH_LONG).show();
			} else {
				// Skinned content is wrapped in a full HTML page that links Story.css.
				if (iSkinned) {
					String htmlData = "<html><head>";
					htmlData += "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\" /> <link href=\"Story.css\" rel=\"stylesheet\" type=\"text/css\">";

					htmlData += "</head><body>";

					htmlData += "<div id=\"app_body\">" + contents + "</div>";

					htmlData += "</body></html>";
					contents = htmlData;
				}
				// The asset base URL makes relative links such as Story.css resolve to files in
				// the app's assets.
				mWebView.loadDataWithBaseURL("file:///android_asset/", contents,
						"text/html", "utf-8", null);
			}
			super.onPostExecute(result);
		}
	}
	
	 private static final String PDF_MIME_TYPE="application/pdf";
	 
	 /**
	  * Asks the package manager whether any activity handles a VIEW intent for a file URI with the
	  * PDF MIME type. The file need not exist, because only intent matching is checked.
	  */
	 public static boolean isPDFSupported(Context context ) 
	  {
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf");
	    i.setDataAndType(Uri.fromFile(tempFile), PDF_MIME_TYPE);
	    PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
	    if (list.size() > 0)
	    {
	      return true;
	    }
	    else
	    {
	      return false;
	    }
	  }
	 
	    /*
	    * Download, store and open a pdf.
	    */
	   @TargetApi( Build.VERSION_CODES.GINGERBREAD )
	   public static void downloadAndOpenPDF(final Context context, String pdfUrl) {
	        
	       // The last path segment names the local copy, so two URLs ending in the same file name
	       // share one file and the second is never downloaded.
	       final String filename = Uri.parse( pdfUrl ).getLastPathSegment();
	       
	       final File tempFile = new File( context.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS ), filename);
	       // don't download if not necessary
	       if( tempFile.exists() ) {
	           // A file already on disk is opened at once and the activity finishes without a
	           // download.
	           openPDF( context, Uri.fromFile( tempFile ) );
	           ((Activity) context).finish();
	           return;
	       }    
	       final ProgressDialog progress= ProgressDialog.show( context, "Please wait", "Downloading PDF", true);
	   
	       // do download
	       DownloadManager.Request r = new DownloadManager.Request(Uri.parse(pdfUrl));
	       // The destination is the same app-specific downloads folder that tempFile points into,
	       // so the cache check above finds it next time.
	       r.setDestinationInExternalFilesDir( context, Environment.DIRECTORY_DOWNLOADS, filename);
	       final DownloadManager dm = ( DownloadManager )context.getSystemService( Context.DOWNLOAD_SERVICE );

	       // The one-element array lets the receiver, created before enqueue, read the download id
	       // that is assigned afterwards.
	       final long[] requested = new long[1];

	       /*
	        * Receives the downloadcompleted event of this download; the screen stays behind the dialog until then
	        */
	       BroadcastReceiver receiver = new BroadcastReceiver() {
	          @Override
	          public void onReceive(Context receiverContext, Intent intent) {
	              // Completion broadcasts for other downloads are ignored by id, and the isShowing
	              // check lets the body run at most once.
	              if( progress.isShowing() && intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -1 ) == requested[0] ) {            
	                  receiverContext.unregisterReceiver(this);

	                  progress.dismiss();
	                  long downloadId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -1 );
	                  // The broadcast also fires for failed downloads, so the final status is read
	                  // before the file is opened.
	                  Cursor c = dm.query( new DownloadManager.Query().setFilterById( downloadId ) );
	                  if( c.moveToFirst() ) {
	                      int status = c.getInt( c.getColumnIndex( DownloadManager.COLUMN_STATUS ) );
	                      if( status == DownloadManager.STATUS_SUCCESSFUL ) {
	                          openPDF( context, Uri.fromFile(tempFile ) );
	                      }
	                  }
	                  // The activity finishes whether or not the download succeeded, so a failed
	                  // download returns to the previous screen without a viewer.
	                  c.close();
	                  ((Activity) context).finish();
	              }
	          }
	       };
	   
	       // register for ACTION_DOWNLOAD_COMPLETE action in order to open PDF as soon as the download is finished
	       context.getApplicationContext().registerReceiver( receiver, new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE ) );
	       // The receiver is registered on the application context before enqueueing, so the
	       // completion broadcast cannot be missed and still arrives after this activity is gone.
	       requested[0] = dm.enqueue( r );
	   }

	   /*
	    * Open a file in a pdf-viewer
	    * 
	    * @param localUri Uri pointing to the file
	    */
	   public static final void openPDF(Context c, Uri localUri) {
	       Intent i = new Intent(Intent.ACTION_VIEW);
	       i.setDataAndType( localUri, PDF_MIME_TYPE);
	       // NEW_TASK is needed because c may be an application or other non-Activity context.
	       i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	       c.startActivity( i );
	   }

}
