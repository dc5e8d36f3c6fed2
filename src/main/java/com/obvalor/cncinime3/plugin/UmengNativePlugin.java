/*
 * Static bridge that Unity calls to drive the Umeng push, analytics and social-share SDKs, sending
 * results back with UnityPlayer.UnitySendMessage to a named game object and method.
 * initUmengServices sets the channel for push and analytics and starts both. The other methods
 * reuse the SDK singletons, reached through UnityPlayer.currentActivity or its application
 * context. Analytics calls forward directly, with optional attributes parsed from a JSON object
 * string. The two Weibo flows run on the UI thread and run OAuth when no token is stored. They
 * report a pipe-separated uid|token|expiry|expiry string, an empty string on failure, or
 * LOGIN_CANCELED.
 */
package com.obvalor.cncinime3.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengNativePlugin {
    public static void initUmengServices(String appKey, String messageSecret, String channel) {

    	// The push agent is fetched with the application context rather than the activity itself.
    	PushAgent mPushAgent = PushAgent.getInstance(UnityPlayer.currentActivity.getApplicationContext());
        mPushAgent.setMessageChannel(channel);
        mPushAgent.onAppStart();
    	
    	AnalyticsConfig.setChannel(channel);
    	// Activity-level duration tracking is turned off; page timing comes only from explicit
    	// analyticsOnPageStart and analyticsOnPageEnd calls.
    	MobclickAgent.openActivityDurationTrack(false);
		// Opens an analytics session for the current activity; analyticsOnPause and
		// analyticsOnResume pair with it afterwards.
		MobclickAgent.onResume(UnityPlayer.currentActivity);
    }
    

	public static void registerForNotification(final String gameObjectName, final String callbackMethodName) {
    	Context context = UnityPlayer.currentActivity.getApplicationContext();
		PushAgent mPushAgent = PushAgent.getInstance(context);
		// Registration is asynchronous and only the success path reports back, sending
		// "SUCCESS|<registrationId>", e.g. "SUCCESS|abc123", to the named method.
		mPushAgent.enable(new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String registrationId) {
			String returnCodeText = "SUCCESS";
			UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName,returnCodeText + "|" + registrationId);
		}
		});    	
    }
	
	public static void unregisterFromNotification(final String gameObjectName, final String callbackMethodName) {
    	Context context = UnityPlayer.currentActivity.getApplicationContext();
		PushAgent mPushAgent = PushAgent.getInstance(context);
		// Unlike registration, the reply is just SUCCESS; the id passed to onUnregistered is not
		// forwarded.
		mPushAgent.disable(new IUmengUnregisterCallback() {
		@Override
		public void onUnregistered(String registrationId) {
			String returnCodeText = "SUCCESS";
			UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName,returnCodeText);
		}
		});    	
    }
	

	public static void analyticsOnResume() {
		MobclickAgent.onResume(UnityPlayer.currentActivity);
	}
	
	public static void analyticsOnError(String errorStr) {
		MobclickAgent.reportError(UnityPlayer.currentActivity, errorStr);
	}
	
	public static void analyticsOnPause() {
		MobclickAgent.onPause(UnityPlayer.currentActivity);
	}
	
	public static void analyticsOnPageStart(String pageName) {
		MobclickAgent.onPageStart(pageName);
	}
	
	public static void analyticsOnPageEnd(String pageName) {
		MobclickAgent.onPageEnd(pageName);
	}
	
	public static void analyticsOnEvent(String eventId) {
		MobclickAgent.onEvent(UnityPlayer.currentActivity.getApplicationContext(), eventId);	
	}
	
	/**
	 * If attributesJson is not a valid JSON object, the event is still logged, just without
	 * attributes.
	 */
	public static void analyticsOnEventWithAttributes(String eventId, String attributesJson) {
		try {
			HashMap<String, String> attributes = jsonStringToHashMap(attributesJson);
			MobclickAgent.onEvent(UnityPlayer.currentActivity.getApplicationContext(), eventId, attributes);
        } catch (JSONException e) {
        	MobclickAgent.onEvent(UnityPlayer.currentActivity.getApplicationContext(), eventId);
        }
	}
	
	public static void analyticsOnEventWithAttributesAndValue(String eventId, String attributesJson, long value) {
		try {
			HashMap<String, String> attributes = jsonStringToHashMap(attributesJson);
			// The long value is narrowed to int, so values past int range wrap: 3000000000 is sent
			// as -1294967296.
			MobclickAgent.onEventValue(UnityPlayer.currentActivity.getApplicationContext(), eventId, attributes, (int)value);
        } catch (JSONException e) {
        	// On bad JSON the value is still reported, with an empty attribute map.
        	MobclickAgent.onEventValue(UnityPlayer.currentActivity.getApplicationContext(), eventId, new HashMap<String, String>(), (int)value);
        }
	}
	
	public static void analyticsOnEventWithValue(String eventId, long value) {
		// Same int narrowing as above, with no attributes.
		MobclickAgent.onEventValue(UnityPlayer.currentActivity.getApplicationContext(), eventId, new HashMap<String, String>(), (int)value);
	} 
	
	/**
	 * The unchecked suppression covers keys(), whose iterator is assigned to Iterator<String>.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, String> jsonStringToHashMap(String jsonStr) throws JSONException {
		JSONObject jsnobject = new JSONObject(jsonStr);
		HashMap<String, String> map = new HashMap<String, String>();
	    Iterator<String> keysItr = jsnobject.keys();
	    while(keysItr.hasNext()) {
	        String key = keysItr.next();
	        String value = jsnobject.getString(key);
	        map.put(key, value);
	    }
	    return map;
	}
	
	public static void addNofiticationUserTag(String tag) {
    	Context context = UnityPlayer.currentActivity.getApplicationContext();
		PushAgent mPushAgent = PushAgent.getInstance(context);
		try {
			// Tag failures are printed and swallowed, so the Unity side gets no signal either way.
			mPushAgent.getTagManager().add(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public static void shareToWeibo(final String text, final String imageUrl, final String gameObjectName) {
		
		// All share work is posted to the UI thread, where the SDK's login and share calls are
		// made against the activity.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        	public void run() {
        		// The controller is looked up by the same descriptor in both Weibo methods, and
        		// the same callback address is set each time.
        		final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        	    // Sina Weibo OAuth callback url
	            mController.getConfig().setSinaCallbackUrl(
	            		"https://api.weibo.com/oauth2/default.html");	
	        
	        	mController.setShareContent(text);
	        	mController.setShareMedia(new UMImage(UnityPlayer.currentActivity, imageUrl));	 
	        	
	        	// A stored Weibo token skips straight to posting; otherwise OAuth runs first, and
	        	// posting only follows a result carrying a non-empty uid.
	        	if(OauthHelper.isAuthenticated(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)) {
	        		postShare(mController, gameObjectName);			
	        	} else {
	        		mController.doOauthVerify(UnityPlayer.currentActivity, 
	        				SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
				
					@Override
					public void onStart(SHARE_MEDIA platform) {	
						
					}
					
					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						// Errors and a missing uid both report an empty string; only a cancel
						// reports LOGIN_CANCELED.
						UnityPlayer.UnitySendMessage(gameObjectName, "weiboShareCallback", "");
					}
					
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						
						if(value != null && !TextUtils.isEmpty(value.getString("uid"))) {	
							postShare(mController, gameObjectName);		
						} else {
							UnityPlayer.UnitySendMessage(gameObjectName, "weiboShareCallback", "");
						}
					}
					
					@Override
					public void onCancel(SHARE_MEDIA platform) {
						UnityPlayer.UnitySendMessage(gameObjectName, "weiboShareCallback", "LOGIN_CANCELED");
					}
				});
        	}
        }
	    });
	}
	
	/**
	 * Posts the content already set on controller to Weibo; onStart tells Unity to show a spinner,
	 * and onComplete sends exactly one weiboShareCallback message on every branch.
	 */
	static void postShare(UMSocialService controller, final String gameObjectName){
		 		 
        controller.postShare(UnityPlayer.currentActivity, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {	
    		@Override
    		public void onStart() {
            	UnityPlayer.UnitySendMessage(gameObjectName, "startSpinner", "");
    		}
    		
    		@Override
    		public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
    			// Authentication is checked again after posting because the success payload is
    			// built from the stored token.
    			if(OauthHelper.isAuthenticated(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)) {
    				String accessToken = OauthHelper.getAccessToken(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)[0];
    				Date date = new Date();
    				long nowSeconds = date.getTime() / 1000;
    				// Remaining lifetime is the stored expiry minus current epoch seconds, e.g.
    				// 5000 - 1400 = 3600.
    				long expiresInSeconds = 
    						OauthHelper.getTokenExpiresIn(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)-nowSeconds;
    				// Payload is usid|token|seconds|seconds, with the remaining time written
    				// twice.
    				String ModelInfo = OauthHelper.getUsid(UnityPlayer.currentActivity, SHARE_MEDIA.SINA) + "|" + 
    						accessToken + "|" + expiresInSeconds +"|"+expiresInSeconds;
    				// With a stored token, status 200 or 40000 both send the payload; any other
    				// status sends an empty string.
    				if(stCode == 200 ||
    						stCode == 40000) {
	    				UnityPlayer.UnitySendMessage(
	    						gameObjectName, "weiboShareCallback", ModelInfo);
    					
    				} else {
	    				UnityPlayer.UnitySendMessage(gameObjectName, "weiboShareCallback", "");
    				}
    			} else {
    				// Without a stored token, 40000 is reported as LOGIN_CANCELED and every other
    				// status as an empty string.
    				if(stCode == 40000) {
    					UnityPlayer.UnitySendMessage(gameObjectName, "weiboShareCallback", "LOGIN_CANCELED");
    				} else {
        				UnityPlayer.UnitySendMessage(gameObjectName, "weiboShareCallback", "");
    				}
    			}
    		}
		});
	}
	
	/**
	 * isWeiboLinked selects the direction: true unlinks by deleting the stored token, false links
	 * by reporting an existing token or running OAuth; every reply goes to weiboLinkCallback.
	 */
	public static void linkWithWeibo(final boolean isWeiboLinked, final String gameObjectName) {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        	public void run() {
        		final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        	    // Sina Weibo OAuth callback url
	            mController.getConfig().setSinaCallbackUrl(
	            		"https://api.weibo.com/oauth2/default.html");	
	        
	        	if(isWeiboLinked) {
	        		// With no stored token there is nothing to delete, so unlinking is reported as
	        		// successful at once.
	        		if(!OauthHelper.isAuthenticated(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)) {
	        			UnityPlayer.UnitySendMessage(
	        					gameObjectName, "weiboLinkCallback", "UNLINK_SUCCESS");
	        		} else {
				        mController.deleteOauth(UnityPlayer.currentActivity, 
				        		SHARE_MEDIA.SINA, new SocializeListeners.SocializeClientListener() {
									
									@Override
									public void onStart() {
									}
									
									@Override
									public void onComplete(int status, SocializeEntity entity) {
										// Status handling mirrors postShare: 200 gives
										// UNLINK_SUCCESS, 40000 gives LOGIN_CANCELED, anything
										// else an empty string.
										if(status == 200) {
						        			UnityPlayer.UnitySendMessage(
						        					gameObjectName, "weiboLinkCallback", "UNLINK_SUCCESS");											
										} else if(status == 40000) {
											UnityPlayer.UnitySendMessage(
													gameObjectName, "weiboLinkCallback", "LOGIN_CANCELED");
										} else {
											UnityPlayer.UnitySendMessage(
													gameObjectName, "weiboLinkCallback", "");					
										}
									} 
			        		});
	        		}
	        	} else {
	        	
		        	// An existing token is reported straight away in the same four-field format
		        	// postShare uses.
		        	if(OauthHelper.isAuthenticated(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)) {
		        		String accessToken = OauthHelper.getAccessToken(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)[0];
		        		Date date = new Date();
		        		long nowSeconds = date.getTime() / 1000;
	    				long expiresInSeconds = 
	    						OauthHelper.getTokenExpiresIn(UnityPlayer.currentActivity, SHARE_MEDIA.SINA)-nowSeconds;
	    				String ModelInfo = OauthHelper.getUsid(UnityPlayer.currentActivity, SHARE_MEDIA.SINA) + "|" + 
	    						accessToken + "|" + expiresInSeconds +"|"+expiresInSeconds;
	    				UnityPlayer.UnitySendMessage(
	    						gameObjectName, "weiboLinkCallback", ModelInfo);		
		        	} else {
						mController.doOauthVerify(UnityPlayer.currentActivity, 
								SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
					
							@Override
							public void onStart(SHARE_MEDIA platform) {						
							}
							
							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {
								UnityPlayer.UnitySendMessage(gameObjectName, "weiboLinkCallback", "");
							}
							
							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								if(value != null && !TextUtils.isEmpty(value.getString("uid"))) {	
				    				// Fresh logins build the payload from the OAuth bundle keys
				    				// uid, access_key and expires_in, so the expiry field is the
				    				// bundle's raw value, not a time computed from the stored
				    				// token.
				    				String ModelInfo = value.getString("uid") + "|" + 
				    						value.getString("access_key") + "|" + value.getString("expires_in") +"|"+
				    						value.getString("expires_in");
				    				UnityPlayer.UnitySendMessage(
				    						gameObjectName, "weiboLinkCallback", ModelInfo);
								} else {
									UnityPlayer.UnitySendMessage(
											gameObjectName, "weiboLinkCallback", "");
								}
							}
							
							@Override
							public void onCancel(SHARE_MEDIA platform) {
								// A cancelled login is the only path here that reports
								// LOGIN_CANCELED.
								UnityPlayer.UnitySendMessage(
										gameObjectName, "weiboLinkCallback", "LOGIN_CANCELED");
							}
						});
		        	}
	        	}
        	}
        });
	}
}
