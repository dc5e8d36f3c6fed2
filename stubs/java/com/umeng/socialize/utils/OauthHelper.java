/*
 * Stand-in for Umeng social's session store (com.umeng.socialize.utils.OauthHelper), which is not
 * served: a platform's session (uid, access token, expiry in epoch seconds) is kept in the app's
 * preferences "umeng_oauth".
 */
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stores each value under the platform's name plus a suffix, such as SINA_token. A session counts
 * as signed in while its token is stored, whatever its expiry.
 */
public class OauthHelper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_oauth", Context.MODE_PRIVATE);
    }

    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return prefs(context).contains(platform + "_token");
    }

    public static String[] getAccessToken(Context context, SHARE_MEDIA platform) {
        return new String[] { prefs(context).getString(platform + "_token", null) };
    }

    public static long getTokenExpiresIn(Context context, SHARE_MEDIA platform) {
        return prefs(context).getLong(platform + "_expires", 0);
    }

    public static String getUsid(Context context, SHARE_MEDIA platform) {
        return prefs(context).getString(platform + "_uid", null);
    }

    public static void saveSession(Context context, SHARE_MEDIA platform, String uid, String token, long expires) {
        prefs(context).edit().putString(platform + "_uid", uid).putString(platform + "_token", token)
                .putLong(platform + "_expires", expires).commit();
    }

    public static void removeSession(Context context, SHARE_MEDIA platform) {
        prefs(context).edit().remove(platform + "_uid").remove(platform + "_token")
                .remove(platform + "_expires").commit();
    }
}
