/*
 * Stand-in for GCMRegistrar of the GCM client library (com.google.android.gcm), which no
 * registry serves, and for Google's push server that answers it. The server's part answers in
 * this process: register and unregister send the app the REGISTRATION broadcast the server would
 * send, and the registration id is kept in the app's shared preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8)
            throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        checkReceiver(context, ACTION_REGISTRATION);
        checkReceiver(context, ACTION_RECEIVE);
    }

    private static void checkReceiver(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0))
            if (PERMISSION_SEND.equals(info.activityInfo.permission))
                return;
        throw new IllegalStateException("No receiver protected by " + PERMISSION_SEND + " for " + action);
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** The server's answer: an id derived from the package and the senders, or an error for an empty sender. */
    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent(ACTION_REGISTRATION);
        boolean valid = senderIds.length > 0;
        for (String senderId : senderIds)
            valid &= !TextUtils.isEmpty(senderId);
        if (valid)
            answer.putExtra("registration_id", UUID.nameUUIDFromBytes((context.getPackageName() + ":" + TextUtils.join(",", senderIds)).getBytes()).toString());
        else
            answer.putExtra("error", "INVALID_SENDER");
        answer(context, answer);
    }

    public static void unregister(Context context) {
        answer(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
    }

    private static void answer(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()));
    }
}
