package com.cocos.game.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cocos.game.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Records when each other package last posted a notification, so that an app seen in the usage
 * stats only because of its notification is not taken for leaving the focus session.
 */
public class NotificationMonitor extends NotificationListenerService {
    private static final String TAG = "NotificationMonitor";
    /**
     * How long before now a posted notification still explains a package's usage event.
     */
    public static final long NOTIFICATION_WINDOW_MS = 10 * 1000;
    private static final ConcurrentHashMap<String, Long> lastPostTimes = new ConcurrentHashMap<>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogUtil.d(TAG, "onNotificationPosted: " + sbn.getPackageName());
        lastPostTimes.put(sbn.getPackageName(), System.currentTimeMillis());
    }

    public static boolean checkContainNotification(String packageName, long now) {
        Long postTime = lastPostTimes.get(packageName);
        return postTime != null && postTime <= now && now - postTime <= NOTIFICATION_WINDOW_MS;
    }
}
