/*
 * Stand-in for the WeChat SDK's SendAuth (com.tencent.mm.sdk.openapi): the sign-in request and
 * its answer.
 */
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
    static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public String userName;
        public String token;
        public int expireDate;
        public String resultUrl;
    }
}
