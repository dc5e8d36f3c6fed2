/*
 * Stand-in for Umeng social's platform list (com.umeng.socialize.bean.SHARE_MEDIA), which is not
 * served; only Sina Weibo is used.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA
}
