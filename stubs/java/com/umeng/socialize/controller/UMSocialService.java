/*
 * Stand-in for Umeng social's service (com.umeng.socialize.controller.UMSocialService) and Sina
 * Weibo behind it, which are not served. doOauthVerify signs this device's user in at once: it
 * keeps a session (uid derived from the device's ANDROID_ID, a fresh token, an expiry 30 days on)
 * through OauthHelper and hands back uid, access_key and expires_in. postShare logs the post
 * under "Weibo" and answers 200, or 40000 when nobody is signed in; deleteOauth drops the session.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;

import java.util.Date;
import java.util.UUID;

public class UMSocialService {
    private static final String TAG = "Weibo";
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

    private final SocializeEntity entity = new SocializeEntity();
    private final SocializeConfig config = new SocializeConfig();
    private String shareContent;
    private UMImage shareMedia;

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String text) {
        shareContent = text;
    }

    public void setShareMedia(UMImage image) {
        shareMedia = image;
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uid = String.valueOf(String.valueOf(device).hashCode() & 0x7fffffffL);
        String token = UUID.randomUUID().toString().replace("-", "");
        OauthHelper.saveSession(context, platform, uid, token,
                new Date().getTime() / 1000 + TOKEN_LIFETIME_SECONDS);
        Log.i(TAG, platform + " signed in " + uid + " via " + config.sinaCallbackUrl);
        Bundle value = new Bundle();
        value.putString("uid", uid);
        value.putString("access_key", token);
        value.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        listener.onComplete(value, platform);
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        if (!OauthHelper.isAuthenticated(context, platform)) {
            listener.onComplete(platform, 40000, entity);
            return;
        }
        Log.i(TAG, platform + " post by " + OauthHelper.getUsid(context, platform) + ": " + shareContent
                + (shareMedia == null ? "" : " " + shareMedia.url));
        listener.onComplete(platform, 200, entity);
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        OauthHelper.removeSession(context, platform);
        Log.i(TAG, platform + " signed out");
        listener.onComplete(200, entity);
    }
}
