/*
 * Hosts the Cocos2d-x game activity and forms the Java side of its JavaScript bridge: script calls
 * the static methods, and results go back through InfoToJs, which evaluates a callback on the GL
 * thread. onCreate builds the shared static helpers for ads, Facebook, location, usage stats,
 * billing, accounts and mindfulness, and the later static calls rely on them, so they assume
 * onCreate ran to completion. Billing events flow from PurchaseHelper into the listener built
 * here, which consumes purchases and reports success, cancel or failure to script. Lifecycle
 * callbacks are forwarded to SDKWrapper and keep isInForeground current, and onPause uses that
 * flag to decide whether to start the usage-stats timer on the bound TrainTimerService.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.shikudo.focus.google.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.a.b.a_2;
import org.cocos2dx.javascript.libmindfulness.MindfulnessManagerWrapper;
import org.cocos2dx.javascript.service.TrainTimerService;
import org.cocos2dx.javascript.service.appodeal.AppodealSDK;
import org.cocos2dx.javascript.service.flurry.FlurrySDK;
import org.cocos2dx.javascript.service.myFacebook.MyFacebookHelper;
import org.cocos2dx.javascript.service.notification.NotificationUtil;
import org.cocos2dx.javascript.service.notification.NotifyObject;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivity";
    /**
     * Shared with the static bridge methods and created in onCreate; its getRequestCode is matched
     * in onActivityResult to re-check the usage-stats permission.
     */
    public static PhoneUsageStats phoneState;
    /**
     * Set by the ServiceConnection in pushCountDownNotification once the bind completes and
     * cleared on disconnect, so every caller checks it for null first.
     */
    public static TrainTimerService myService;
    /**
     * Created only on the first pushCountDownNotification call; non-null means a bind was
     * requested, and onDestroy unbinds it.
     */
    public static ServiceConnection conn;
    private static LocationUtils locationUtils;
    /**
     * Lets the static methods reach a UI thread and window; it is assigned in onCreate before
     * showSplash, which depends on it.
     */
    private static Cocos2dxActivity sCocos2dxActivity;
    private static ImageView sSplashBgImageView;
    private static MyFacebookHelper myFacebookHelper;
    private static FlurrySDK flurrySDK;
    private static AppodealSDK appodealSDK;
    public static PurchaseHelper purchaseHelper;
    public static AccountHelper accountHelper;
    public static boolean isGameOnHide = false;
    /**
     * Time in milliseconds of the last accepted purchase response; 0 means none yet, so the first
     * response skips the duplicate check.
     */
    private Long lastPurchaseTime = Long.valueOf(0L);
    private String lastPurchaseOrderId;
    private ScreenBroadcastReceiver mScreenReceiver;
    /**
     * Set true on start, restart and resume; onPause and onStop set it to the inverse of the
     * screen state, so a pause with the screen off still counts as foreground.
     */
    private static boolean isInForeground = false;
    public static boolean isBindService = false;
    public static boolean isScreenLock = false;
    /**
     * Set when billing is not connected at creation, so that onServiceConnected runs the
     * owned-purchase queries once the connection is up.
     */
    boolean isPurchaseQueryPending;

    /**
     * Adds a full-screen image over the GL view, where it stays until hideSplash hides it; it
     * needs sCocos2dxActivity to be set already.
     */
    private static void showSplash() {
        sSplashBgImageView = new ImageView(sCocos2dxActivity);
        sSplashBgImageView.setImageResource(R.drawable.splash);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        sCocos2dxActivity.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
    }

    /**
     * Script can call this off the UI thread, so the visibility change is posted there; the null
     * check covers a call made before showSplash.
     */
    public static void hideSplash() {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sSplashBgImageView != null) {
                    sSplashBgImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "test for post build");
        super.onCreate(savedInstanceState);
        // When the activity is not the root of its task, it returns right after super.onCreate, so
        // this instance creates none of the helpers below.
        if (!isTaskRoot()) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        SDKWrapper.getInstance().init(this);
        // Must be set before showSplash, which builds its ImageView from it.
        sCocos2dxActivity = this;
        showSplash();
        sCocos2dxActivity.setEnableAudioFocusGain(false);
        mScreenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Listens only for screen on, screen off and unlock; onDestroy unregisters it.
        registerReceiver(mScreenReceiver, filter);
        appodealSDK = new AppodealSDK(this);
        myFacebookHelper = new MyFacebookHelper(this);
        locationUtils = new LocationUtils(this);
        phoneState = new PhoneUsageStats(this);
        // The listener reads purchaseHelper inside onServiceConnected, so it relies on this
        // assignment having finished.
        purchaseHelper = new PurchaseHelper(this, getPurchaseHelperListener());
        // If billing is not connected yet, the queries are deferred to the listener's
        // onServiceConnected; otherwise in-app and subscription purchases are fetched now, and
        // each one returned is consumed in onPurchasehistoryResponse.
        if (purchaseHelper == null || !purchaseHelper.isServiceConnected()) {
            this.isPurchaseQueryPending = true;
        } else {
            purchaseHelper.getPurchasedItems(BillingClient.SkuType.INAPP);
            purchaseHelper.getPurchasedItems(BillingClient.SkuType.SUBS);
        }
        accountHelper = new AccountHelper(this, this);
        MindfulnessManagerWrapper.init(this);
        getGLSurfaceView().requestFocus();

        // On Android 7 and later, a launch in split-screen mode finishes the activity; an
        // exception from the check is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7环境
            try {
                boolean bool = isInMultiWindowMode(); // 判断是否为分屏模式
                if (bool) {
                    Log.e(TAG, "isInMultiWindowMode true finish");
                    finish();
                }
            } catch (Exception e) {
                Log.e(TAG, "isInMultiWindowMode err = " + e);
            }

        }

    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);
        return glSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        SDKWrapper.getInstance().onResume();
        isInForeground = true;
        // Relies on appodealSDK from onCreate, like the other ad calls.
        appodealSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        SDKWrapper.getInstance().onPause();

        // Script learns of the pause on the GL thread, where evalString is run.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InfoToJs("actionScreenOnPause", "");
            }
        });

        // With the screen on, a pause means the user left, so isInForeground becomes false; with
        // the screen off, as when locked inside the app, it stays true.
        boolean screenON = isScreenOn();
        Log.e(TAG, "onPause screenON = " + screenON);
        isInForeground = !screenON;
        // The usage-stats timer starts only when the user has left, the permission is granted and
        // the bound service reports a training time above zero.
        if (!isInForeground && cheackUsageStatsPermission() && (myService != null && myService.getLastTrainTime() > 0)) {
            myService.startQueryUsageStatsTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mScreenReceiver);
        // conn is non-null only after pushCountDownNotification has requested a bind.
        if (conn != null) {
            getContext().unbindService(conn);
        }
        if (purchaseHelper != null) {
            purchaseHelper.endConnection();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "onActivityResult");
        // Returning from the usage-access settings screen carries no grant result, so the
        // permission is checked again and script hears only of a denial.
        if (phoneState != null && phoneState.getRequestCode() == requestCode) {
            // Check for permission again.
            if (!phoneState.checkForPermission()) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InfoToJs("onRequestPermissionsDenied", Manifest.permission.PACKAGE_USAGE_STATS);
                    }
                });
            }
        }
        if (accountHelper != null) {
            // Google Play sign-in result
            if (2000 == requestCode) {
                // Request code 2000 here is the Google Play sign-in result;
                // onRequestPermissionsResult uses the same number for location, but that is a
                // separate callback.
                accountHelper.dealActivityResultByGooglePlay(intent);
            }
        }

        // Mindfulness permission result
        if (2333 == requestCode) {
            // Code 2333 marks the end of the mindfulness permission flow, whatever the result
            // code.
            MindfulnessManagerWrapper.onGrantPermissionFinish();
        }

        // Every result is passed on to the Facebook helper, whatever the request code.
        myFacebookHelper.handleOnActivityResult(requestCode, resultCode, intent); // Facebook回调
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
        Log.e(TAG, "onRestart");
        isInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        // Same screen-state rule as onPause: stopping with the screen off leaves isInForeground
        // true.
        boolean screenON = isScreenOn();
        Log.e(TAG, "onStop screenON = " + screenON);
        SDKWrapper.getInstance().onStop();
        isInForeground = !screenON;
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
        Log.e(TAG, "onStart");
        isInForeground = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        // An empty permissions array, which Android sends when the request is interrupted, is
        // ignored; only the first permission and its first result are read.
        if (permissions.length <= 0) {
            return;
        }
        final String permission = permissions[0];
        Log.i(TAG, "permission = " + permission);
        Log.i(TAG, "grantResults = " + grantResults);
        switch (requestCode) {
            // Location permission
            case 2000: {
                // For location, a denial or a grant of the first permission is reported to script;
                // any other value sends nothing.
                if (grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                InfoToJs("onLocationPermissionsDenied", permission);
                            }
                        });
                    }else if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                InfoToJs("onLocationPermissionsGranted", permission);
                            }
                        });
                    }
                }
                break;
            }
            // Mindfulness permission
            case 2333: {
                // Check to see if permission was granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // For mindfulness, only a denial is reported; a grant sends nothing from here.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            InfoToJs("onMindfulnessPermissionsDenied", permission);
                        }
                    });
                }
                break;
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged");
        // Script receives "true" or "false" as text on the GL thread.
        if(hasFocus){
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InfoToJs("onWindowFocusChanged", "true");
                }
            });
        }else{
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InfoToJs("onWindowFocusChanged", "false");
                }
            });
        }
    }

    /**
     * Builds the listener that onCreate passes to PurchaseHelper; its callbacks come from the
     * billing client, so each report to script is posted to the GL thread.
     */
    public PurchaseHelper.PurchaseHelperListener getPurchaseHelperListener() {
        return new PurchaseHelper.PurchaseHelperListener() {
            @Override
            public void onServiceConnected(int resultCode) {
                Log.d(TAG, "onServiceConnected: " + resultCode);
                // Runs the owned-purchase queries deferred in onCreate only once; clearing the
                // flag stops a later reconnect from repeating them.
                if (isPurchaseQueryPending) {
                    purchaseHelper.getPurchasedItems("inapp");
                    purchaseHelper.getPurchasedItems("subs");
                    isPurchaseQueryPending = false;
                }
            }

            @Override
            public void onSkuQueryResponse(List<SkuDetails> skuDetailsList) {
                Log.d(TAG, "onSkuQueryResponse skuDetails: " + skuDetailsList);
                String prices = "";
                // Prices are joined with ';' in list order, so two SKUs priced A and B give "A;B";
                // an empty list sends an empty string.
                int size = skuDetailsList.size();
                for (int i = 0; i < size; i ++) {
                    if (i == 0) {
                        prices = skuDetailsList.get(i).getPrice();
                    }else {
                        prices += ";" + skuDetailsList.get(i).getPrice();
                    }
                }
                Log.d(TAG, "onSkuQueryResponse prices: " + prices);
                final String pricesText = prices;
                // Process the result.
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InfoToJs("queryProductPriceSuccess", "" + pricesText);
                    }
                });
            }

            @Override
            public void onPurchasehistoryResponse(List<Purchase> purchases) {
                Log.d(TAG, "onPurchasehistoryResponse purchasedItems: " + purchases);
                // Each owned purchase returned is consumed so it can be bought again; nothing is
                // reported to script.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        Log.d(TAG, "onPurchasehistoryResponse consumePurchase: " + purchase);
                        consumePurchase(purchase);
                    }
                }
            }

            @Override
            public void onPurchasesUpdated(final int resultCode, @Nullable List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated responseCode: " + resultCode);
                Log.d(TAG, "onPurchasesUpdated purchases: " + purchases);

                if ( resultCode == BillingClient.BillingResponse.OK && purchases != null ) {
                    // Only the first purchase in the list is handled.
                    Purchase purchase = purchases.get(0);
                    // The first accepted response records its time and order id without any
                    // duplicate check.
                    if (lastPurchaseTime.equals(Long.valueOf(0L))) {
                        // Record the time and orderid of the first responses.
                        lastPurchaseTime = Long.valueOf(System.currentTimeMillis());
                        lastPurchaseOrderId = purchase.getOrderId();
                    } else {
                        // Restrict repeated purchase(consume many times!)
                        if (System.currentTimeMillis() - lastPurchaseTime.longValue() < 600L && purchase.getOrderId().equals(lastPurchaseOrderId)) {
                            // A second response for the same order id within 600 ms is dropped
                            // before consuming, so responses at t and t+300 for one order give one
                            // success; a different order id, or a gap of 600 ms or more, is
                            // accepted and becomes the new reference.
                            Log.d(TAG, "purchase response twice error");
                            return;
                        }
                        lastPurchaseTime = Long.valueOf(System.currentTimeMillis());
                        lastPurchaseOrderId = purchase.getOrderId();
                    }

                    // The purchase is consumed before success is reported; the consume result is
                    // only logged, so script gets the purchase JSON either way.
                    consumePurchase(purchase);
                    final String json = purchase.getOriginalJson();
                    Log.d(TAG, "onPurchasesUpdated json  = " + json);

                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            InfoToJs("onPurchasesSuccess", json);
                        }
                    });
                } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED ) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            InfoToJs("onPurchasesCancel", "");
                        }
                    });
                } else {
                    // Handle any other error codes.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any other code reaches here, as does OK with a null list, and script
                            // receives the numeric code as text.
                            InfoToJs("onPurchasesFail", resultCode + "");
                        }
                    });
                }
            }
        };
    }

