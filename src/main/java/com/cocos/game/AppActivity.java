/*
 * Hosts the game activity and the static bridge methods that the script layer calls into native
 * code. These cover window and splash control, permission checks, sign-in forwarding,
 * notifications, vibration, review prompts and device queries. Results go back to the script
 * through InfoToJs or Utils.InfoToJs, which run a callback on the game thread. onCreate must run
 * first: it stores this instance in Utils.appActivity and sCocos2dxActivity and builds the static
 * helpers that most static methods dereference. Lifecycle callbacks forward to SDKWrapper and keep
 * the static isInForeground flag current, while AppInitService configures AdMediatorWrapper,
 * MyRevenueCatSdk and MyFacebookHelper away from the main thread.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.cocos.game.libmindfulness.MindfulnessManagerWrapper;
import com.cocos.game.myrevenuecat.MyRevenueCatSdk;
import com.cocos.game.purchase.PurchaseHelperWrapper;
import com.cocos.game.remoteConfig.RemoteConfigManagerWrapper;
import com.cocos.game.service.TrainTimerService;
import com.cocos.game.service.admediator.AdMediatorWrapper;
import com.cocos.game.service.myfacebook.MyFacebookHelper;
import com.cocos.game.service.notification.NotificationUtil;
import com.cocos.game.service.notification.NotifyObject;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.service.SDKWrapper;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.shikudo.focus.google.R;

import java.util.Date;

import jsescape.JsStringEscaper;

/**
 * All state is static, so the bridge methods can be called without an instance, and onCreate lets
 * only the first created instance fill it in.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppActivity";


    /**
     * Registered in onCreate for screen on, screen off and user-present broadcasts, and
     * unregistered in onDestroy only by the task-root instance.
     */
    private ScreenBroadcastReceiver mScreenReceiver;

    /**
     * Set by gameOnHide and cleared by gameOnShow; nothing else in this class reads it.
     */
    public static boolean isGameOnHide = false;
    /**
     * Set to true in onStart, onRestart and onResume, false in onStop, and recomputed by
     * updateIsInForeGround during onPause.
     */
    private static boolean isInForeground;
    private static LocationUtils locationUtils;
    public static PhoneUsageStats phoneState;
    /**
     * Assigned in onCreate before showSplash, so every UI-thread helper that dereferences it must
     * only be called after onCreate has run.
     */
    private static CocosActivity sCocos2dxActivity;
    public static boolean isScreenLock = false;
    public static AccountHelper accountHelper;
    /**
     * Stays null until the first pushCountDownNotification call; once set, it marks that a bind
     * was requested and is never reset here.
     */
    public static ServiceConnection conn;
    /**
     * Filled by the connection callback once the bind completes and cleared on disconnect, so it
     * can still be null after conn exists; callers here check for null first.
     */
    public static TrainTimerService myService;
    /**
     * Holds the boolean returned by bindService, meaning the system accepted the bind request, not
     * that the service is already connected.
     */
    public static boolean isBindService = false;
    /**
     * Becomes true in hideSplash; until then onWindowFocusChanged sends no focus events to the
     * script.
     */
    private static boolean afterDisplayed;
    private static final String SKU_SUPERPASS1 = "com.shikudo.focus.google.superpass1";
    /**
     * Created by AppInitService, possibly on its worker thread; until then the Facebook methods
     * return early and getUserIdByToken returns an empty string.
     */
    private static MyFacebookHelper myFacebookHelper;
    /**
     * Full-screen splash view added in onCreate and hidden, not removed, by hideSplash.
     */
    private static ImageView sSplashBgImageView;

    /**
     * Posts to the game thread because the script engine must be driven from there. Only value
     * goes through JsStringEscaper; method is placed between quotes as given, so callers pass
     * fixed names. The window.AndroidNativeCallBack guard makes the call a no-op when the script
     * side has not installed its handler.
     */
    public static void InfoToJs(String method, String value) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "InfoToJs method: " + method + ", value: " + value);
                CocosJavascriptJavaBridge.evalString("window.AndroidNativeCallBack && window.AndroidNativeCallBack.InfoToJs(\"" + method + "\",\"" + JsStringEscaper.escape(value) + "\")");
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static void addWindowFlags() {
        // Window flags must be changed on the UI thread, while callers may run on the game thread.
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adds the same translucent-status and fullscreen flags that onCreate sets below
                // API 30; clearWindowFlags removes exactly this pair.
                sCocos2dxActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }

    /**
     * Opens the system dialog asking to exempt this package from battery optimization; on API
     * levels below 23 it does nothing.
     */
    public static void applyBatteryOptimizePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + Utils.appActivity.getPackageName()));
                Utils.appActivity.startActivity(intent);
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, "applyBatteryOptimizePermission ex " + e.getMessage());
            // If the direct request cannot be started, it falls back to
            // Utils.applyBatteryOptimizeSetting.
            Utils.applyBatteryOptimizeSetting();
        }
    }

    public static void applyUsageStatsPermission(int requestCode) {
        // The request code is stored in phoneState so onActivityResult can tell the usage-access
        // result apart from other results.
        phoneState.applyPermission(requestCode);
    }

    public static void bindAccount(String service) {
        LogUtil.d(TAG, "bindAccount service = " + service);
        accountHelper.signInIntentByGooglePlay();
    }

    public static void bindFacebookAccount(String service) {
        LogUtil.d(TAG, "bindFacebookAccount service = " + service);
        if (myFacebookHelper == null) {
            return;
        }
        myFacebookHelper.signInFacebook();
    }

    public static void bindWeChatAccount(String service) {
        LogUtil.d(TAG, "bindWeChatAccount service = " + service);
        accountHelper.signInWeChat();
    }

    public static boolean cheackUsageStatsPermission() {
        return phoneState.checkForPermission();
    }

    /**
     * Returns false below API 23 and when the power service query throws, so callers cannot tell
     * "not exempt" from "unsupported".
     */
    public static boolean checkBatteryOptimizePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) Utils.appActivity.getSystemService(Context.POWER_SERVICE);
                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(Utils.appActivity.getPackageName());
                return hasIgnored;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, "checkBatteryOptimizePermission ex " + e.getMessage());
            return false;
        }
    }

    /**
     * Reports the static flag kept by the lifecycle callbacks and updateIsInForeGround; it does
     * not query the system.
     */
    public static boolean checkIsInForeGround() {
        LogUtil.d(TAG, "checkIsInForeGround = " + isInForeground);
        return isInForeground;
    }

    public static void clearAllNotification() {
        NotificationUtil.clearAllNotifyMsg(Utils.appActivity);
    }

    public static void clearNotifyMsgAndAlarmById(int id) {
        NotificationUtil.clearNotifyMsgAndAlarmById(id);
    }

    public static void clearNotifyMsgById(int id) {
        NotificationUtil.clearNotifyMsgById(id);
    }

    @SuppressWarnings("deprecation")
    public static void clearWindowFlags() {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sCocos2dxActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }

    public static void crashlyticsSetUserId(String id) {
        LogUtil.d(TAG, "crashlyticsSetUserId: " + id);
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    /**
     * Reads the MY_CHANNEL meta-data entry from the application's manifest; when the package
     * lookup fails it returns the empty string.
     */
    public static String getChannel() {
        String metaChannel = "";
        try {
            ApplicationInfo applicationInfo = Utils.appActivity.getPackageManager().getApplicationInfo(Utils.appActivity.getPackageName(), PackageManager.GET_META_DATA);
            metaChannel = applicationInfo.metaData.getString("MY_CHANNEL");
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }
        return metaChannel;
    }

    public static void gameOnHide() {
        isGameOnHide = true;
    }

    public static void gameOnShow() {
        isGameOnHide = false;
    }

    // 获取手机唯一标识
    public static String getMyDeviceId() {
        Context context = Utils.appActivity;
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uuid == null || uuid.isEmpty() || Utils.checkStrIsAllZero(uuid)) {
            uuid = Utils.getUUID(context);
        }
        return uuid;
    }

    /**
     * Looks up the internal status_bar_height dimension by reflection and converts it to pixels;
     * any failure along the way is printed and yields 0.
     */
    public static int getStatusBarHeight() {
        int height = 0;
        try {
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimenInstance = dimenClass.newInstance();
            int statusBarHeightResId = Integer.parseInt(dimenClass.getField("status_bar_height")
                    .get(dimenInstance).toString());
            height = Utils.appActivity.getResources().getDimensionPixelSize(statusBarHeightResId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    public static String getUserIdByToken(String token) {
        LogUtil.d(TAG, "getUserIdByToken");
        if (myFacebookHelper == null) {
            return "";
        }
        return myFacebookHelper.getUserIdByToken(token);
    }

    /**
     * Converts seconds to milliseconds for PhoneUsageStats, so 30 becomes 30000.
     */
    public static boolean handleQueryUsageStats(int coldDownTime) {
        return phoneState.handleQueryUsageStats(coldDownTime * 1000);
    }

    /**
     * Same seconds-to-milliseconds conversion as handleQueryUsageStats, for the whitelist query
     * timeout.
     */
    public static boolean handleQueryUseWhiteList(int timeOut) {
        return phoneState.handleQueryUseWhiteList(timeOut * 1000);
    }

    public static void hideSplash() {
        // Runs on the UI thread because it changes view visibility and window insets.
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sSplashBgImageView != null) {
                    sSplashBgImageView.setVisibility(View.GONE);
                }
                // From here on onWindowFocusChanged forwards focus changes to the script.
                afterDisplayed = true;
                // On API 30 and later it keeps the light-status-bar appearance, giving dark icons,
                // and makes the status bar visible again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = sCocos2dxActivity.getWindow().getDecorView().getWindowInsetsController();
                    controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    controller.show(WindowInsets.Type.statusBars());
                }
            }
        });
    }

    /**
     * A package counts as installed when its PackageInfo can be fetched; only
     * NameNotFoundException maps to false.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            Utils.appActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 判断屏幕是否亮屏
    public static boolean isScreenOn() {
        // Returns true as soon as any display reports STATE_ON or STATE_UNKNOWN; with no displays,
        // or all of them off, it returns false.
        DisplayManager displayManager = (DisplayManager) Utils.appActivity.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any lookup failure leaves sysPackageInfo null, so the result is false.
     */
    public static boolean isSystemApp(String packageName) {
        PackageInfo sysPackageInfo = null;

        try {
            sysPackageInfo = Utils.appActivity.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (Throwable e) {
            LogUtil.w(TAG, e.getMessage(), e);
        }

        // A package counts as a system app when it has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set.
        boolean isSysApp = sysPackageInfo != null && (((sysPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                || (sysPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        // System packages whose names contain browser, camera or com.android.vending are reported
        // as not system, so the result is true only for the remaining system apps.
        return isSysApp && (packageName.contains("browser") || packageName.contains("camera") || packageName.contains("com.android.vending"))
                ? false : isSysApp;
    }

    public static boolean isWXAppInstalled() {
        // initWeChatApi is called first so that accountHelper.api is set before it is read.
        accountHelper.initWeChatApi();
        return accountHelper.api.isWXAppInstalled();
    }

    // native 打印
    public static void nativeLog(String log) {
        LogUtil.e(TAG, log);
    }

    public static void onPurchaseSuccess() {
        MyRevenueCatSdk.finishPurchase();
    }

    public static void openWeChatInfo() {
        accountHelper.openWeChat();
    }

    /**
     * The notification text is contentDesc followed by coolDownTime as hh:mm:ss. For example "Rest
     * " with 90 seconds gives "Rest 00:01:30", and firstTime is now plus seconds * 1000
     * milliseconds.
     */
    public static void pushCountDownNotification(String title, String subText, String contentDesc, int coolDownTime, int type, int seconds,
                                                 boolean isRemind, String channelName) {
        try {
            long currentTimeStamp = System.currentTimeMillis();
            currentTimeStamp += seconds * 1000;
            Date date = new Date(currentTimeStamp);
            NotifyObject notifyObject = new NotifyObject();
            notifyObject.type = type;
            notifyObject.title = title;
            notifyObject.subText = subText;
            String contentText = contentDesc + stringColdDownTime(coolDownTime);
            notifyObject.content = contentText;
            notifyObject.firstTime = currentTimeStamp;
            notifyObject.activityClass = AppActivity.class;
            notifyObject.param = "";
            notifyObject.channelName = channelName;
            LogUtil.d(TAG, "pushCountDownNotification contentDesc = " + contentDesc);
            // The same intent carries the timer extras and the NotifyObject to TrainTimerService,
            // either through the bind or through initNotification.
            Intent startIntent = new Intent(Utils.appActivity, TrainTimerService.class);
            startIntent.putExtra("KEY_TIMER_CD_TIME", coolDownTime);
            startIntent.putExtra("KEY_TIMER_NO_QUERY_USAGE", isRemind);
            startIntent.putExtra("KEY_TIMER_CONTENT_DESC", contentDesc);
            startIntent.putExtra("KEY_TIMER_OBJ", notifyObject);
            // The first call only creates the connection and binds with BIND_AUTO_CREATE, which
            // creates the service if needed; later calls reuse the bound service.
            if (conn == null) {
                conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        LogUtil.d(TAG, "onServiceConnected name : " + componentName);
                        TrainTimerService.MyBinder binder = (TrainTimerService.MyBinder) iBinder;
                        myService = binder.getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        LogUtil.d(TAG, "onServiceDisconnected name : " + componentName);
                        myService = null;
                    }
                };
                isBindService = Utils.appActivity.bindService(startIntent, conn, BIND_AUTO_CREATE);
            }
            else {
                // Errors here, including a service that has not connected yet, are caught by the
                // surrounding try and only logged.
                myService.initNotification(startIntent);
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, "pushCountDownNotification err: " + e);
        }
    }

    /**
     * Builds a NotifyObject scheduled seconds from now and hands it to
     * NotificationUtil.notifyByAlarm, together with remindType and offNotify.
     */
    public static void pushNotification(String title, String subText, String content, int type, int seconds, int remindType, boolean offNotify,
                                        String channel) {
        long currentTimeStamp = System.currentTimeMillis();
        currentTimeStamp += seconds * 1000;
        Date date = new Date(currentTimeStamp);
        NotifyObject notifyObject = new NotifyObject();
        notifyObject.type = type;
        notifyObject.title = title;
        notifyObject.subText = subText;
        notifyObject.content = content;
        notifyObject.firstTime = currentTimeStamp;
        notifyObject.activityClass = AppActivity.class;
        notifyObject.param = "";
        notifyObject.remindType = remindType;
        notifyObject.offNotify = offNotify;
        notifyObject.channelName = channel;
        LogUtil.d(TAG, "pushNotification contentDesc = " + content);
        NotificationUtil.notifyByAlarm(Utils.appActivity, notifyObject);
    }

    /**
     * Fills the same NotifyObject fields as pushNotification, without remindType and offNotify,
     * and passes it to NotificationUtil.initNotify instead of the alarm path.
     */
    public static void pushNotificationImmediately(String title, String subText, String content, int type, int seconds, String channel) {
        long currentTimeStamp = System.currentTimeMillis();
        currentTimeStamp += seconds * 1000;
        Date date = new Date(currentTimeStamp);
        NotifyObject notifyObject = new NotifyObject();
        notifyObject.type = type;
        notifyObject.title = title;
        notifyObject.subText = subText;
        notifyObject.content = content;
        notifyObject.firstTime = currentTimeStamp;
        notifyObject.activityClass = AppActivity.class;
        notifyObject.param = "";
        notifyObject.channelName = channel;
        LogUtil.d(TAG, "pushNormalNotification contentDesc = " + content);
        NotificationUtil.initNotify(Utils.appActivity, notifyObject);
    }

    // 请求评价
    public static void requestReview(boolean isChinaVersion) {
        LogUtil.d(TAG, "requestReview isChinaVersion: " + isChinaVersion);

        final Context context = Utils.appActivity;
        // Non-China builds use the in-app review flow and then return, so the market intent below
        // is only built for the China version.
        if (!isChinaVersion) {
            final ReviewManager manager = ReviewManagerFactory.create(sCocos2dxActivity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // The review sheet can only be launched with the ReviewInfo that the completed request
            // returns; a failed request is only logged.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(sCocos2dxActivity, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> LogUtil.d(TAG, "start requestReview"));
                }
                else {
                    LogUtil.d(TAG, "requestReview err: " + task.getException().getMessage());
                }
            });
            return;
        }
        String marketPackage = isChinaVersion ? "com.taptap" : "com.android.vending";

        // The market intent is started only when some activity resolves it, so a device without
        // the target store does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        intent.setData(uri);
        intent.setPackage(marketPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        else {
            if (!isChinaVersion) {
                // market not found, start browser
                LogUtil.d(TAG, "start browser to google play");
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                if (intentBrowser.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intentBrowser);
                }
            }
        }
    }

    /**
     * Stretches the splash image over the whole content area on top of the game view until
     * hideSplash hides it.
     */
    private static void showSplash() {
        sSplashBgImageView = new ImageView(sCocos2dxActivity);
        sSplashBgImageView.setImageResource(R.drawable.splash_bg);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        sCocos2dxActivity.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void silentSignIn() {
        accountHelper.signInSilentlyByGooglePlay();
    }

    /**
     * Does nothing until the timer service has connected.
     */
    public static void startQueryUsageStatsTimer() {
        if (myService != null) {
            myService.startQueryUsageStatsTimer();
        }
    }

    public static void runAdTest() {
    }

    /**
     * Logs slow calls marked as custom and flashes the screen for them, and logs leaked activities
     * and unclosed SQLite objects.
     */
    private void startStrictMode() {
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder()
                        .detectCustomSlowCalls()
                        .penaltyLog()
                        .penaltyFlashScreen()
                        .build());
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectActivityLeaks()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .build());
    }

    /**
     * type 1 plays an alarm-class pattern, type 2 a 15 ms tap, and any other value vibrates for
     * type * 10 ms, so 5 gives 50 ms.
     */
    public static void startVibrate(int type) {
        try {
            Vibrator vibrator = (Vibrator) Utils.appActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) {
                return;
            }
            switch (type) {
                case 1: {
                    // 构造毫秒数
                    // 直接在这里变更震动时长
                    long[] timings = { 200, 1000, 1000, 1000 };
                    // AudioAttributes
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    // 开始震动 - repeat 为 -1，不循环
                    vibrator.vibrate(timings, -1, attributes);
                    break;
                }
                case 2: {
                    // 单次调用
                    vibrator.vibrate(15L);
                    break;
                }
                default: {
                    // 设置震动时间
                    vibrator.vibrate(type * 10);
                }
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, "startVibrate err = " + e);
        }
    }

    public static void stopVibrate() {
        Vibrator vibrator = (Vibrator) Utils.appActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    // 把秒数转成 时:分:秒 字符串
    private static String stringColdDownTime(long coldDownTime) {
        String timeStr = "";
        long hour = coldDownTime / 3600; // Math.floor
        long min = ((coldDownTime - hour * 3600)) / 60; // Math.floor
        long second = (coldDownTime - hour * 3600 - min * 60); // 秒

        timeStr += (hour < 10 ? "0" + hour : "" + hour) + ":";
        timeStr += (min < 10 ? "0" + min : "" + min) + ":";
        timeStr += second < 10 ? "0" + second : "" + second;

        return timeStr;
    }

    public static void unbindAccount(String service) {
        LogUtil.d(TAG, "unbindAccount service = " + service);
        accountHelper.signOutByGooglePlay();
    }

    public static void unbindFacebookAccount() {
        LogUtil.d(TAG, "unbindFacebookAccount");
        if (myFacebookHelper == null) {
            return;
        }
        myFacebookHelper.signOutFacebook();
    }

    public static void unbindWeChatAccount(String service) {
        LogUtil.d(TAG, "unbindWeChatAccount service = " + service);
        accountHelper.signOutWeChat();
    }

    // 判断是否在前台
    public static void updateIsInForeGround() {
        // Recomputes the flag from the display state alone, overriding what the lifecycle
        // callbacks last set.
        isInForeground = !isScreenOn();
    }

    /**
     * The new cool-down only reaches the service when it is connected; otherwise the call does
     * nothing.
     */
    public static void updateTrainColdDownTime(int coolDownTime) {
        if (myService != null) {
            myService.updateTrainColdDownTime(coolDownTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to SDKWrapper first, before the checks against this class's own
        // request codes.
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult");
        if (phoneState != null && phoneState.getRequestCode() == requestCode) {
            // The usage-access screen returns no grant flag, so the permission is checked again
            // and only a denial is reported.
            if (!phoneState.checkForPermission()) {
                Utils.InfoToJs("onRequestPermissionsDenied", "android.permission.PACKAGE_USAGE_STATS");
            }
        }
        if (accountHelper != null) {
            // AccountHelper.RequestCode (2000) is a sign-in result here. The same number in
            // onRequestPermissionsResult is LocationUtils.RequestCode, from another callback.
            if (AccountHelper.RequestCode == requestCode) {
                accountHelper.dealActivityResultByGooglePlay(data);
            }
        }
        // This ends the mindfulness permission request whatever its outcome.
        if (MindfulnessManagerWrapper.RequestCode == requestCode) {
            MindfulnessManagerWrapper.onGrantPermissionFinish();
        }

        // Every result is also passed on to the Facebook helper and to Utils, whatever the request
        // code.
        if (myFacebookHelper != null) {
            myFacebookHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
        Utils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // SDKWrapper is notified before the default back handling, which may finish the activity.
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    // 主进程
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run even for a second instance, before the early return below.
        LogUtil.e(TAG, "test for post build");
        super.onCreate(savedInstanceState);
        // Only the first instance initializes; a later instance keeps the state of the first and
        // registers no receiver.
        if (Utils.appActivity != null) {
            return;
        }
        // SDKWrapper is initialized before Utils.appActivity and the helpers are set up.
        SDKWrapper.shared().init(this);

        // Utils.appActivity and sCocos2dxActivity must be set before showSplash and the helpers,
        // which read them.
        Utils.appActivity = this;
        LogUtil.init(false, this);
        sCocos2dxActivity = this;

        showSplash();

        //沉浸式状态栏
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the content draws behind the system bars, and the transparent
            // status bar color keeps the game visible behind it.
            window.setDecorFitsSystemWindows(false);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            // 让状态栏的图标变成黑色
            controller.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
            }
            else {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
            }
            // 透明状态栏
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 注册屏幕状态监听广播
        mScreenReceiver = new ScreenBroadcastReceiver();
        // Screen on, screen off and user-present broadcasts are delivered to
        // ScreenBroadcastReceiver while this instance is alive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenReceiver, filter);

        // 定位
        locationUtils = new LocationUtils(this);

        // 统计服务初始化
        phoneState = new PhoneUsageStats(this);

        // 初始化支付
        PurchaseHelperWrapper.init(this);

        // 建立账号
        accountHelper = new AccountHelper(this, this);

        // 冥想
        MindfulnessManagerWrapper.init(this);

        // 远程配置
        RemoteConfigManagerWrapper.init(this);

        // 初始化notification
        NotificationUtil.init();

        // 初始化方向变化util
        OrientationUtils.init(this);

        // Started last because AppInitService.initApp reads Utils.appActivity, which is set above.
        AppInitService.start(this);

        // 多任务禁用(退回到主界面)
        // An activity started in multi-window mode closes itself, on API 24 and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                boolean isInMultiWindow = isInMultiWindowMode();
                if (isInMultiWindow) {
                    LogUtil.e(TAG, "isInMultiWindowMode true finish");
                    finish();
                }
            }
            catch (Exception e) {
                LogUtil.e(TAG, "isInMultiWindowMode err = " + e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Utils.onDestroy runs for every instance, before the task-root check.
        Utils.onDestroy();
        super.onDestroy();
        // Only the task-root instance releases SDKs, the receiver, the service bind and purchases.
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
        try {
            // The destroy time in milliseconds is saved as a string through
            // Utils.saveOnDestroyLocal.
            Utils.saveOnDestroyLocal(System.currentTimeMillis() + "");
            if (mScreenReceiver != null) {
                unregisterReceiver(mScreenReceiver);
            }
            // Unbinds whenever a bind was requested, also one still pending or disconnected.
            if (conn != null) {
                unbindService(conn);
            }
            PurchaseHelperWrapper.onDestroy();
        }
        catch (Exception e) {
            LogUtil.e(TAG, "onDestroy error = " + e);
        }
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is passed to SDKWrapper even when it is null; only the URL handling needs a
        // non-null intent.
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // A "params" extra takes precedence over the intent data URI, and the chosen string goes
        // to the script as onOpenUrl.
        String url = intent.getStringExtra("params");
        if (url == null) {
            url = intent.getDataString();
        }
        LogUtil.d("onNewIntent", "get url: " + url);
        if (url != null) {
            InfoToJs("onOpenUrl", url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e(TAG, "onPause");
        SDKWrapper.shared().onPause();
        // The script is told about the pause before the foreground flag is recomputed.
        Utils.InfoToJs("actionScreenOnPause", "");
        updateIsInForeGround();
        // The usage-stats timer starts only when the app is judged not in the foreground, usage
        // access is granted, the service is connected and it has a positive last train time.
        if (!isInForeground) {
            // 不在前台
            if (cheackUsageStatsPermission() && myService != null && myService.getLastTrainTime() > 0) {
                myService.startQueryUsageStatsTimer();
            }
        }
        AdMediatorWrapper.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.i(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        // Results with no permissions are ignored entirely, including the Utils forwarding.
        if (permissions.length > 0) {
            String permission = permissions[0];
            LogUtil.i(TAG, "permission = " + permission);
            LogUtil.i(TAG, "grantResults = " + grantResults);
            // Utils sees every non-empty result before the request codes handled here are matched.
            Utils.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case LocationUtils.RequestCode: {
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            Utils.InfoToJs("onLocationPermissionsGranted", "");
                        }
                        else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            boolean noMoreDialog = false;
                            // shouldShowRequestPermissionRationale returns false after a denial
                            // when the system will no longer show the dialog, so noMoreDialog
                            // makes the script send "true".
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                noMoreDialog = true;
                            }
                            Utils.InfoToJs("onLocationPermissionsDenied", noMoreDialog ? "true" : "");
                        }
                    }
                    break;
                }
                case MindfulnessManagerWrapper.ExtraRequestCode: {
                    if (grantResults.length > 0) {
                        // For the mindfulness request only a denial is reported, with the first
                        // permission name as the value.
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            Utils.InfoToJs("onMindfulnessPermissionsDenied", permission);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
        LogUtil.e(TAG, "onRestart");
        // Returning from the stopped state marks the app as in the foreground again, before
        // onStart and onResume do the same.
        isInForeground = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // super.onResume runs first, then SDKWrapper, purchases, ads and Utils are resumed in that
        // order.
        super.onResume();
        LogUtil.e(TAG, "onResume");
        SDKWrapper.shared().onResume();
        isInForeground = true;
        PurchaseHelperWrapper.onResume(this);
        AdMediatorWrapper.onResume();
        Utils.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Here SDKWrapper is notified before the superclass, the reverse of onStop.
        SDKWrapper.shared().onStart();
        super.onStart();
        LogUtil.e(TAG, "onStart");
        isInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e(TAG, "onStop");
        SDKWrapper.shared().onStop();
        // Cleared after SDKWrapper.onStop has run.
        isInForeground = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The script only hears about focus changes once hideSplash has set afterDisplayed.
        super.onWindowFocusChanged(hasFocus);
        LogUtil.i(TAG, "onWindowFocusChanged afterDisplayed: " + afterDisplayed);
        if (!afterDisplayed) {
            return;
        }
        // 让 js 层知道原生窗口的实际焦点状态
        if (hasFocus) {
            Utils.InfoToJs("onWindowFocusChanged", "true");
        }
        else {
            Utils.InfoToJs("onWindowFocusChanged", "false");
        }
    }

    // 异步启动
    public static class AppInitService extends IntentService {

        private static final String ACTION_INIT = "initApp";

        public AppInitService() {
            super("AppInitService");
        }

        /**
         * If startService throws, the same three configurations run directly on the caller's
         * thread, so context must be an Activity for the casts to succeed.
         */
        public static void start(Context context) {
            LogUtil.d(TAG, "AppInitService start: " + Thread.currentThread().getName());
            Intent intent = new Intent(context, AppInitService.class);
            intent.setAction(ACTION_INIT);
            try {
                context.startService(intent);
            }
            catch (Exception ex) {
                LogUtil.e(TAG, "AppInitService startService err: " + ex);
                AdMediatorWrapper.configureSdk((Activity) context);
                MyRevenueCatSdk.configureSdk(context);
                myFacebookHelper = new MyFacebookHelper((Activity) context);
            }
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            LogUtil.d(TAG, "AppInitService intent: " + intent);
            if (intent != null && intent.getAction().equals(ACTION_INIT)) {
                initApp();
            }
        }

        /**
         * Uses the activity stored by onCreate; an error in one step is logged and skips the
         * remaining steps, so myFacebookHelper may stay null.
         */
        private void initApp() {
            Activity activity = Utils.appActivity;
            try {
                AdMediatorWrapper.configureSdk(activity);
                MyRevenueCatSdk.configureSdk(activity);
                myFacebookHelper = new MyFacebookHelper(activity);
            }
            catch (Exception e) {
                LogUtil.e(TAG, "init app err: " + e);
            }
        }
    }
}
