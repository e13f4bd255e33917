/*
 * Handles GCM callbacks for the sender id in ConstantsGCM.SENDER_ID. On registration,
 * handleRegistration stores the id in ConstantsGCM.registrationId, posts a welcome notification
 * that opens RegistrationResultActivity, and sends the device and registration ids to
 * Constants.GCM_REGISTER_URL. It then stores or removes "PUSH_TOKEN" according to the JSON status
 * in the reply. On an incoming message without a "CMD" extra, handleMessage copies the msg, title,
 * type and url extras into static ConstantsGCM fields, shows a notification that opens TabHome,
 * and sets notificationReceived. Each new message overwrites those static fields.
 */
package com.norsanix.template;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.norsanix.common.AppProperties;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.common.Constants;
import com.norsanix.common.ConstantsGCM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() { 

		// The base class registers with this sender id, and only messages from that sender reach
		// the callbacks below.
		super(ConstantsGCM.SENDER_ID);

	}

	@Override
	
	protected void onError(Context context, String regId) {

		Log.e("","error registration id : "+regId);

	}

	@Override

	protected void onMessage(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		// Messages with no extras, or with a "CMD" extra, are ignored.
		if (bundle != null && !bundle.containsKey("CMD")) {

			handleMessage(context, intent);

		}

	}

	@Override
	protected void onRegistered(Context context, String regId) {

		handleRegistration(context, regId);

	}

	@Override
	protected void onUnregistered(Context context, String regId) {

	}

	@SuppressWarnings("deprecation")
	private void handleMessage(Context context, Intent intent) {

		// The four static fields hold only the latest push; an absent extra sets its field to
		// null.
		ConstantsGCM.NotiMsg = intent.getStringExtra("msg");

		ConstantsGCM.NotiTitle = intent.getStringExtra("title");

		ConstantsGCM.NotiType = intent.getStringExtra("type");

		ConstantsGCM.NotiUrl = intent.getStringExtra("url");



		int icon = R.drawable.ic_launcher;		

		CharSequence tickerText = ConstantsGCM.NotiTitle;

		long when = System.currentTimeMillis();

		// Concatenating with "" turns an absent msg into the text "null" instead of throwing.
		CharSequence contentTitle = ""+ConstantsGCM.NotiMsg;

		NotificationManager notificationManager = (NotificationManager) context

		.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(context, TabHome.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,

				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, "", pendingIntent);

		// FLAG_AUTO_CANCEL clears the notification when it is tapped, and FLAG_ONLY_ALERT_ONCE
		// keeps an update to the same notification from sounding again.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		
		// The pattern alternates wait and vibrate times in milliseconds: wait 100, buzz 100, wait
		// 200, buzz 500.
		long[] vibrate = {100, 100, 200, 500};

		notification.vibrate = vibrate;


		// Id 1 is fixed, so each push replaces the previous one. The registration notice uses id
		// 0, so the two can show together.
		notificationManager.notify(1, notification);

		ConstantsGCM.notificationReceived=true;


		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 

		// The wake lock turns the screen on for the notification and lets go after ten seconds.
		PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG"); 

		wl.acquire(10 * 1000); 



	}

	private void handleRegistration(Context context, String regId) {

		ConstantsGCM.registrationId = regId;
		Log.e("","Con registration id : "+regId);
		Log.e("","registration id : "+ConstantsGCM.registrationId);
		// An empty registration id skips both the welcome notification and the server post.
		if (regId.length() > 0) {

			Log.e("Handle Registration","Creating Notification");

			// Create notification, as this means device is successfully registered

			

			String deviceId = Settings.Secure.getString(getContentResolver(),
	                Settings.Secure.ANDROID_ID);
			Log.d("GCM","Device : "+deviceId);
			Log.d("GCM","Reg ID : "+ConstantsGCM.registrationId);
			
			createNotification(this,ConstantsGCM.registrationId);
			
			sendRegistrationIdToServer(deviceId,ConstantsGCM.registrationId,context);
		}

	}
	
	public void createNotification(Context context,String registrationId) {
		
		// Prepare intent which is triggered if the
		
		// notification is selected
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_launcher, "Thank you for downloading our app.",System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		
		
		Intent intent = new Intent(context, RegistrationResultActivity.class);
		
		
		intent.putExtra("registration_id", registrationId);
		
		// The existing PendingIntent takes this registration_id.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context, getString(R.string.app_name), "Thank you for downloading our app.",pIntent);
		
		// Id 0 keeps this notice separate from the push notifications shown under id 1.
		notificationManager.notify(0, notification);
		
	}
	
	/**

	 * Tries to register the application on the server.

	 * <p>

	 * This method is called when a GCM registration id is received.

	 */

	public static void sendRegistrationIdToServer(String deviceId,String registrationId,Context context) {

		Log.d("GCM", "Sending registration ID to my application server");

		HttpClient httpClient = new DefaultHttpClient();

		// This is a blocking request, made from the onRegistered callback through
		// handleRegistration.
		HttpPost httppost = new HttpPost(Constants.GCM_REGISTER_URL);

		try {

			// The capacity of 1 is only an initial size; the list grows to hold the seven pairs
			// added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("id","143"));
			nameValuePairs.add(new BasicNameValuePair("device",deviceId));
			nameValuePairs.add(new BasicNameValuePair("registration",registrationId));
			nameValuePairs.add(new BasicNameValuePair("app","143"));
			nameValuePairs.add(new BasicNameValuePair("os","1"));
			nameValuePairs.add(new BasicNameValuePair("type","Android: "+android.os.Build.MODEL));
			nameValuePairs.add(new BasicNameValuePair("version",Build.VERSION.RELEASE));			

			// The pairs are sent URL-encoded as the POST form body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			


			// Execute HTTP Post Request

			HttpResponse response = httpClient.execute(httppost);
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			String httpRes = "";
			// Each reply line is logged and appended without a separator, so a JSON reply spread
			// over several lines is still parsed as one string.
			while ((line = rd.readLine()) != null) {
				Log.e("HttpResponse", line);
				httpRes = httpRes+line;
			}
			
			// An empty reply skips parsing. A reply such as {"status":"success","token":"abc"}
			// stores "abc" under "PUSH_TOKEN".
			if(!AppProperties.isNull(httpRes)){
				
				JSONObject jsonObject = new JSONObject(httpRes);
				
				// getString throws when "status" or "token" is missing; the catch below handles it
				// and leaves the stored token unchanged.
				String status = jsonObject.getString("status");
				
				if(!AppProperties.isNull(status)){
					
					if("success".equalsIgnoreCase(status)){
						
						String token = jsonObject.getString("token");
						
						AppSharedPreference.putData(context,"PUSH_TOKEN",token);
						
					}else if("failure".equalsIgnoreCase(status)){
						// A "failure" status removes the stored token; any other status leaves it
						// as it is.
						AppSharedPreference.removeKey(context,"PUSH_TOKEN");
						
					}
					
				}
			}

		} catch (Exception e) {

			// Network, I/O and JSON errors all end here with only a stack trace printed.
			e.printStackTrace();

		} finally {

			// Running in finally, this releases the client's connections whether the request
			// succeeded or failed.
			httpClient.getConnectionManager().shutdown();

		}

	}

}