//------------------------------------purchase--------------------------------------------------

    public static void consumePurchase(Purchase purchase) {
        // Consumption runs asynchronously; success needs an OK code and a non-null token, and
        // either outcome is only logged.
        ConsumeResponseListener onConsumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK
                        && purchaseToken != null) {
                    Log.d(TAG, "purchase consume ok");
                } else {
                    // Handle error
                    Log.e(TAG, "purchase consume error responseCode = " + responseCode);
                }
            }
        };
        // Relies on purchaseHelper having been set in onCreate.
        BillingClient billingClient = purchaseHelper.getBillingClient();
        billingClient.consumeAsync(purchase.getPurchaseToken(), onConsumeResponseListener);
    }

    public static void queryDetailByProductIds(String productIds) {
        Log.d(TAG, "queryDetailByProductId productIds = " + productIds);
        // Splits a ';'-separated id string, so "a;b" becomes [a, b], and queries those ids as
        // in-app products; prices come back through onSkuQueryResponse.
        List list = new ArrayList();
        String[] arr = productIds.split(";");
        for (String p : arr) {
            list.add(p);
        }
        Log.d(TAG, "queryDetailByProductId skuList = " + list);
        purchaseHelper.getSkuDetails(list, BillingClient.SkuType.INAPP);
    }

    public static void querySubsByProductIds(String productIds) {
        Log.d(TAG, "querySubsByProductIds productIds = " + productIds);
        // Same split as queryDetailByProductIds, but it queries subscriptions, whose prices return
        // through the same onSkuQueryResponse path.
        List list = new ArrayList();
        String[] arr = productIds.split(";");
        for (String p : arr) {
            list.add(p);
        }
        Log.d(TAG, "queryDetailByProductId skuList = " + list);
        purchaseHelper.getSkuDetails(list, BillingClient.SkuType.SUBS);
    }

    public static void manageSubscription() {
        Log.d(TAG, "manageSubscription");
        purchaseHelper.gotoManageSubscription();
    }

    public static void showSubsPurchase(String productId) {
        Log.d(TAG, "showSubsPurchase productId = " + productId);
        // The result arrives in the listener's onPurchasesUpdated.
        purchaseHelper.launchBillingFLow(BillingClient.SkuType.SUBS, productId);
    }

    public static void showNativePurchase(String productId) {
        Log.d(TAG, "showNativePurchase productId = " + productId);
        purchaseHelper.launchBillingFLow(BillingClient.SkuType.INAPP, productId);
    }

    /**
     * Posts an event to script by evaluating a call to cc.AndroidNativeCallBack.InfoToJs with a
     * name and a value; the leading existence check means nothing runs when that object is
     * undefined. The value goes through a_2.a before it is placed inside the double quotes, and
     * every caller in this class runs this on the GL thread.
     */
    public static void InfoToJs(String functionName, String result) {
        String js = "cc.AndroidNativeCallBack && cc.AndroidNativeCallBack.InfoToJs(\""
                + functionName + "\",\"" + a_2.a(result) + "\")";
        Log.d(TAG, "InfoToJs js = " + js);
        Cocos2dxJavascriptJavaBridge.evalString(js);
    }

    public static String getDeviceId_2() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void pushNotification(String notiTitle, String contentTitle, String contentDesc, int cdTime, int delaySecond, int remindType, boolean offNotify) {
        // The fire time is now plus delaySecond in milliseconds, so 60 gives now + 60000.
        long alermTime = System.currentTimeMillis() + delaySecond * 1000;
        Date date = new Date(alermTime);
        NotifyObject obj = new NotifyObject();
        // cdTime is stored as the notification type, the field that the other push methods fill
        // from their type argument.
        obj.type = cdTime;
        obj.title = notiTitle;
        obj.subText = contentTitle;
        obj.content = contentDesc;
        obj.firstTime = alermTime;
        obj.activityClass = AppActivity.class;
        obj.param = "";
        obj.icon = R.drawable.ic_stat_name;
        obj.remindType = remindType;
        obj.offNotify = offNotify;
        Log.d(TAG, "pushNotification contentDesc = " + contentDesc);
        NotificationUtil.notifyByAlarm(getContext(), obj);
    }

    public static void pushCountDownNotification(String notiTitle, String contentTitle, String contentDesc, int coldDownTime, int type, int delaySecond, boolean isQueryUsageStats) {
        long alermTime = System.currentTimeMillis() + delaySecond * 1000;
        Date date = new Date(alermTime);
        NotifyObject obj = new NotifyObject();
        obj.type = type;
        obj.title = notiTitle;
        obj.subText = contentTitle;
        // The countdown is appended as HH:MM:SS, so 3725 seconds adds "01:02:05".
        obj.content = contentDesc + stringColdDownTime(coldDownTime);
        obj.firstTime = alermTime;
        obj.activityClass = AppActivity.class;
        obj.param = "";
        obj.icon = R.drawable.ic_stat_name;
        Log.d(TAG, "pushCountDownNotification contentDesc = " + contentDesc);

        // The notification object and the timer settings travel to the service as intent extras.
        Intent intent = new Intent(getContext(), TrainTimerService.class);
        intent.putExtra("KEY_TIMER_CD_TIME", coldDownTime);
        intent.putExtra("KEY_TIMER_NO_QUERY_USAGE", isQueryUsageStats);
        intent.putExtra("KEY_TIMER_CONTENT_DESC", contentDesc);
        intent.putExtra("KEY_TIMER_OBJ", obj);

        // The first call binds TrainTimerService with these extras and BIND_AUTO_CREATE, and later
        // calls reuse the connected service through initNotification; a call made after binding
        // but before onServiceConnected does nothing.
        if (conn == null) {
            conn = new ServiceConnection() {
                //            在Activity与Service建立关联和解除关联的时候调用
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    myService = ((TrainTimerService.MyBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    myService = null;
                }
            };
            //绑定服务
            isBindService = getContext().bindService(intent, conn, BIND_AUTO_CREATE);
        } else if (myService != null) {
            myService.initNotification(intent);
        }
    }

    public static void pushNotificationImmediately(String notiTitle, String contentTitle, String contentDesc, int type, int delaySecond) {
        long alermTime = System.currentTimeMillis() + delaySecond * 1000;
        Date date = new Date(alermTime);
        NotifyObject obj = new NotifyObject();
        obj.type = type;
        obj.title = notiTitle;
        obj.subText = contentTitle;
        obj.content = contentDesc;
        obj.firstTime = alermTime;
        obj.activityClass = AppActivity.class;
        obj.param = "";
        obj.icon = R.drawable.ic_stat_name;
        Log.d(TAG, "pushNormalNotification contentDesc = " + contentDesc);
        // Shown through initNotify rather than an alarm; the computed time is only stored in
        // firstTime.
        NotificationUtil.initNotify(getContext(), obj);
    }

    public static void updateTrainColdDownTime(int time) {
        // Does nothing until the timer service is connected.
        if (myService != null) {
            myService.updateTrainColdDownTime(time);
        }
    }

    public static void clearAllNotification() {
        NotificationUtil.clearAllNotifyMsg(getContext());
    }

    public static void clearNotifyMsgAndAlarmById(int type) {
        NotificationUtil.clearNotifyMsgAndAlarmById(type);
    }

    public static void clearNotifyMsgById(int type) {
        NotificationUtil.clearNotifyMsgById(type);
    }

    public static void gameOnShow() {
        // Script reports visibility here, and the public flag is the only state changed.
        isGameOnHide = false;
    }

    public static void gameOnHide() {
        isGameOnHide = true;
    }

    /*
 * Flurry 相关
 * */

    //    flurry初始化
    public static void createFlurry(String flurryId, boolean isDebug) {
        // The SDK object is built once, with the first id and debug flag; later calls reuse it but
        // still run onCreate.
        if (flurrySDK == null) {
            flurrySDK = new FlurrySDK(isDebug, true,
                    Log.VERBOSE, flurryId, (Application) getContext().getApplicationContext());
        }
        flurrySDK.onCreate();
    }

    /**
     * 发送事件
     */
    public static void logEvent(String eventID) {
        // Events sent before createFlurry are dropped with a log.
        if (flurrySDK == null) {
            Log.e(TAG, "Flurry SDK没有初始化，请先调用createFlurry接口");
            return;
        }
        flurrySDK.logEvent(eventID);
    }

    /**
     * 发送带参数的事件
     */
    public static void logEventWithParam(String eventID, String json) {
        if (flurrySDK == null) {
            Log.e(TAG, "Flurry SDK没有初始化，请先调用createFlurry接口");
            return;
        }
        // Gson parses the JSON object into a HashMap; invalid JSON throws out of this method.
        Map flurryParams = new Gson().fromJson(json, HashMap.class);
        flurrySDK.logEventWithParams(eventID, flurryParams);
    }

    /**
     * Appodeal广告相关
     */
    public static void initAds(String keyWord) {
        appodealSDK.init(keyWord);
    }

    public static void runAdTest() {
    }

//    Reward
    public static void showRewardVideo() {
        appodealSDK.showRewardVideo();
    }

    public static boolean hasRewardVideoLoaded() {
        return appodealSDK.hasRewardVideoLoaded();
    }

    public static boolean cheackUsageStatsPermission() {
        return phoneState.checkForPermission();
    }

    public static void applyUsageStatsPermission(int requestCode) {
        phoneState.applyPermission(requestCode);
    }

    public static boolean handleQueryUsageStats(int seconds) {
        // Script passes seconds and the helper takes milliseconds, so 30 becomes 30000.
        return phoneState.handleQueryUsageStats(seconds * 1000);
    }

    public static boolean handleQueryUseWhiteList(int seconds) {
        // Same seconds-to-milliseconds conversion as handleQueryUsageStats.
        return phoneState.handleQueryUseWhiteList(seconds * 1000);
    }

    public static void startQueryUsageStatsTimer() {
        if (myService != null) {
            myService.startQueryUsageStatsTimer();
        }
    }

    // 通过反射获取状态栏高度
    public static int getStatusBarHeight() {
        // Reads the internal status_bar_height resource id by reflection and resolves it to
        // pixels; any failure leaves 0.
        int statusBarHeight = 0;
        try {
            // 利用java反射机制来获取资源id
            Class c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int statusId = Integer.parseInt(field.get(obj).toString());
            // 用反射得到的资源id获取状态栏高度
            statusBarHeight = getContext().getResources().getDimensionPixelSize(statusId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    private static String stringColdDownTime(long time) {
        // Splits seconds into fields, so 3725 gives 1 h, 2 min and 5 s; each field under 10 gets a
        // leading zero, and 100 hours or more print in full.
        int hours = (int) (time / 3600);
        int minutes = (int) ((time - hours * 3600) / 60);
        int seconds = (int) (time - hours * 3600 - minutes * 60);
        String sHours = "" + hours;
        String sMinutes = "" + minutes;
        String sSeconds = "" + seconds;
        if (hours < 10) {
            sHours = "0" + hours;
        }
        if (minutes < 10) {
            sMinutes = "0" + minutes;
        }
        if (seconds < 10) {
            sSeconds = "0" + seconds;
        }
        return sHours + ":" + sMinutes + ":" + sSeconds;
    }

    public static boolean isSystemApp(String packageName) {
        boolean business = false;
        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            Log.w(TAG, e.getMessage(), e);
        }
        // A package counts as system when it is installed on the system image or is an update to
        // one; a missing package leaves pInfo null and the result false.
        if (pInfo != null) {
            //系统应用
            boolean isSysApp = (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            //系统升级应用
            boolean isSysUpd = (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            business = isSysApp || isSysUpd;
        }
        if (business) {
            // Browsers, camera apps and the store package are never reported as system, even when
            // flagged.
            if (packageName.contains("browser") || packageName.contains("camera") || packageName.contains("com.android.vending")) {
                business = false;
            }
        }
        return business;
    }

    public static boolean isScreenOn() {
        boolean isScreenOn;
        // From API 20, any display that is on or in an unknown state counts as the screen being
        // on; older versions ask PowerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
//isScreenOn is deprecated
            isScreenOn = pm.isScreenOn();
            if (isScreenOn) {
                return true;
            }
            return false;
        }
    }

    public static boolean isInForeGround() {
        Log.d(TAG, "isInForeGround = " + isInForeground);
        return isInForeground;
    }

    public static boolean checkBatteryOptimizePermission() {
        // Below API 23 there is no battery-optimisation exemption to check, so false is returned,
        // as it also is on any exception.
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager pm = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE));
                result = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
            }
        } catch (Exception ex) {
            Log.e(TAG, "checkBatteryOptimizePermission ex " + ex.getMessage());
        }
        return result;
    }

    public static void applyBatteryOptimizePermission() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // Opens the system prompt for this package; below API 23 nothing happens.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                getContext().startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(TAG, "applyBatteryOptimizePermission ex " + ex.getMessage());
        }
    }

    public static void silentSignIn() {
        accountHelper.signInSilentlyByGooglePlay();
    }

    public static void bindAccount(String name) {
        Log.d(TAG, "bindAccount service = " + name);
        // The name argument is only logged, and sign-in always goes to Google Play;
        // onActivityResult reads the result under request code 2000.
        accountHelper.signInIntentByGooglePlay();
    }

    public static void unbindAccount(String name) {
        Log.d(TAG, "unbindAccount service = " + name);
        accountHelper.signOutByGooglePlay();
    }

    public static void bindWeChatAccount(String appid) {
        Log.d(TAG, "bindWeChatAccount service = " + appid);
        // The appid argument is only logged.
        accountHelper.signInWeChat();
    }

    public static void unbindWeChatAccount(String appid) {
        Log.d(TAG, "unbindWeChatAccount service = " + appid);
        accountHelper.signOutWeChat();
    }

    public static void openWeChatInfo() {
        accountHelper.openWeChat();
    }

    public static void bindFacebookAccount(String appid) {
        Log.d(TAG, "bindFacebookAccount service = " + appid);
        // The appid argument is only logged; sign-in uses the Facebook helper, whose results
        // arrive through onActivityResult.
        myFacebookHelper.signInFacebook();
    }

    public static void unbindFacebookAccount() {
        Log.d(TAG, "unbindFacebookAccount");
        myFacebookHelper.signOutFacebook();
    }

    public static void nativeLog(String log) {
        Log.e(TAG, log);
    }

    public static String getUserIdByToken(String token) {
        Log.d(TAG, "getUserIdByToken");
        return myFacebookHelper.getUserIdByToken(token);
    }

    //商店评分
    public static void requestReview(boolean isChinaVersion) {
        Log.d(TAG, "request review isChinaVersion: " + isChinaVersion);
        Context context = getContext();
        // Targets the store app by package name and switches to the alternative store package for
        // the China build.
        String storeName = "com.android.vending";
        if (isChinaVersion) {
            storeName = "com.taptap";
        }
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        rateIntent.setPackage(storeName);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If the store app cannot handle the link, builds other than China fall back to the web
        // store page in a browser; the China build does nothing.
        if (rateIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(rateIntent);
        } else {
            if (!isChinaVersion) {
                Log.d(TAG, "start browser to google play");
                rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                if (rateIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(rateIntent);
                }
            }
        }
    }

    public static boolean isWXAppInstalled() {
        // Initialises the WeChat API before reading its install check.
        accountHelper.initWeChatApi();
        return accountHelper.api.isWXAppInstalled();
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // Any installed package resolves; only NameNotFoundException maps to false.
            getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startVibrate() {
        Vibrator vibrator = null;
        try {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) {
                return;
            }
            // The pattern waits 200 ms, vibrates 1 s, pauses 1 s and vibrates 1 s, and -1 plays it
            // once; from API 21 it is tagged with alarm usage.
            long[] patter = {200, 1000, 1000, 1000};
            if (Build.VERSION.SDK_INT >= 21) {
                vibrator.vibrate(patter, -1, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
            } else {
                vibrator.vibrate(patter, -1); //-1为不重复振动
            }
        } catch (Exception e) {
            Log.e(TAG, "startVibrate err = " + e);
        }
    }

    public static void stopVibrate() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    public static void addWindowFlags() {
        // Adds the same window flags that onCreate sets, posting the change to the UI thread
        // because window changes must happen there.
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                sCocos2dxActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        });
    }

    public static void clearWindowFlags() {
        // Reverses addWindowFlags, again on the UI thread.
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                sCocos2dxActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        });
    }
}
