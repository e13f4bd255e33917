/*
 * Stand-in for the Google Cloud Messaging client library's GCMBroadcastReceiver: hands each GCM
 * intent (REGISTRATION, RECEIVE), with its action and extras, to the service that
 * getGCMIntentServiceClassName names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	protected abstract String getGCMIntentServiceClassName(Context context);
}
