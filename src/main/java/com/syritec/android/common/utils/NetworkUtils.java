/*
 * Reports whether the current Unity activity's active network exists and is connected; with no
 * active network it returns false.
 */
package com.syritec.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;

public class NetworkUtils {

   public static boolean isOnline() {
	   
	   final ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

       if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
           return true;
       else {          
           return false;
       }
   }
}
