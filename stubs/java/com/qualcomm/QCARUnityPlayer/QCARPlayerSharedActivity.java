/*
 * Plain stand-in for Vuforia's QCARPlayerSharedActivity, which ships with the Vuforia Unity
 * extension and is not rebuilt here: onCreate calls the Unity initializer back, as the real one
 * does once the AR camera is ready, and the lifecycle calls only log.
 */
package com.qualcomm.QCARUnityPlayer;

import android.app.Activity;
import android.util.Log;

public class QCARPlayerSharedActivity {
    private static final String TAG = "QCAR";

    public interface IUnityInitializer {
        void InitializeUnity();
    }

    public void onCreate(Activity activity, int glesMode, IUnityInitializer initializer) {
        Log.i(TAG, "onCreate(gles_mode " + glesMode + ")");
        initializer.InitializeUnity();
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }
}
