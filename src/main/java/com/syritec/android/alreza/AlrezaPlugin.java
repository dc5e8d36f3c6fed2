/*
 * Static entry points, called from Unity, that start or stop AlrezaService for the current Unity
 * activity, each on a new thread. startAlreza passes the Unity callback object name as the
 * "CALLBACK_REF" extra, which the service reads in onStartCommand.
 */
package com.syritec.android.alreza;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AlrezaPlugin {

	public static void startAlreza (final String callBackRefName)
	{
		Log.i("Native", "AlrezaPlugin:startAlreza: "+callBackRefName);
		new Thread(){
			public void run() {
		    	Intent startServiceIntent = new Intent(UnityPlayer.currentActivity, AlrezaService.class);
		    	startServiceIntent.putExtra("CALLBACK_REF", callBackRefName);
		    	UnityPlayer.currentActivity.startService(startServiceIntent);
		    }
		    }.start();
		    
	}
	
	public static void stopAlreza ()
	{
		Log.i("Native", "AlrezaPlugin:stopAlreza");
		new Thread(){
			public void run() {
		    	Intent stopServiceIntent = new Intent(UnityPlayer.currentActivity, AlrezaService.class);
		    	UnityPlayer.currentActivity.stopService(stopServiceIntent);
		    }
		    }.start();
		    
	}
}
