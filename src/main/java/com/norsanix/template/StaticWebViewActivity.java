/*
 * Shows one page in a WebView, either by loading a given URL directly or by wrapping passed-in
 * HTML in a small template styled from the app's assets, under a title bar tinted with a colour
 * taken from stored home data. onCreate reads every intent extra once into fields, and the
 * read-more and share click listeners use those fields later. The share button builds a chooser
 * around an email intent and adds its own entries for certain installed apps that accept
 * text/plain sends. Links tapped inside the page are handed to other activities through
 * ACTION_VIEW, and a progress bar is shown while a page loads.
 */
package com.norsanix.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsanix.beans.HomeDataBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StaticWebViewActivity extends Activity {

	/**
	 * Filled from the intent extras in onCreate; the click listeners read them later, when the
	 * user taps.
	 */
	String urlToOpen, pageTitle, externalCapable, imagePath,htmlContents;
	boolean enableShare, useLink;
	WebView mWebView;
	/**
	 * Caches the title colour once computed; 0 means not yet computed, so a stored colour of 0
	 * makes every call parse the stored data again.
	 */
	int customColor = 0;
	String webDate = "";
	ProgressBar progressBar1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.static_web_view);

        // Bundle.getBoolean returns false for an absent key, so an intent without useLink takes
        // the HTML-template path.
        Bundle b = getIntent().getExtras();
        urlToOpen = b.getString("urlToOpen");
        htmlContents = b.getString("htmlContents");
        pageTitle = b.getString("pageTitle");
        externalCapable = b.getString("externalCapable");
        useLink= b.getBoolean("useLink");
        enableShare= b.getBoolean("enableShare");
        imagePath=b.getString("imagePath");
        TextView titleTextView = (TextView) findViewById(R.id.name);
        titleTextView.setText(pageTitle);
        // A missing or empty Date extra leaves webDate as "", so the app_date div renders empty.
        if ((b.getString("Date") != null) && (!b.getString("Date").isEmpty())){
        	webDate = b.getString("Date");
        } else {
        	webDate = "";
        }
 		
 		LinearLayout titleBarView = (LinearLayout) findViewById(R.id.titleBar);
 		titleBarView.setBackgroundColor(GetCustomColor());
 		
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.GONE);
        
        mWebView = (WebView) findViewById(R.id.webView1);
	    mWebView.setBackgroundColor(Color.TRANSPARENT); 
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The client is set before any load, so link taps in either the remote page or the
        // template go through MyWebViewClient.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        if (useLink) {
	        mWebView.loadUrl(urlToOpen);
        } else {
        	String htmlData = "<html><head>";
        	// Story.css is relative, so it resolves against the base URL passed to
        	// loadDataWithBaseURL and is read from the app's assets folder.
        	htmlData += "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\" /> <link href=\"Story.css\" rel=\"stylesheet\" type=\"text/css\">";
        	htmlData += "</head><body>";
        	htmlData += "<div id=\"app_title\"><h1>";
        	// urlToOpen, pageTitle, webDate and htmlContents are concatenated into the markup
        	// exactly as received.
        	htmlData += "<a href=\""+urlToOpen+"\">"+pageTitle+"</a>";
        	htmlData += "</h1></div>";
        	htmlData += "<div id=\"app_date\">";
        	htmlData += webDate;
        	htmlData += "</div>";
        	htmlData += "<div id=\"app_body\">"+htmlContents+"</div>";
        	htmlData += "<div id=\"app_footer\"><center><a class=\"button\" href=\""+urlToOpen+"\">Visit Website</a></center></div>";
        	htmlData += "</body></html>";
        	
        	mWebView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
        }
        
 		TextView readMoreBtn = (TextView) findViewById(R.id.tvreadmore);
 		// Only the exact string "1" shows the button; a null or any other value hides it, because
 		// "1".equals(null) is false.
 		if(!("1").equals(externalCapable))
 			readMoreBtn.setVisibility(View.GONE);
 		readMoreBtn.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Opens the live page in WebViewClientActivity with link mode on and the external,
 				// refresh and browsing flags all set to "1".
 				Intent intent = new Intent(StaticWebViewActivity.this, WebViewClientActivity.class);
 				Bundle bundle = new Bundle();
 				bundle.putBoolean("useLink", true);
 				bundle.putString("urlToOpen", urlToOpen);
 				bundle.putString("externalCapable", "1");
 				bundle.putString("refreshCapable", "1");
 				bundle.putString("browsingCapable", "1");
 				intent.putExtras(bundle);
 				startActivity(intent);
 			}
 		});
 		
 		ImageView shareImageView  = (ImageView) findViewById(R.id.ivshare);
 		shareImageView.setOnClickListener(new View.OnClickListener() {
 			@SuppressWarnings("deprecation")
 			@Override
 			public void onClick(View v) {
				// Both bodies are built from identical HTML; mmsBody goes only to mms targets and
				// shareBody to email and android.gm targets.
				Spanned shareBody= Html.fromHtml("<br />Check out this news story:<br /><br /><a href=\""+urlToOpen+"\">"+pageTitle+"</a><br /><br />"+htmlContents);
 				Spanned mmsBody= Html.fromHtml("<br />Check out this news story:<br /><br /><a href=\""+urlToOpen+"\">"+pageTitle+"</a><br /><br />"+htmlContents);
 				File saveFile = new File(imagePath);
 				Uri screenshotUri = Uri.fromFile(saveFile);

 				Intent emailIntent = new Intent();
 				emailIntent.setAction(android.content.Intent.ACTION_SEND);
 				emailIntent.putExtra(Intent.EXTRA_SUBJECT, pageTitle);
 				emailIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
 				emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
 				emailIntent.setType("message/rfc822");
 				PackageManager pm = getPackageManager();
 				// sendIntent is never started; it only serves to list the activities that accept a
 				// text/plain ACTION_SEND.
 				Intent sendIntent = new Intent(Intent.ACTION_SEND);  
 				sendIntent.setType("text/plain");


 				// The chooser wraps emailIntent; the extra per-app entries are attached to it
 				// after the loop.
 				Intent openInChooser = Intent.createChooser(emailIntent, "Share via");        

 				List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
 				List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
 				for (int i = 0; i < resInfo.size(); i++) {
 					// Extract the label, append it, and repackage it in a LabeledIntent
 					ResolveInfo ri = resInfo.get(i);
 					String packageName = ri.activityInfo.packageName;
 					// A package whose name contains "android.email" gets no entry of its own;
 					// instead emailIntent is restricted to that package.
 					if(packageName.contains("android.email")) {
 						emailIntent.setPackage(packageName);
 					} else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
 						Intent shareIntent = new Intent();
 						// Each matched app gets an explicit intent naming the exact activity found
 						// by the query.
 						shareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
 	    				shareIntent.setAction(Intent.ACTION_SEND);
 	    				shareIntent.setType("text/plain");
 						// Twitter and Facebook targets get the title and bare URL; mms gets the
 						// HTML body; android.gm gets subject and body.
 						if(packageName.contains("twitter")) {
 							shareIntent.putExtra(Intent.EXTRA_SUBJECT,pageTitle);
 							shareIntent.putExtra(Intent.EXTRA_TEXT, urlToOpen);
 						} else if(packageName.contains("facebook")) {
 		    				shareIntent.putExtra(Intent.EXTRA_SUBJECT,pageTitle);
		    				shareIntent.putExtra(Intent.EXTRA_TEXT, urlToOpen);
 						} else if(packageName.contains("mms")) {
 		    				shareIntent.putExtra(Intent.EXTRA_TEXT,mmsBody);
 						} else if(packageName.contains("android.gm")) {
 	    					shareIntent.putExtra(Intent.EXTRA_SUBJECT,pageTitle);
 	    					shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
 	    					shareIntent.setType("message/rfc822");

 						}

 						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
 						shareIntent.setType("image/*");
 						// Packs the package name, the app's label and its icon so the chooser can
 						// list the entry like a normal target.
 						intentList.add(new LabeledIntent(shareIntent, packageName, ri.loadLabel(pm), ri.icon));     
 					}
 				}

 				LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
 				// EXTRA_INITIAL_INTENTS puts these entries in the chooser alongside the targets it
 				// resolves for emailIntent.
 				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
 				startActivity(openInChooser);
 			}
 		});
   }
	
	/**
	 * Returns the cached colour if set; otherwise parses the INFO_DATA JSON from shared
	 * preferences, stores the home info session, and caches the info colour, falling back to black
	 * when no data is stored or anything in the try block throws.
	 */
	int GetCustomColor(){
		int colorVal;
		if(customColor!=0)
		{
			colorVal = customColor;
		}
		else
		{
			//Parse info from Home data from Shared Preference
	    	String info_data =AppSharedPreference.getData(this.getApplicationContext(), "INFO_DATA",null);
			if (AppProperties.isNull(info_data)) {
				customColor = Color.BLACK;
			} else {
				try{
					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create();
					HomeDataBean homeDataBean = gson.fromJson(info_data, HomeDataBean.class);
					// This runs on every parse, so computing the colour also re-saves the home
					// info session.
					AppProperties.saveHomeInfoSession(StaticWebViewActivity.this,homeDataBean.getInfo());
					HomeInfoBean infoBean = homeDataBean.getInfo();
					System.out.println("Color "+infoBean.getColor());
					if (infoBean == null) {
						customColor = Color.BLACK;
					} else {
						customColor = infoBean.getColorInt();
					}
		
				}catch (Exception ne) {
					ne.printStackTrace();
					customColor = Color.BLACK;
				}
			}
			colorVal = customColor;
		}
		return colorVal;
	}
	
	private class MyWebViewClient extends WebViewClient {

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	       try{
	    	   view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	       }catch(Exception e){
	    	   e.printStackTrace();
	       }
	       return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	progressBar1.setVisibility(View.GONE);
	    	super.onPageFinished(view, url);
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// Paired with onPageFinished, the bar stays visible from each page start until that
	    	// page finishes.
	    	progressBar1.setVisibility(View.VISIBLE);
	    	super.onPageStarted(view, url, favicon);
	    }

	}
}
