/*
 * Stand-in for Umeng social's service factory (com.umeng.socialize.controller.UMServiceFactory),
 * which is not served: every descriptor gets a fresh service; sessions live in OauthHelper.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
