/*
 * Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService: an IntentService
 * that turns a REGISTRATION intent into onRegistered (keeping the id for
 * GCMRegistrar.getRegistrationId) or onError when it carries "error", and a RECEIVE intent into
 * onMessage. The stand-in offers no unregistering, so nothing calls onUnregistered.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (error != null) {
				onError(this, error);
			} else {
				String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
				GCMRegistrar.setRegistrationId(this, registrationId);
				onRegistered(this, registrationId);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}
}
