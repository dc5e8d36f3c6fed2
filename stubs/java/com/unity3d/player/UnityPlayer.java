/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the Unity engine ships and
 * which is not rebuilt here. It keeps the activity that Unity scripts reach through
 * currentActivity, and logs every UnitySendMessage under the tag "Unity" as
 * "object.method(text)", so that a run shows, and a test reads through ShadowLog, what Unity was
 * sent. The view and lifecycle calls only log, under "UnityPlayer".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";
    private static final String PLAYER_TAG = "UnityPlayer";
    public static Activity currentActivity;

    private final Bundle settings = new Bundle();

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity)
            currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, object + "." + method + "(" + text + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean use8888) {
        Log.i(PLAYER_TAG, "init(" + glesMode + ", " + use8888 + ")");
    }

    public View getView() {
        return this;
    }

    public void quit() {
        Log.i(PLAYER_TAG, "quit");
    }

    public void pause() {
        Log.i(PLAYER_TAG, "pause");
    }

    public void resume() {
        Log.i(PLAYER_TAG, "resume");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(PLAYER_TAG, "configurationChanged");
    }

    public void windowFocusChanged(boolean focused) {
        Log.i(PLAYER_TAG, "windowFocusChanged(" + focused + ")");
    }

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return super.onKeyMultiple(keyCode, count, event);
    }
}
