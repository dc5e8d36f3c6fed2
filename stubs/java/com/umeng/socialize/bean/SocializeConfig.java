/*
 * Stand-in for Umeng social's configuration (returned by UMSocialService.getConfig()), which is
 * not served: it keeps the Sina Weibo OAuth callback URL.
 */
package com.umeng.socialize.bean;

public class SocializeConfig {
    public String sinaCallbackUrl;

    public void setSinaCallbackUrl(String url) {
        sinaCallbackUrl = url;
    }
}
