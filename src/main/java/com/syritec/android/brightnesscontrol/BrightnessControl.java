package com.syritec.android.brightnesscontrol;

import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.syritec.android.common.utils.UnityApplicationContext;

public class BrightnessControl  {

		
	/**
	 * A missing setting defaults to the automatic mode. Any other value counts as manual.
	 */
	public static boolean isAutamatic(){
		boolean automatic = true;
		int brightnessMode = android.provider.Settings.System.getInt(
				UnityApplicationContext.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			Log.i("Native ","isAutomatic :true");
			automatic =  true;
		} else {
			Log.i("Native ","isAutomatic :false");
			automatic =  false;
		}
		return automatic;
		
	}

	/**
	 * Writes the system-wide setting, not just this window's.
	 */
	public static void setAutoBrightnes(boolean brightness) {
		Log.i("Native ", "setting AutoBrightness :");

		if (brightness) {
			android.provider.Settings.System.putInt(
					UnityApplicationContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			android.provider.Settings.System.putInt(
					UnityApplicationContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
	}

	/**
	 * Returns this window's override from 0 to 1, or a negative value when the window follows the
	 * system brightness.
	 */
	public static float getCurrentBrightess() {
		 android.view.WindowManager.LayoutParams lp =  UnityApplicationContext.getWindow().getAttributes();
		return lp.screenBrightness;
	
	}

	public static void setBrightness(int progress) {
		Log.i("Native ", "Setting BrightnessVal :"+Integer.toString(progress));
		// Only values from 0 to 100 are applied, under 20 raised to 20; others are ignored. For
		// example, 50 becomes 0.5.
		if (progress >= 0 && progress <= 100) {
			// Brightness level ranges from 0-100.
			// Must set brightness to be a value ranging from 0-1.
			if (progress < 20) {
				 progress = 20;
			}
			android.view.WindowManager.LayoutParams lp = UnityApplicationContext.getWindow().getAttributes();
			
			lp.screenBrightness = progress / (float) 100;
			
			// Apply the change on the UI thread
			final android.view.WindowManager.LayoutParams lp1 = lp;
			// setAttributes must run on the UI thread, so the change is posted there.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				
				public void run() {
					 UnityApplicationContext.getWindow().setAttributes(lp1);
				}
			});
		}
	}

}
