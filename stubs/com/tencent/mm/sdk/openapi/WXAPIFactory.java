// Stand-in for the old WeChat SDK (not rebuilt here): makes an IWXAPI that shares
// text with the WeChat app through an ordinary ACTION_SEND intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

public class WXAPIFactory {
    private static final String TAG = "DEBUG_MSG";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored in this stub, unlike the WeChat SDK, which checks the WeChat app's
     * signature when it is true.
     */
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

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // This stub only shares plain text, through an ACTION_SEND intent, and returns false
            // for all other requests. The WeChat SDK also sends images, links and other content.
            if (!(req instanceof SendMessageToWX.Req)) {
                return false;
            }
            SendMessageToWX.Req sendReq = (SendMessageToWX.Req) req;
            if (sendReq.message == null || !(sendReq.message.mediaObject instanceof WXTextObject)) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtra(Intent.EXTRA_TEXT, ((WXTextObject) sendReq.message.mediaObject).text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                Log.d(TAG, "WeChat is not installed; cannot share (app " + appId + ")");
                return false;
            }
            context.startActivity(intent);
            return true;
        }
    }
}
