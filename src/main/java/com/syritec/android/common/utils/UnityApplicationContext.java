/*
 * Static accessors for the application context, window, content resolver and window manager. Each
 * call reads them again from UnityPlayer.currentActivity.
 */
package com.syritec.android.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class UnityApplicationContext {

	public static Context getApplicationContext()
	{
		return UnityPlayer.currentActivity.getApplicationContext();
	}
	
	public static Window getWindow()
	{
		return UnityPlayer.currentActivity.getWindow();
	}
	
	public static ContentResolver getContentResolver()
	{
		return UnityPlayer.currentActivity.getContentResolver();
	}
	
	public static WindowManager getWindowManager()
	{
		return UnityPlayer.currentActivity.getWindowManager();
	}
}
