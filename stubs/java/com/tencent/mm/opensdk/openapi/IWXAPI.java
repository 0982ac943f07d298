// Stand-in for the WeChat SDK's IWXAPI: WeChat is the installed package com.tencent.mm; requests
// and opening go to it as intents, and fail when it is missing.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class IWXAPI {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String ACTION_SEND_AUTH = "com.tencent.mm.opensdk.SEND_AUTH";

    private final Context context;
    private String appId;

    IWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only stores the id and reports whether WeChat is installed; the WeChat SDK also announces
     * the registration to WeChat.
     */
    public boolean registerApp(String appId) {
        this.appId = appId;
        return isWXAppInstalled();
    }

    public boolean sendReq(SendAuth.Req req) {
        return isWXAppInstalled() && start(new Intent(ACTION_SEND_AUTH).setPackage(WECHAT_PACKAGE)
                .putExtra("appid", appId).putExtra("app_package", context.getPackageName())
                .putExtra("scope", req.scope));
    }

    public boolean openWXApp() {
        if (!isWXAppInstalled()) {
            return false;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
        return start(launch != null ? launch : new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(WECHAT_PACKAGE));
    }

    private boolean start(Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
