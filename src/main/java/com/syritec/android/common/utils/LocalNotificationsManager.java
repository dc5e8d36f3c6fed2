package com.syritec.android.common.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * Schedules one-shot alarms that broadcast to AlarmReceiver.
 */
public class LocalNotificationsManager {

	// Schedules a broadcast to AlarmReceiver the given number of seconds from now
	public static void createNotification(String title, String text, int time, String id) {
		
		// Prepare alarm params
		Activity mActivity = UnityPlayer.currentActivity;
		
		Calendar cal = Calendar.getInstance();
		// time is in seconds from now, e.g. 90 fires the alarm ninety seconds after the call.
		cal.add(Calendar.SECOND, time);		
		long alarmTime = cal.getTimeInMillis();
		AlarmManager alarmManager = (AlarmManager)mActivity.getSystemService(Activity.ALARM_SERVICE);
		
		Intent alarmIntent = new Intent(mActivity, AlarmReceiver.class);
		alarmIntent.putExtra("name", title);
		alarmIntent.putExtra("title", title);
		alarmIntent.putExtra("label", text);
		alarmIntent.putExtra("id", id);
		// The id goes into the intent's data, so each id keeps its own alarm; a later call with the
		// same id replaces its alarm and extras. A null id shares one alarm.
		if (id != null) alarmIntent.setData(Uri.fromParts("alarm", id, null));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT); 		
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime , pendingIntent);	
	}
	
	
}
