/*
 * Exercises the push listener end to end under Robolectric. A test calls the listener, runAndroid
 * delivers the GCM broadcasts that call caused and runs the intent service they start, and unity()
 * reads back the messages logged under the "Unity" tag, which the tests take as what Unity
 * received. Registration answers arrive only after runAndroid, so tests call the listener, then
 * runAndroid, then unity() in that order.
 */
package com.syritec.android.PushNotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationListenerTest {
	/**
	 * One instance is shared by every test, and an earlier test's unregister clears its binding,
	 * so setUp binds it again as "Push", the prefix of every message below.
	 */
	private final PushNotificationListener push = PushNotificationListener.instance;
	private Application app;

	@Before
	public void setUp() {
		// The launcher activity sets currentActivity before PushAndroidActivity first loads.
		Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
		// Each test has a new data folder, so the activity PushAndroidActivity kept from an
		// earlier test would read stale preferences: give it this test's, as on a device.
		ReflectionHelpers.setStaticField(PushAndroidActivity.class, "activity", UnityPlayer.currentActivity);
		app = RuntimeEnvironment.getApplication();
		push.bind("Push");
		// Drops what the activity setup and the binding logged, so a test's first unity() sees
		// only that test's messages.
		ShadowLog.clear();
	}

	// Android's part: the broadcast reaches UnityGCMBroadcastReceiver, whose service then runs.
	private void runAndroid() {
		// Idling the main looper delivers pending broadcasts, so the receiver has recorded its
		// service starts; the loop then handles each recorded start synchronously on this thread
		// until none is left.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildIntentService(UnityGCMIntentService.class, started).create().handleIntent();
	}

	/**
	 * Clears the log after reading, so each call returns only what was sent since the previous
	 * call; a bare call just discards earlier messages.
	 */
	private List<String> unity() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		ShadowLog.clear();
		return sent;
	}

	private String register() {
		// The call answers SUCCESS at once but sends Unity nothing yet; the id comes only once
		// runAndroid has delivered the REGISTRATION broadcast and the service has stored it.
		assertEquals("SUCCESS", push.registerForNotification("4711", "OnReg"));
		assertEquals(Arrays.asList(), unity());
		runAndroid();
		return GCMRegistrar.getRegistrationId(app);
	}

	@Test
	public void registerSendsTheNewIdOnce() {
		String id = register();
		assertFalse(id.isEmpty());
		// Exactly one message: bound name, callback, then status and id joined by "|".
		assertEquals(Arrays.asList("Push.OnReg(SUCCESS|" + id + ")"), unity());
	}

	@Test
	public void secondRegistrationAnswersTheSameIdAtOnce() {
		String id = register();
		unity();
		// An id is already stored, so the answer comes without runAndroid.
		push.registerForNotification("4711", "OnReg");
		assertEquals(Arrays.asList("Push.OnReg(SUCCESS|" + id + ")"), unity());
	}

	@Test
	public void offlineRegistrationSendsIoException() {
		// No active network counts as offline: registration then reports IO_EXCEPTION and stores
		// no id.
		shadowOf((ConnectivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		push.registerForNotification("4711", "OnReg");
		runAndroid();
		assertEquals(Arrays.asList("Push.OnReg(ERROR|IO_EXCEPTION)"), unity());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void unboundRegistrationSendsNothing() {
		// Unregistering before any registration still unbinds the listener; runAndroid and unity()
		// throw away what it caused, so only the later call is checked.
		push.unregisterFromNotification("OnUnreg");
		runAndroid();
		unity();
		assertEquals("NOT_BOUND", push.registerForNotification("4711", "OnReg"));
		runAndroid();
		assertEquals(Arrays.asList(), unity());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void unregisterSendsSuccessAndClearsBinding() {
		register();
		unity();
		assertEquals("SUCCESS", push.unregisterFromNotification("OnUnreg"));
		assertEquals(Arrays.asList("Push.OnUnreg(SUCCESS)"), unity());
		runAndroid();
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertEquals("NOT_BOUND", push.registerForNotification("4711", "OnReg"));
	}

	@Test
	public void messageShowsNotificationAndReachesUnity() throws Exception {
		push.receiveNotification("OnMsg");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Hi").putExtra("message", "New level"));
		runAndroid();
		List<Notification> shown = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Hi", shadowOf(shown.get(0)).getContentTitle());
		assertEquals("New level", shadowOf(shown.get(0)).getContentText());
		Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(SyritecQCARPlayerNativeActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("New level", opens.getStringExtra("message"));
		List<String> sent = unity();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).startsWith("Push.OnMsg("));
		// 11 is the length of "Push.OnMsg(", and the final ")" is cut, leaving the JSON payload.
		JSONObject json = new JSONObject(sent.get(0).substring(11, sent.get(0).length() - 1));
		assertEquals("Hi", json.getString("title"));
		assertEquals("New level", json.getString("message"));
	}

	@Test
	public void serverErrorAndDeletedMessagesReachNoOne() {
		push.receiveNotification("OnMsg");
		// An empty sender makes the registrar answer INVALID_SENDER; neither that error nor the
		// deleted-messages broadcast may reach Unity, store an id or show a notification.
		push.registerForNotification("", "OnReg");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		runAndroid();
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertEquals(Arrays.asList(), unity());
		assertEquals(0, shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
