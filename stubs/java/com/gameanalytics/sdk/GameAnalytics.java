// Stand-in for the GameAnalytics SDK: nothing is sent; once initialised, design events are kept in events
// ("id" or "id {fields}") and logged when info logging is on; before initialise they are dropped with a warning.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static boolean infoLog;
    private static boolean autoDetectAppVersion;
    private static volatile String gameKey;

    public static void setEnabledInfoLog(boolean flag) {
        infoLog = flag;
    }

    public static void configureAutoDetectAppVersion(boolean flag) {
        autoDetectAppVersion = flag;
    }

    /**
     * The secretKey is ignored, and the key is stored without any check. The GameAnalytics SDK
     * validates both keys and sends events to its servers.
     */
    public static void initialize(Activity activity, String key, String secretKey) {
        String build = null;
        if (autoDetectAppVersion) {
            try {
                build = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            }
            catch (Exception e) {
                Log.w(TAG, "app version not detected: " + e);
            }
        }
        gameKey = key;
        info("initialized, game key " + key + (build == null ? "" : ", build " + build));
    }

    public static void addDesignEvent(String eventId) {
        addDesignEvent(eventId, null);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> fields) {
        if (gameKey == null) {
            Log.w(TAG, "design event " + eventId + " dropped: not initialized");
            return;
        }
        String event = fields == null || fields.isEmpty() ? eventId : eventId + " " + fields;
        events.add(event);
        info("design event " + event);
    }

    private static void info(String msg) {
        if (infoLog) {
            Log.i(TAG, msg);
        }
    }
}
