// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (not served here):
// WeChat counts as installed when the package "com.tencent.mm" is installed, and sendReq hands
// the message on by logging it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

/**
 * Builds an IWXAPI that only logs each request and opens no WeChat screen, unlike the WeChat SDK,
 * whose sendReq hands the message to the WeChat app.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new LoggingWXAPI(context, appId);
    }

    private static class LoggingWXAPI implements IWXAPI {
        private static final String TAG = "WXAPI";
        private Context context;
        private String appId;

        LoggingWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            String text = req.message.mediaObject instanceof WXTextObject
                    ? ((WXTextObject) req.message.mediaObject).text : null;
            Log.i(TAG, "sendReq app=" + appId + " transaction=" + req.transaction + " scene=" + req.scene
                    + " description=" + req.message.description + " text=" + text);
            return true;
        }
    }
}
