/*
 * Receives GCM broadcasts and overrides the service name lookup so that the GCM library hands them
 * to UnityGCMIntentService.
 */
package com.syritec.android.PushNotification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class UnityGCMBroadcastReceiver extends GCMBroadcastReceiver {

	  private static final String TAG = UnityGCMBroadcastReceiver.class
		      .getSimpleName();
	  /**
	   * Must match the fully qualified name of UnityGCMIntentService, or broadcasts are not
	   * delivered to it.
	   */
	  private static final String SERVICE_NAME="com.syritec.android.PushNotification.UnityGCMIntentService";
	  @Override
	  protected String getGCMIntentServiceClassName(Context context) {
	    Log.v(TAG, "getGCMIntentServcieClassName");
	    return SERVICE_NAME;
	  }

	}
