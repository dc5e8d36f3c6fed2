/*
 * Posts the push message as a notification whose tap reopens the app with the message's extras,
 * then copies every extra, turned to text, into a map for PushNotificationListener's shared
 * instance.
 */
package com.syritec.android.PushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Shows an incoming push message as a notification that opens the app's launcher activity with
 * the message's extras, and passes the message's key-values on to PushNotificationListener.
 */
public class UnityGCMNotificationManager {

	/**
	 * One fixed id, so each new message replaces the notification shown before it instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	public static void showNotification(Context context, String title,
			String message, Bundle extras) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		intent.putExtras(extras);
		// The request code is 0 every time and FLAG_UPDATE_CURRENT is set, so one pending intent
		// is kept and its extras are replaced by the latest message's.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title).setContentText(message)
				.setContentIntent(contentIntent).setAutoCancel(true).build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);

		HashMap<String, String> keyValues = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			// String.valueOf turns a null extra into the text "null" and any other value into its
			// toString.
			keyValues.put(key, String.valueOf(extras.get(key)));
		}
		PushNotificationListener.instance.onMessage(keyValues);
	}
}
