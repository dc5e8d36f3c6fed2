/*
 * Stand-in for Umeng's push client (com.umeng.message.PushAgent) and the push server behind it,
 * which are not served. A small working replacement: enable registers this device under a token
 * derived from the app's package and the device's ANDROID_ID, disable drops the registration, and
 * the channel, registration and tags are kept in the app's preferences "umeng_push". Each step
 * is logged under "UmengPush".
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class PushAgent {
    static final String TAG = "UmengPush";

    private final Context context;
    private final SharedPreferences prefs;

    private PushAgent(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context.getApplicationContext());
    }

    public void setMessageChannel(String channel) {
        prefs.edit().putString("channel", channel).commit();
        Log.i(TAG, "setMessageChannel(" + channel + ")");
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart(" + prefs.getString("channel", null) + ")");
    }

    public void enable(IUmengRegisterCallback callback) {
        String token = deviceToken();
        prefs.edit().putString("token", token).commit();
        Log.i(TAG, "registered " + token);
        callback.onRegistered(token);
    }

    public void disable(IUmengUnregisterCallback callback) {
        String token = deviceToken();
        prefs.edit().remove("token").commit();
        Log.i(TAG, "unregistered " + token);
        callback.onUnregistered(token);
    }

    public TagManager getTagManager() {
        return new TagManager(prefs);
    }

    private String deviceToken() {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((context.getPackageName() + "/" + device).getBytes()).toString();
    }
}
