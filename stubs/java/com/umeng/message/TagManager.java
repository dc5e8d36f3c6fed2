/*
 * Stand-in for Umeng push's tag manager (reached through PushAgent.getTagManager()), which is not
 * served: it keeps this device's tags in the push preferences and logs the kept set.
 */
package com.umeng.message;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class TagManager {
    private final SharedPreferences prefs;

    TagManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void add(String... tags) {
        Set<String> kept = new TreeSet<String>(prefs.getStringSet("tags", new HashSet<String>()));
        kept.addAll(Arrays.asList(tags));
        prefs.edit().putStringSet("tags", kept).commit();
        Log.i(PushAgent.TAG, "tags " + kept);
    }
}
