package com.syritec.android.PushNotification;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.syritec.android.common.utils.NetworkUtils;

public class PushAndroidActivity {
	/**
	 * Read once when the class loads, so a later change to UnityPlayer.currentActivity is not seen
	 * here.
	 */
	private static Activity activity = UnityPlayer.currentActivity;
	private static String senderId = "YOUR_GCM_SENDER_ID";

	public static String getSenderId() {
		return senderId;
	}

	/**
	 * Registers this application to Google Push Notification Server
	 **/

	public static void registerForNotification(String senderId) {
		PushAndroidActivity.senderId = senderId;
		registerInBackground(senderId);
	}

	public static void unregisterFromNotification() {
		unregisterInBackground();
	}

	/**
	 * Registers the application with GCM servers and reports the result
	 * ("SUCCESS|regId" or "ERROR|IO_EXCEPTION") to the listener.
	 */
	private static void registerInBackground(String senderId) {
		String msg = "";
		String regId = "";

		// Set before registering so that getSenderIds in the intent service reports this sender.
		UnityGCMIntentService.SENDER_ID=senderId;
		try {

			boolean isOnline = NetworkUtils.isOnline();

			// When offline, the error reply is sent and GCM is never contacted.
			if (!isOnline) {
				PushNotificationListener.instance.onRegister("ERROR"
						+ "|"
						+ NotificationReturnCode.IO_EXCEPTION.getText());
			} else {
				// These checks throw when the device or manifest cannot use GCM; the catch below
				// turns that into the error reply.
				GCMRegistrar.checkDevice(activity);
				GCMRegistrar.checkManifest(activity);

				msg = NotificationReturnCode.SUCCESS.getText()
						+ "|";
				// Get GCM registration id
				regId = GCMRegistrar.getRegistrationId(activity);

				// Check if regid already presents
				if (regId == null || "".equals(regId)) {

					// Register with GCM
					GCMRegistrar.register(activity, senderId);

				} else {
					Log.v("regId", "Already registered");
					regId = GCMRegistrar.getRegistrationId(activity);

				}

				// After a fresh register call regId is still empty: the id reaches Unity later
				// through UnityGCMIntentService.onRegistered.
				if (regId != null && !"".equals(regId)) {
					msg = msg + regId;
					Log.i("regId :", "regID: " + regId);
					PushNotificationListener.instance.onRegister(msg);
				}
			}

		} catch (Throwable ev) {
			Log.e("DTD", "DTD 14");
			// Any failure, including the device and manifest checks, is reported as
			// ERROR|IO_EXCEPTION.
			PushNotificationListener.instance.onRegister("ERROR"
					+ "|"
					+ NotificationReturnCode.IO_EXCEPTION.getText());
		}

	}

	/**
	 * Unity is told SUCCESS only after unregister returns. On failure no callback is sent, and
	 * only the returned code shows it.
	 */
	private static String unregisterInBackground() {
		String returnCode = null;
		try {
			returnCode = NotificationReturnCode.SUCCESS.getText();

			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			GCMRegistrar.unregister(activity);

			PushNotificationListener.instance.onUnregister(returnCode);
		} catch (Throwable ev) {
			returnCode = NotificationReturnCode.IO_EXCEPTION.getText();
		}
		return returnCode;
	}
}
