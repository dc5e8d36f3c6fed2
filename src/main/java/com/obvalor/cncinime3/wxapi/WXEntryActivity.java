/*
 * Receives the results the WeChat app sends back after an auth or share request and passes them
 * into Unity as strings. onCreate reads the app id and the Unity target and method names that
 * WechatManager's constructor stored in default shared preferences. It then builds and registers
 * an API handle and gives it the launching intent; onNewIntent does the same for later intents.
 * The handle then calls onResp. onResp picks the auth or share callback by response type, sends it
 * through UnityPlayer.UnitySendMessage and closes the activity.
 */
package com.obvalor.cncinime3.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.syritec.android.common.utils.UnityApplicationContext;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	/**
	 * Unity object that gets both callbacks; the next two fields are the method names on it. If
	 * nothing is stored, each one falls back to the literal shown.
	 */
	private String callBackRefName;
	private String onAuthCallBack;
	private String onShareCallBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("dtd results : onCreate");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnityApplicationContext.getApplicationContext());
		String appId = sp.getString("WechatManager_AppId", "");
		callBackRefName = sp.getString("WechatManager_CallBackRefName", "callBackRefName");
		onAuthCallBack = sp.getString("WechatManager_OnAuthCallBack", "onAuthCallBack");
		onShareCallBack = sp.getString("WechatManager_OnShareCallBack","onShareCallBack");

		api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appId, false);
		api.registerApp(appId);
		// handleIntent dispatches to onReq or onResp on this activity.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without setIntent, a later getIntent would still return the intent that first started
		// the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			return;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// A null response sends nothing to Unity; the activity just closes.
		if (resp == null) {
			Log.i("WXEntryActivity", "response is null");
			this.finish();
		} else {
			Log.i("WXEntryActivity", "response error code is " + resp.errCode);
			if (resp instanceof SendAuth.Resp) {
				sendAuthCallBack((SendAuth.Resp) resp);
			} else if (resp instanceof SendMessageToWX.Resp) {
				sendShareCallBack((SendMessageToWX.Resp) resp);
			}

			// Response types other than the two handled here are only logged before closing.
			this.finish();
		}

	}

	/**
	 * The message is just the error code as text, for example "0", or an empty string for a null
	 * response.
	 */
	public void sendShareCallBack(SendMessageToWX.Resp resp) {
		String msg = "";
		if (resp != null) {
			msg += resp.errCode;
		}
		sendMessageToUnity(callBackRefName, onShareCallBack, msg);
	}

	public void sendAuthCallBack(SendAuth.Resp resp) {
		// 0 （userName||token||expireDate||resultUrl）
		String msg = "";
		if (resp != null) {
			msg += resp.errCode;
		}
		// Only a zero error code appends the four fields. On success Unity gets five
		// "||"-separated parts, such as "0||name||token||date||url", and on failure it gets the
		// bare code alone.
		if (resp != null && resp.errCode == 0) {
			msg = msg + "||" + resp.userName + "||" + resp.token + "||" +resp.expireDate + "||" + resp.resultUrl;
		}
		sendMessageToUnity(callBackRefName, onAuthCallBack, msg);
	}

	public void sendMessageToUnity(String callbackRef,String callbackName , String message) {
		UnityPlayer.UnitySendMessage(callbackRef, callbackName, message);
	}
}
