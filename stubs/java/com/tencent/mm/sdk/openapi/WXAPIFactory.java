/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi) and the IWXAPI it makes,
 * playing WeChat's part on the device: WeChat is installed when the package com.tencent.mm is;
 * openWXApp launches it; sendReq answers at once, as WeChat does once the user agrees, by starting
 * the app's <package>.wxapi.WXEntryActivity with the response (ERR_OK) in the intent's extras;
 * handleIntent rebuilds that response and gives it to the handler's onResp. Each share is logged
 * under the tag WeChat: its scene, title, description, the text, link or image it holds, and the
 * thumbnail's size.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public void registerApp(String appId) {
            this.appId = appId;
        }

        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public boolean openWXApp() {
            if (!isWXAppInstalled())
                return false;
            context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(WECHAT_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled())
                return false;
            Intent answer = new Intent().setClassName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXEntryActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("wx.type", req.getType()).putExtra("wx.errCode", 0)
                    .putExtra("wx.transaction", req.transaction);
            if (req instanceof SendAuth.Req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                String token = Integer.toHexString((appId + auth.scope + auth.state).hashCode());
                answer.putExtra("wx.userName", "wx_" + auth.state).putExtra("wx.token", token)
                        .putExtra("wx.expireDate", (int) (System.currentTimeMillis() / 1000) + 7200)
                        .putExtra("wx.resultUrl", appId + "://oauth?code=" + token + "&state=" + auth.state);
            }
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                WXMediaMessage message = share.message;
                Object held = message.mediaObject;
                String content = held instanceof WXTextObject ? "text " + ((WXTextObject) held).text
                        : held instanceof WXWebpageObject ? "link " + ((WXWebpageObject) held).webpageUrl
                        : held instanceof WXImageObject ? "image " + ((WXImageObject) held).imageUrl : "nothing";
                Log.i("WeChat", "share to scene " + share.scene + ": title " + message.title + ", description "
                        + message.description + ", " + content + ", thumbnail "
                        + (message.thumbData == null ? 0 : message.thumbData.length) + " bytes");
            }
            context.startActivity(answer);
            return true;
        }

        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("wx.type"))
                return false;
            BaseResp resp;
            if (intent.getIntExtra("wx.type", 0) == SendAuth.TYPE) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.userName = intent.getStringExtra("wx.userName");
                auth.token = intent.getStringExtra("wx.token");
                auth.expireDate = intent.getIntExtra("wx.expireDate", 0);
                auth.resultUrl = intent.getStringExtra("wx.resultUrl");
                resp = auth;
            } else {
                resp = new SendMessageToWX.Resp();
            }
            resp.errCode = intent.getIntExtra("wx.errCode", 0);
            resp.transaction = intent.getStringExtra("wx.transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
