/*
 * Stand-in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.openapi): an image to share,
 * given by its URL.
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imageUrl;
}
