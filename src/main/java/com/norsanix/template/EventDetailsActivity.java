/*
 * Shows the details of one event that arrives as a serialized bean under the "eBean" extra.
 * onCreate reads that bean into plain string and boolean fields, picking one of two concrete bean
 * classes by the AppProperties.isAppNationBuilder flag. It then renders those fields into an HTML
 * date/time/place block and an intro WebView, and sets up info, RSVP and share actions. The same
 * fields are read later by onMapReady for the map marker and by the click listeners, so they must
 * all be filled before the map is requested and before any click can happen.
 */
package com.norsanix.template;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norsanix.beans.EventBean;
import com.norsanix.beans.HomeInfoBean;
import com.norsanix.beans.IEventBean;
import com.norsanix.beans.NBEventBean;
import com.norsanix.common.AppProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements OnMapReadyCallback so the map fragment can call onMapReady with the map once it is
 * ready; the location fields it reads are set earlier in onCreate.
 */
public class EventDetailsActivity extends FragmentActivity implements OnMapReadyCallback {

    WebView datePlaceWebView, contentWebView;
    private IEventBean iEventBean;
    /**
     * Fallback tint for the title bar, kept when the color lookup on the home info throws.
     */
    private int customColor = Color.BLACK;
    private boolean nationBuilder = false;
    /**
     * Every field starts as "", so a branch that skips a field leaves it empty rather than null.
     * This happens when the bean has no venue or no address. Some getters used in the else branch
     * (name, intro, venue name) have no null guard, so those fields can still end up null.
     */
    private String eventName = "", eventLink = "", eventIntro = "", eventVenue = "", eventCity = "", eventState = "", eventCityState = "", eventDateMonthDay = "", eventDateYear = "", eventTime = "", eventLocLatitude = "", eventLocLongitude = "", eventAddress = "";
    private boolean eventRSVPEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.event_details);

        // get the bean object
        iEventBean = (IEventBean) getIntent().getExtras().getSerializable("eBean");

        // Home info supplies both the URL prefix for event links in the first branch and the title
        // bar color.
        HomeInfoBean info = AppProperties.getHomeInfo(this);

        // The flag must match the real class of the serialized bean. Otherwise one of the casts
        // below throws ClassCastException.
        nationBuilder = AppProperties.isAppNationBuilder(getApplicationContext());

        // The date-only pattern is what the else branch parses getDate_start with. The first
        // branch replaces it with a full timestamp pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if(nationBuilder) {
            NBEventBean eventBean = (NBEventBean)iEventBean;
            eventName = eventBean.getName();
            // The link is the API base URL from home info followed by the event's relative path.
            eventLink = info.getNb_api_url() + eventBean.getPath();
            eventIntro = eventBean.getIntro();
            // RSVP is offered only when an RSVP form exists and it accepts RSVPs; a missing form
            // means disabled.
            eventRSVPEnabled = eventBean.getRsvp_form() == null ? false : eventBean.getRsvp_form().isAccept_rsvps();
            if(eventBean.getVenue() != null) {
                eventVenue = eventBean.getVenue().getName() == null ? "" : eventBean.getVenue().getName();
                if(eventBean.getVenue().getAddress() != null) {
                    eventCity = eventBean.getVenue().getAddress().getCity() == null ? "" : eventBean.getVenue().getAddress().getCity();
                    eventState = eventBean.getVenue().getAddress().getState() == null ? "" : eventBean.getVenue().getAddress().getState();
                    // For example, city "Austin" and state "TX" give "Austin, TX". An empty city
                    // gives just "TX".
                    eventCityState = eventCity.isEmpty() ? eventState : eventCity + ", " + eventState;
                    // The address is built in steps: address1, then " " plus address2, trimmed,
                    // then ", " plus city/state, then " " plus zip. For example, "1 Main St", no
                    // address2, "Austin, TX" and "78701" give "1 Main St, Austin, TX 78701".
                    eventAddress = eventBean.getVenue().getAddress().getAddress1() == null ? "" : eventBean.getVenue().getAddress().getAddress1();
                    eventAddress += eventBean.getVenue().getAddress().getAddress2() == null ? "" : " " + eventBean.getVenue().getAddress().getAddress2();
                    // Trimming drops the leading space left when address1 is empty but address2 is
                    // set, so "" + " Suite 2" becomes "Suite 2".
                    eventAddress = eventAddress.trim();
                    // The comma is added only when there is street text before the city/state, so
                    // an empty street gives just "Austin, TX".
                    eventAddress = eventCityState.isEmpty() ? eventAddress : (eventAddress.isEmpty() ? "" : eventAddress + ", ") + eventCityState;
                    eventAddress += eventBean.getVenue().getAddress().getZip() == null ? "" : " " + eventBean.getVenue().getAddress().getZip();

                    // Coordinates stay as strings here. They are checked for visibility below and
                    // parsed to doubles only in onMapReady.
                    eventLocLatitude = eventBean.getVenue().getAddress().getLat() == null ? "" : eventBean.getVenue().getAddress().getLat();
                    eventLocLongitude = eventBean.getVenue().getAddress().getLng() == null ? "" : eventBean.getVenue().getAddress().getLng();
                }
            }
            try {
                // The pattern ends in a general time zone letter. If parsing fails, the date and
                // time fields keep "" and the trace is printed, and the HTML block just shows
                // empty values.
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
                Date startDate = formatter.parse(eventBean.getStart_time());
                // Month name and day, for example "March 05". Month names follow the default
                // locale because no locale is given.
                formatter = new SimpleDateFormat("MMMM dd");
                eventDateMonthDay = formatter.format(startDate);

                formatter = new SimpleDateFormat("yyyy");
                eventDateYear = formatter.format(startDate);

                // A 12-hour clock with marker, for example 19:30 becomes "7:30 PM".
                formatter = new SimpleDateFormat("h:mm a");
                eventTime = formatter.format(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            EventBean eventBean = (EventBean) iEventBean;
            eventName = eventBean.getName();
            eventLink = eventBean.getLink() == null ? "" : eventBean.getLink();
            eventIntro = eventBean.getIntro();
            // RSVP counts as enabled for any non-null value other than the string "0"; null means
            // disabled.
            eventRSVPEnabled = eventBean.getRsvp_allowed() == null ? false : !eventBean.getRsvp_allowed().equals("0");
            // This value has no null guard. htmlText below turns null into "", while the marker
            // title in onMapReady receives it as is.
            eventVenue = eventBean.getVenue_name();
            eventCity = eventBean.getCity() == null ? "" : eventBean.getCity();
            eventState = eventBean.getState() == null ? "" : eventBean.getState();
            eventCityState = eventCity.isEmpty() ? eventState : eventCity + ", " + eventState;
            eventAddress = eventBean.getAddress1() == null ? "" : eventBean.getAddress1();
            eventAddress += eventBean.getAddress2() == null ? "" : " " + eventBean.getAddress2();
            eventAddress = eventAddress.trim();
            eventAddress = eventCityState.isEmpty() ? eventAddress : (eventAddress.isEmpty() ? "" : eventAddress + ", ") + eventCityState;
            eventAddress += eventBean.getZip() == null ? "" : " " + eventBean.getZip();

            eventLocLatitude = eventBean.getLat() == null ? "" : eventBean.getLat();
            eventLocLongitude = eventBean.getLng() == null ? "" : eventBean.getLng();
            // Date and time are parsed in separate try blocks, so a bad time string still leaves
            // the parsed date in place.
            try {
                // The formatter still has the "yyyy-MM-dd" pattern set before the branch.
                Date startDate = formatter.parse(eventBean.getDate_start());
                formatter = new SimpleDateFormat("MMMM dd");
                eventDateMonthDay = formatter.format(startDate);

                formatter = new SimpleDateFormat("yyyy");
                eventDateYear = formatter.format(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                // The time arrives as a 24-hour "HH:mm:ss" string; for example "19:30:00" is shown
                // as "7:30 PM".
                formatter = new SimpleDateFormat("HH:mm:ss");
                Date startTime = formatter.parse(eventBean.getTime_start());
                formatter = new SimpleDateFormat("h:mm a");
                eventTime = formatter.format(startTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        try{
            // Any exception from the color lookup falls back to black instead of stopping the
            // screen from opening.
            customColor = info.getColorInt();
        } catch(Exception e){
            customColor = Color.BLACK;
        }

        findViewById(R.id.lltitle).setBackgroundColor(customColor);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        // The map loads asynchronously, and onMapReady runs after onCreate returns. The map is
        // requested even when the view is hidden below; in that case onMapReady's parse fails and
        // is only logged.
        mapFragment.getMapAsync(this);

        try{
            // The map is hidden when either coordinate is null, empty or exactly "0". A value such
            // as "0.0" does not match, so the map stays visible for it.
            if(AppProperties.isNull(eventLocLatitude) || AppProperties.isNull(eventLocLongitude) || eventLocLatitude.isEmpty() || eventLocLongitude.isEmpty() || "0".equals(eventLocLatitude) || "0".equals(eventLocLongitude)) {
                findViewById(R.id.mapview).setVisibility(View.GONE);
            } else {
                findViewById(R.id.mapview).setVisibility(View.VISIBLE);
            }
        } catch(Exception e){}

        // set the event name
        ((TextView)findViewById(R.id.tvtitle)).setText(eventName);
        ((TextView)findViewById(R.id.tvMaintitle)).setText(eventName);

        datePlaceWebView = (WebView)findViewById(R.id.webViewDatePlace);
        // Set the background color to white
        datePlaceWebView.setBackgroundColor(Color.WHITE);
        // Enable JavaScript
        datePlaceWebView.getSettings().setJavaScriptEnabled(true);
        // Zoom support and overview mode let the fixed HTML block scale to the view width.
        datePlaceWebView.getSettings().setSupportZoom(true);
        datePlaceWebView.getSettings().setLoadWithOverviewMode(true);

        contentWebView = (WebView)findViewById(R.id.webViewContent);
        // Set the background color to white
        contentWebView.setBackgroundColor(Color.WHITE);
        // Enable JavaScript
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // The custom client sends link clicks in the intro HTML to external apps instead of
        // loading them inside this view.
        contentWebView.setWebViewClient(new MyWebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient());

        contentWebView.getSettings().setSupportZoom(true);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        // The view starts hidden and is shown only when there is intro content to load below.
        contentWebView.setVisibility(View.GONE);

        // construct the datePlace information

        String datePlaceSectionHTML="<html><head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\" /> <link href=\"Event.css\" rel=\"stylesheet\" type=\"text/css\"></head>\n" +
                "<body style=\"background-color:#f2f2f2;\"><div id=\"event_details_container\"><div id=\"event_details\"><center>" +
                "<div class=\"event_details_data\"><img class=\"event_detail_image\" src=\"event_calendar.png\" width=\"13\" height=\"13\" /><strong>"+htmlText(eventDateMonthDay)+"</strong>, "+htmlText(eventDateYear)+"</div>" +
                "<div class=\"event_details_data\"><img class=\"event_detail_image\" src=\"event_time.png\" width=\"10\" height=\"10\" /><strong>"+htmlText(eventTime)+"</strong></div>" +
                "<div class=\"event_details_data\"><img class=\"event_detail_image\" src=\"event_location.png\" width=\"10\" height=\"14\" /><strong>"+htmlText(eventVenue)+"</strong>"+(eventCityState.isEmpty() ? "" : " - "+htmlText(eventCityState))+"</div>" +
                "</center></div></div></body></html>\n";
        // The asset base URL lets the relative Event.css and the .png references resolve from the
        // app's assets folder. Each value inserted into the HTML is escaped through htmlText
        // first.
        datePlaceWebView.loadDataWithBaseURL("file:///android_asset/", datePlaceSectionHTML, "text/html", "UTF-8", null);

        if(!AppProperties.isNull(eventIntro)) {
            contentWebView.setVisibility(View.VISIBLE);
            // Unlike the block above, the intro is loaded as raw HTML without escaping.
            contentWebView.loadDataWithBaseURL("file:///android_asset/", eventIntro, "text/html", "UTF-8", null);
        }

        Button infoButton = (Button)findViewById(R.id.btnInfo);

        View separatorView = findViewById(R.id.separatorView);

        Button rsvpButton = (Button)findViewById(R.id.btnRSVP);

        // The info button needs a link to open, so it is hidden when the link is empty.
        if(eventLink.isEmpty()){
            infoButton.setVisibility(View.GONE);
        }

        if(!eventRSVPEnabled){
            rsvpButton.setVisibility(View.GONE);
        }

        // This check must follow both visibility decisions above, so the separator appears only
        // between two visible buttons.
        if(infoButton.getVisibility() == View.GONE || rsvpButton.getVisibility() == View.GONE) {
            separatorView.setVisibility(View.GONE);
        }

        infoButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                    // The capability flags are passed as the string "1", not as booleans.
                    Intent i = new Intent(EventDetailsActivity.this, WebViewClientActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("useLink", true);
                    bundle.putString("urlToOpen", eventLink);
                    bundle.putString("pageTitle", eventName);
                    bundle.putString("refreshCapable", "1");
                    bundle.putString("browsingCapable","1");
                    bundle.putString("externalCapable","1");
                    i.putExtras(bundle);
                    startActivity(i);
            }
        });

        rsvpButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                    Intent i = new Intent(EventDetailsActivity.this, EventRSVPActivity.class);
                    Bundle bundle = new Bundle();
                    // The RSVP screen receives the same bean object under the same "eBean" key
                    // this activity read it from.
                    bundle.putSerializable("eBean",iEventBean);
                    i.putExtras(bundle);
                    startActivity(i);
            }
        });

        ImageView shareImageView = (ImageView)findViewById(R.id.ivshare);
        shareImageView.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                String eventLinkstr = "";
                // The event name becomes a link only when a link exists; otherwise the share text
                // has no link line.
                if(eventLink != null && !eventLink.isEmpty()) {
                    eventLinkstr = "<a href=\"" + eventLink + "\">" + eventName + "</a>";
                }

                // The intro's HTML becomes styled text here, so tags are rendered rather than sent
                // literally.
                Spanned shareBody = Html.fromHtml("<br />Check out this Event:<br /><br />"+eventLinkstr+"<br /><br />"+eventIntro);

                // The email-type intent is the chooser's main target. The per-app intents built
                // below are added to the chooser as extra entries.
                final Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, eventName);
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                emailIntent.setType("message/rfc822");

                final PackageManager pm = getPackageManager();
                // This plain-text intent is used only to query which apps can receive a share. It
                // is never started itself.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                final Intent openInChooser = Intent.createChooser(emailIntent , "Share via");
                List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                for (int i = 0; i < resInfo.size(); i++) {
                    // Repackage each matching share target in a LabeledIntent with its label
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;
                    // A package whose name contains "android.email" does not get its own entry.
                    // Instead the main email intent is pinned to it, so that app handles the
                    // chooser's primary target.
                    if(packageName.contains("android.email")) {
                        emailIntent.setPackage(packageName);
                    } else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if(packageName.contains("twitter")) {
                            // twitter
                            intent.putExtra(Intent.EXTRA_SUBJECT, eventName);
                            // The link is attached only when present, so these entries may carry a
                            // subject with no text.
                            if(eventLink != null && !eventLink.isEmpty()) {
                                intent.putExtra(Intent.EXTRA_TEXT, eventLink);
                            }
                        } else if(packageName.contains("facebook")) {
                            // facebook
                            intent.putExtra(Intent.EXTRA_SUBJECT, eventName);
                            if(eventLink != null && !eventLink.isEmpty()) {
                                intent.putExtra(Intent.EXTRA_TEXT, eventLink);
                            }
                        } else if(packageName.contains("mms")) {
                            // mms
                            intent.putExtra(Intent.EXTRA_TEXT,shareBody);
                        } else if(packageName.contains("android.gm")) {
                            // gmail
                            intent.putExtra(Intent.EXTRA_SUBJECT, eventName);
                            intent.putExtra(Intent.EXTRA_TEXT,shareBody);
                            // This entry sends the full share body under an email MIME type
                            // instead of plain text.
                            intent.setType("message/rfc822");
                        }
                        // The label and icon are loaded from the resolved activity, so the entry
                        // looks like that app in the chooser.
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                    }
                }

                LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
                // The extra intents are listed in the chooser beside whatever matches the main
                // email intent.
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivity(openInChooser);
            }
        });
    }

    private static String htmlText(String value) {
        // A null value becomes "". Otherwise HTML special characters are escaped, for example "Tom
        // & Jerry" becomes "Tom &amp; Jerry".
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try{
            // Empty or non-numeric coordinate strings throw NumberFormatException here. The catch
            // below only logs it, leaving the map with no marker and no camera move.
            LatLng theLocation = new LatLng(Double.parseDouble(eventLocLatitude), Double.parseDouble(eventLocLongitude));
            // Animates to the event at zoom level 13 and adds a marker titled with the venue,
            // showing the assembled address as its snippet.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(theLocation, 13));
            googleMap.addMarker(new MarkerOptions()
                    .title(eventVenue)
                    .snippet(eventAddress)
                    .position(theLocation));
        } catch(Exception ex){
            Log.d("Summit","" + ex.getMessage());
        }
    }

    /**
     * Intercepts navigation started inside the intro WebView.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // Every URL is handed to the system as an ACTION_VIEW intent. If no app can handle
                // it, the exception is printed and nothing opens.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e){
                e.printStackTrace();
            }
            // Returning true tells the WebView the URL has been handled, so it never navigates
            // away from the intro content.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

    }

}
