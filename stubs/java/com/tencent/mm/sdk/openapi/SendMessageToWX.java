/*
 * Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi): the share request
 * and its answer.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
    static final int TYPE = 2;

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
    }
}
