/*
 * Stand-in for Umeng analytics' configuration (com.umeng.analytics.AnalyticsConfig); the served
 * jars lack setChannel. It logs the call under "UmengAnalytics".
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
    public static void setChannel(String channel) {
        Log.i(MobclickAgent.TAG, "setChannel(" + channel + ")");
    }
}
