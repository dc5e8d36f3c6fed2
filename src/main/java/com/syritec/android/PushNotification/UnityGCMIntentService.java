/*
 * Handles the GCM events passed on by UnityGCMBroadcastReceiver. A new registration id is sent to
 * the shared PushNotificationListener as "SUCCESS|regId". Incoming messages are shown as
 * notifications built from their "title" and "message" extras. Errors, unregistration and deleted
 * messages are only logged.
 */
package com.syritec.android.PushNotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class UnityGCMIntentService extends GCMBaseIntentService {

	private static final String TAG = UnityGCMIntentService.class
			.getSimpleName();
	/**
	 * PushAndroidActivity sets this before it registers, and getSenderIds reports it to the GCM
	 * library.
	 */
	public static String SENDER_ID="";

	@Override
	protected void onError(Context context, String errorId) {
		Log.v(TAG, "onError");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Log.v(TAG, "onMessage");
		Bundle extras = intent.getExtras();
		UnityGCMNotificationManager.showNotification(this,
				extras.getString("title"), extras.getString("message"),
				intent.getExtras());

	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(TAG, "onRegistered");
		Log.v("regId", "regId " + regId);
		String msg = NotificationReturnCode.SUCCESS.getText()
				+ "|" + regId;
		// This completes a fresh registration, whose id was still empty when register was first
		// called.
		PushNotificationListener.instance.onRegister(msg);

	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v(TAG, "onUnregistered");
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.v(TAG, "onDeleteMessages");
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { SENDER_ID };
	}

}
