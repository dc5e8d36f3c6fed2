/*
 * Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent) and the analytics
 * server it reports to: each call is logged under "UmengAnalytics" with its arguments, a context
 * by its class name.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Every method here only writes a log line, unlike Umeng's agent, which records sessions, pages,
 * events and errors and sends them to Umeng's analytics server.
 */
public class MobclickAgent {
    static final String TAG = "UmengAnalytics";

    public static void openActivityDurationTrack(boolean open) {
        Log.i(TAG, "openActivityDurationTrack(" + open + ")");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume(" + context.getClass().getName() + ")");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause(" + context.getClass().getName() + ")");
    }

    public static void reportError(Context context, String error) {
        Log.i(TAG, "reportError(" + context.getClass().getName() + ", " + error + ")");
    }

    public static void onPageStart(String page) {
        Log.i(TAG, "onPageStart(" + page + ")");
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "onPageEnd(" + page + ")");
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent(" + context.getClass().getName() + ", " + eventId + ")");
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "onEvent(" + context.getClass().getName() + ", " + eventId + ", " + attributes + ")");
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        Log.i(TAG, "onEventValue(" + context.getClass().getName() + ", " + eventId + ", " + attributes + ", " + value + ")");
    }
}
