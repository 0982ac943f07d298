/*
 * Static helpers shared by the activity and the services, built around one Activity reference,
 * appActivity. The shared preferences, the home-app lookup, the overlay permission check and the
 * battery settings screen all go through it, so it must be set before any of them run. Logging
 * switches to appending to a local file whenever logFilePath names an existing file. The popup
 * fields hold the focus overlay's texts and timing, which checkPopupWindowAlarmSuccess judges
 * against NotificationUtil's return limit.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.cocos.game.service.notification.NotificationUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {
    private static final String TAG = "Utils";
    private static final String PREFS_NAME = "Utils";

    /**
     * Null until assigned; getUtilSharedPreferences, applyBatteryOptimizeSetting, isHome and
     * checkPopupWindowPermission dereference it, while getUUID and getPackagesOfDialerApps use the
     * Context they are given.
     */
    public static Activity appActivity;
    public static String logFilePath;

    // Name parts of system apps that still count as leaving the focus session.
    public static String[] systemBlackList = { "video", "music", "game", "gallery", "youtube" };

    // When the popup overlay was shown, 0 when none is up.
    public static long popupWindowTime = 0;
    /**
     * Once true, checkPopupWindowAlarmSuccess reports failure whatever the elapsed time.
     */
    public static boolean popupWindowAlreadyFail = false;
    public static String popupWindowBtnDesc = "Back";
    public static String popupWindowDesc = "Come back within 20 seconds to keep focusing";
    public static String popupWindowSuccessWord = "Well done";
    public static String popupWindowFailWord = "Focus failed";

    public static void InfoToJs(String method, String value) {
        AppActivity.InfoToJs(method, value);
    }

    // Log lines go to the local log file instead of logcat while that file exists.
    public static boolean checkNeedOtherLogMethod() {
        return logFilePath != null && new File(logFilePath).exists();
    }

    public static void saveStrToLocalLog(String str) {
        // Append mode, so each call adds to the end and writes no newline of its own. Open or
        // write errors are logged and the string is dropped.
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            writer.write(str);
        }
        catch (Exception e) {
            android.util.Log.e(TAG, "saveStrToLocalLog err: " + e);
        }
    }

    public static SharedPreferences getUtilSharedPreferences() {
        return appActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getUUID(Context context) {
        // Same preferences file as getUtilSharedPreferences, read through the given context, so
        // this works before appActivity is set.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "");
        // Only the first call generates an id. apply() writes asynchronously, but the new value is
        // returned at once and later calls read it back.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static boolean checkStrIsAllZero(String str) {
        // The whole string must be zeros: "0000" gives true, "0010" false.
        return str.matches("0+");
    }

    public static void applyBatteryOptimizeSetting() {
        try {
            appActivity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        catch (Exception e) {
            LogUtil.e(TAG, "applyBatteryOptimizeSetting err: " + e);
        }
    }

    public static void saveOnDestroyLocal(String time) {
        getUtilSharedPreferences().edit().putString("onDestroyTime", time).apply();
    }

    public static List<String> getPackagesOfDialerApps(Context context) {
        List<String> packageNames = new ArrayList<>();
        // Flags 0 returns every activity that resolves ACTION_DIAL, so a package with several such
        // activities is listed more than once.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0)) {
            packageNames.add(info.activityInfo.packageName);
        }
        return packageNames;
    }

    public static boolean isHome(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Matches any installed launcher, not only the default one.
        for (ResolveInfo info : appActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // As NotificationUtil.checkHeadsUpAlarmSuccess, for the popup.
    public static boolean checkPopupWindowAlarmSuccess() {
        if (popupWindowAlreadyFail) {
            return false;
        }
        if (popupWindowTime == 0) {
            return true;
        }
        // Whole seconds, truncated: a popup shown 20,900 ms ago counts as 20 s and passes a limit
        // of 20, while 21,000 ms fails it.
        return (System.currentTimeMillis() - popupWindowTime) / 1000 <= NotificationUtil.HeadsUpReturnLimitSeconds;
    }

    public static boolean checkPopupWindowPermission() {
        return Settings.canDrawOverlays(appActivity);
    }

    public static String getMobileType() {
        return Build.MANUFACTURER;
    }

    public static void onResume() {
    }

    public static void onDestroy() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
