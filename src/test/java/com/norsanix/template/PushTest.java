/*
 * Runs the app's push flow under Robolectric against the backend started once for the class. One
 * test registers through TabHome and follows the welcome notification to the registration id and
 * token the backend recorded, and checks that a second start does nothing more. Another follows a
 * pushed message to a notification, wake locks and an alert. The last checks that a refused
 * registration clears the stored token.
 */
package com.norsanix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import com.norsanix.backend.BackendServer;
import com.norsanix.common.AppSharedPreference;
import com.norsanix.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The shadow reads back the notifications the app posts by id: 0 for the welcome, 1 for a
	 * pushed message.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	@BeforeClass
	public static void backend() {
		Host.startBackend();
	}

	@Test
	public void startingRegistersTheDeviceOnce() throws Exception {
		// A device has its id; Robolectric's has none.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Robolectric.buildActivity(TabHome.class).setup();
		// The condition holds once a push token is stored, and only then are the notification and
		// the backend's device list read.
		Host.settle(() -> AppSharedPreference.getData(app, "PUSH_TOKEN", null) != null);

		Notification welcome = notifications.getNotification(0);
		assertEquals("Thank you for downloading our app.", welcome.tickerText.toString());
		assertEquals("Thank you for downloading our app.", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent acts as a tap, and the activity it starts is taken from the
		// application's shadow.
		welcome.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistrationResultActivity.class.getName(), opened.getComponent().getClassName());
		String id = opened.getStringExtra("registration_id");
		RegistrationResultActivity result = Robolectric.buildActivity(RegistrationResultActivity.class, opened).setup().get();
		List<String> texts = new ArrayList<String>();
		Host.texts(result.findViewById(android.R.id.content), texts);
		assertTrue(texts.toString(), texts.get(0).contains(id));

		Map<String, String> device = null;
		// start returns the backend already running and ignores the port then, so this is the list
		// the app registered into; if several entries carry the id, the last wins.
		for (Map<String, String> d : BackendServer.start(80).devices()) {
			if (id.equals(d.get("registration"))) {
				device = d;
			}
		}
		// The backend keeps one token per registration id, so the stored token must equal the one
		// on that device's record.
		assertEquals(AppSharedPreference.getData(app, "PUSH_TOKEN", null), device.get("token"));

		manager.cancelAll();
		// Registering sends a REGISTRATION broadcast, so an unchanged count, with no notification
		// 0 after cancelAll, shows the second start did not register again.
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		Robolectric.buildActivity(TabHome.class).setup();
		Host.settle(() -> true);
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		assertNull(notifications.getNotification(0));
	}

	@Test
	public void aMessageIsNotifiedAndShownAtTheNextNewsStart() {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(app.getPackageName());
		message.addCategory(app.getPackageName());
		message.putExtra("title", "Rally Tonight");
		message.putExtra("msg", "Join us at 7 pm on Main Street.");
		message.putExtra("type", "news");
		app.sendBroadcast(message);
		Host.settle(() -> notifications.getNotification(1) != null);
		Notification notification = notifications.getNotification(1);
		assertEquals("Rally Tonight", notification.tickerText.toString());
		// The ticker carries the title extra, while the notification's title field carries the msg
		// extra.
		assertEquals("Join us at 7 pm on Main Street.", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Taken right after the notification, so the next TabHome start must add a second,
		// different lock for the alert.
		PowerManager.WakeLock forNotification = ShadowPowerManager.getLatestWakeLock();

		Robolectric.buildActivity(TabHome.class).setup();
		PowerManager.WakeLock forAlert = ShadowPowerManager.getLatestWakeLock();
		assertTrue(forNotification != forAlert && forNotification.isHeld() && forAlert.isHeld());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		assertFalse(forNotification.isHeld() || forAlert.isHeld());
		AlertDialog alert = null;
		// A ProgressDialog may be shown as well, so the last shown dialog of any other kind is
		// taken as the alert.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (!(shown instanceof ProgressDialog)) {
				alert = (AlertDialog) shown;
			}
		}
		assertTrue(alert.isShowing());
		assertEquals("Rally Tonight", shadowOf(alert).getTitle().toString());
		assertEquals("Join us at 7 pm on Main Street.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void aFailedRegistrationDropsThePushToken() {
		AppSharedPreference.putData(app, "PUSH_TOKEN", "earlier-token");
		// The backend refuses a device that gives no id.
		GCMIntentService.sendRegistrationIdToServer("", "registration-" + System.nanoTime(), app);
		// No wait comes first, so the call must have had the backend's failure answer, for an
		// empty device id, handled before it returns; the nanoTime suffix keeps the id from
		// matching any device recorded earlier.
		assertNull(AppSharedPreference.getData(app, "PUSH_TOKEN", null));
	}
}
