/*
 * Hosts the Unity player and the QCAR shared activity inside a NativeActivity, and fans lifecycle
 * events out to them and to manifest-declared proxy classes. onCreate first builds the
 * UnityPlayer. QCARPlayerSharedActivity.onCreate then calls back into UnityInitializer, which
 * inits the player and sets its view as content. After that, onCreate configures the window and
 * creates the proxy helper. Later callbacks forward to the helper, the player and QCAR in fixed
 * orders, and onDestroy tears these down before the superclass runs.
 */
package com.obvalor.android.syritecQCAR;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.Session;
import com.qualcomm.QCARUnityPlayer.QCARPlayerSharedActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SyritecQCARPlayerNativeActivity extends NativeActivity 
{
	// Setup activity layout
	@Override protected void onCreate(Bundle savedInstanceState)
	{
	    // Window features must be requested before content is set, and content is set inside the
	    // QCAR callback below.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	  
	    // The player must exist before the QCAR setup, because both the settings read and the
	    // UnityInitializer callback use mUnityPlayer.
	    mUnityPlayer = new UnityPlayer(this);
    	
    	super.onCreate(savedInstanceState);
    	
    	// call QCARPlayerSharedActivity instance
    	mQCARShared = new QCARPlayerSharedActivity();

        // gles_mode falls back to 1 when the player settings lack it; UnityInitializer reads the
        // same key again.
        int gles_mode = mUnityPlayer.getSettings().getInt("gles_mode", 1);

    	// necessary to make UnityPlayer init work
    	mQCARShared.onCreate(this, gles_mode, new UnityInitializer());


    	// Native Activity takes the surface immediately - we need to take it back.
      getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);
        // The status bar is hidden unless the hide_status_bar setting is explicitly false.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
	    // custom activity helper class is created
        try
        {
        	_proxyHelper = new ActivityProxyObjectHelper(this);
            _proxyHelper.onCreate(savedInstanceState);        	
        }
        catch (Exception e) {
        	Log.i("unityactivitybridge", "Failed to create proxyHelper: " + e.getMessage());
        }
	}
	// MARK: Helper proxy class Mehods
	// Pass any events not handled by (unmodified) NativeActivity to the current plugin
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);

		_proxyHelper.onActivityResult(requestCode, resultCode, data);
		// Results also go to the Facebook active session, after the proxies have seen them.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
    protected void onNewIntent(Intent intent) 
    {
    	super.onNewIntent(intent);

    	_proxyHelper.onNewIntent(intent);
    }
    
    protected void onStart()
    {
    	super.onStart();
    	
    	_proxyHelper.onStart();
    }

    protected void onStop()
    {
    	super.onStop();
    	
    	_proxyHelper.onStop();
    }
    
    protected void onDestroy()
    {
    	// Proxies are notified first, then QCAR is destroyed and the player quits; super.onDestroy
    	// runs last.
    	_proxyHelper.onDestroy();
    	
    	// Destroy QCAR shared activity.
    	mQCARShared.onDestroy();

        mUnityPlayer.quit();

    	
    	super.onDestroy();
    }
    
    protected void onRestart()
    {
    	super.onRestart();
    	
    	_proxyHelper.onRestart();
    }

    @Override protected void onPause()
    {
    	super.onPause();

        // Pause order is player, proxies, then QCAR. onResume reverses it, resuming QCAR first and
        // the player last.
        mUnityPlayer.pause();
    	_proxyHelper.onPause();
    	
      // Pause QCAR shared activity
      mQCARShared.onPause();
      
    }
    
	@Override protected void onResume()
	{
		super.onResume();
		
		// Resume QCAR shared activity
		mQCARShared.onResume();

    	_proxyHelper.onResume();
        mUnityPlayer.resume();
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		
		_proxyHelper.onBackPressed();
	}
			
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Proxies write into the bundle before super saves it, so their keys are stored with the
		// activity state.
		_proxyHelper.onSaveInstanceState(savedInstanceState);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		_proxyHelper.onRestoreInstanceState(savedInstanceState);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		_proxyHelper.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
	}
	
	public void onWindowFocusChanged(boolean focused)
	{		
		super.onWindowFocusChanged(focused);
        mUnityPlayer.windowFocusChanged(focused);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go only to the player and skip the superclass; all other key
		// events take the normal path.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}
	
    // callback for QCARShared.onCreate(...), used to
    // initialize UnityPlayer and then add
    // UnityPlayer view to native activity.
    private class UnityInitializer implements QCARPlayerSharedActivity.IUnityInitializer
    {        
        public void InitializeUnity()
        {
         // Get the root UnityPlayer view and show it.
           try {
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            // init(int, boolean) is looked up by reflection. If the lookup or the call fails, the
            // error is dropped and the view is still attached.
            Method m = unityPlayerClass.getMethod("init", new Class[] {int.class, boolean.class});
              int gles_mode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
              // False agrees with the RGB_565 window format set in onCreate.
              boolean use8888 = false;
              m.invoke(mUnityPlayer, new Object[] {gles_mode, use8888});
           } catch(Exception e) {}

            View playerView = mUnityPlayer.getView();
            setContentView(playerView);
            playerView.requestFocus();
        }
   }
    protected UnityPlayer mUnityPlayer;
    private ActivityProxyObjectHelper _proxyHelper;
	
	//Class members
    private QCARPlayerSharedActivity mQCARShared;
}
