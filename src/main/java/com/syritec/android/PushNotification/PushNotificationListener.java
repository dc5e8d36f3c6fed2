/*
 * Bridges push registration events to a Unity game object. bind stores the target object's name,
 * the register, unregister and receive methods store a Unity method name for each event kind, and
 * the on* methods forward messages through UnityPlayer.UnitySendMessage. One shared instance is
 * created when the class loads, and the push classes reach it through the static instance field.
 * Until bind is given a non-blank name, nothing is forwarded and the register and unregister calls
 * return NOT_BOUND without starting any work. A forwarded unregister clears the binding, so bind
 * must be called again before later events reach Unity.
 */
package com.syritec.android.PushNotification;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;

public class PushNotificationListener {

	private static final String TAG = "PushNotificationListener";
	/**
	 * Name of the Unity game object that receives messages; bind sets it, and it is cleared after
	 * an unregister is forwarded.
	 */
	private String callBackRefName;
	private boolean bound;

	/**
	 * Unity method name for each event kind; a later call for the same kind replaces the earlier
	 * name.
	 */
	private HashMap<CallbackType, String> callbacks;
	public static PushNotificationListener instance=null;

	static {
		// Creating the instance when the class loads means instance is already set when a GCM
		// service callback first uses it.
		getInstance();
	}
	private PushNotificationListener() {
		callbacks = new HashMap<CallbackType, String>();
		bound = false;
	}
	
    private synchronized static void getInstance(){
     if(instance==null)
     instance= new PushNotificationListener();
    }   

	public void onRegister(String msg) {
		Log.i(TAG, "Registered with remote push notification. Response is ["
				+ msg + "]");

		// When the listener is unbound or the target name is blank, the message is only logged and
		// then dropped.
		if (!bound || isNullOrEmpty(callBackRefName)) {

		} else {
			String callBackfunc = callbacks.get(CallbackType.REGISTER);

			if (!isNullOrEmpty(callBackfunc)) {
				UnityPlayer.UnitySendMessage(callBackRefName, callBackfunc, msg);
			}
		}
	}

	public void onUnregister(String msg) {
		Log.i(TAG, "Unregistered from remote push notification. Response is ["
				+ msg + "]");

		if (!bound || isNullOrEmpty(callBackRefName)) {

		} else {
			String callBackfunc = callbacks.get(CallbackType.UNREGISTER);

			if (!isNullOrEmpty(callBackfunc)) {
				UnityPlayer.UnitySendMessage(callBackRefName, callBackfunc, msg);
			}

			// The binding is reset only after an unregister has been forwarded; when unbound,
			// nothing changes here.
			bound = false;
			callBackRefName = null;
		}
	}

	public void onMessage(HashMap<String, String> keyValaues) {
		Log.i(TAG, "Received push message from server");
		if (!bound || isNullOrEmpty(callBackRefName)) {

		} else {
			String callBackfunc = callbacks.get(CallbackType.ON_RECEIVE);

			if (!isNullOrEmpty(callBackfunc)) {
				// The map is turned into one JSON object string, so {title=Hi} arrives in Unity as
				// {"title":"Hi"}.
				UnityPlayer.UnitySendMessage(callBackRefName, callBackfunc,
						new JSONObject(keyValaues).toString());
			}
		}
	}

	public void bind(String callbackRefName) {
		Log.i(TAG, "Bind called with callbackRefName [" + callbackRefName + "]");
		bound = true;
		this.callBackRefName = callbackRefName;
	}

	public String registerForNotification(String senderId, String callback) {

		Log.i(TAG, "Register called with senderId [" + senderId
				+ "] and callback [" + callback + "]");
		String returnCode = null;

		// The name is stored before the bound check, so it is kept even when NOT_BOUND is
		// returned.
		callbacks.put(CallbackType.REGISTER, callback);

		if (bound && !isNullOrEmpty(callBackRefName)) {
			PushAndroidActivity.registerForNotification(senderId);
			// SUCCESS here only means registration was started; the real result reaches Unity
			// later through onRegister as "SUCCESS|regId" or "ERROR|IO_EXCEPTION".
			returnCode = NotificationReturnCode.SUCCESS.getText();
		} else {
			returnCode = NotificationReturnCode.NOT_BOUND.getText();
		}
		return returnCode;
	}

	public String unregisterFromNotification(String callback) {
		Log.i(TAG, "Unregister called with callback [" + callback + "]");
		String returnCode = null;
		callbacks.put(CallbackType.UNREGISTER, callback);

		if (!bound || isNullOrEmpty(callBackRefName)) {
			returnCode = NotificationReturnCode.NOT_BOUND.getText();
		} else {
			PushAndroidActivity.unregisterFromNotification();
			returnCode = NotificationReturnCode.SUCCESS.getText();
		}

		return returnCode;
	}

	public void receiveNotification(String callback) {
		callbacks.put(CallbackType.ON_RECEIVE, callback);
	}

	/**
	 * Text made only of whitespace counts as empty, so binding to "  " behaves as if unbound.
	 */
	private boolean isNullOrEmpty(String text) {
		if (text == null || text.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}
}
