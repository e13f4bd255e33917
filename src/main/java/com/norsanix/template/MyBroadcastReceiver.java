/*
 * Receives GCM broadcasts through GCMBroadcastReceiver and names GCMIntentService as the service
 * that handles them.
 */
package com.norsanix.template;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {

		return GCMIntentService.class.getName();

	}

}
