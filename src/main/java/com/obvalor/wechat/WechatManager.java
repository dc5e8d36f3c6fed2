/*
 * Wraps the WeChat SDK for Unity. The constructor stores the app id and Unity callback names in
 * default shared preferences, where WXEntryActivity reads them when WeChat returns a result. It
 * also creates and registers the API handle that the other methods use. authenticate and the three
 * share methods each build a request and return sendReq's result; that boolean does not carry the
 * outcome, which reaches Unity later through the entry activity. Share methods fetch images from
 * URLs on the calling thread, and any exception makes them return false.
 */
package com.obvalor.wechat;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.unity3d.player.UnityPlayer;
import com.syritec.android.common.utils.UnityApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class WechatManager {

	/**
	 * Thumbnail edge in pixels for shareImage. The image is scaled to 150x150 whatever its aspect
	 * ratio.
	 */
	private static final int THUMB_SIZE = 150;
	private IWXAPI api;

	public WechatManager(String appId, String callBackRefName,String onAuthCallBack,String onShareCallBack) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnityApplicationContext.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("WechatManager_AppId", appId);
		editor.putString("WechatManager_CallBackRefName", callBackRefName);
		editor.putString("WechatManager_OnAuthCallBack", onAuthCallBack);
		editor.putString("WechatManager_OnShareCallBack", onShareCallBack);
		// commit writes synchronously, so the values are stored before any response can start
		// WXEntryActivity.
		editor.commit();
		
		api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appId,false);
		api.registerApp(appId);
	}

	public boolean launchApp(){
		return api.openWXApp();
	}
	
	public boolean isAppInstalled(){
		 return api.isWXAppInstalled();
	}

	public boolean authenticate(){
		 final SendAuth.Req req = new SendAuth.Req();
		 // The result comes back as a SendAuth.Resp in WXEntryActivity.onResp, not through this
		 // return value.
		 req.scope = "snsapi_base";
		 req.state = "none"; // 用于保持请求和回调的状态，授权请求或原样带回
		 return api.sendReq(req); 
	}
	
	public boolean shareLink(String title,String description,String thumpImageUrl,String webLink,int scene) {
		try {
			// 初始化一个WXWebpageObject对象
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webLink;

			// 用WXWebpageObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			Bitmap thumbBitmap;
			// Thumbnail failures are caught here, so the link is still shared, just without
			// thumbData.
			try {
				URL thumpUrl = new URL(thumpImageUrl);
				// Blocking network read on the caller's thread.
				InputStream thumpStream = thumpUrl.openStream();
				thumbBitmap = BitmapFactory.decodeStream(thumpStream);
				thumpStream.close();
				msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// The scene value chooses the share target and is passed through unchanged.
			req.scene = scene;
			
			// 调用api接口发送数据到微信
			return api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean shareImage(String imgUrl,int scene){
		try {
			//初始化 WXImageObject
			WXImageObject imgObj = new WXImageObject();
			imgObj.imageUrl = imgUrl;
			
			//创建WXMediaMessage
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			
			// The whole image is downloaded and decoded. Any failure here, including in scaling,
			// falls to the outer catch and returns false.
			InputStream imgStream = new URL(imgUrl).openStream();
			Bitmap bmp = BitmapFactory.decodeStream(imgStream);
			imgStream.close();
			Bitmap thumpBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			// The full-size bitmap is freed once the scaled thumbnail exists.
			bmp.recycle();
			
			msg.thumbData = Util.bmpToByteArray(thumpBmp, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = scene;
			
			// 调用api接口发送数据到微信
			return api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	public boolean shareText(String text,int scene){
		try {
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			// The same text serves as both the shared content and the message description.
			msg.description = text;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			req.scene = scene;
			
			// 调用api接口发送数据到微信
			return api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}

	/**
	 * Transaction id is the type followed by the current time in milliseconds. Two shares of one
	 * type in the same millisecond therefore get the same id.
	 */
	private String buildTransaction(final String type) {
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
