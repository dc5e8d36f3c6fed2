/*
 * Plain stand-in for the Facebook SDK's Session (sign-in), which is not rebuilt here: there is
 * always an active session with no Facebook request pending, so an activity result is only
 * logged and nothing is done for it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Session {
    private static final Session activeSession = new Session();

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        Log.i("Facebook", "onActivityResult(" + requestCode + ", " + resultCode + "): no request pending");
        return false;
    }
}
