/*
 * Uses Android usage-stats data to judge whether the apps used in a recent window are acceptable,
 * allowing dialer apps, this app, system apps not matched by Utils.systemBlackList, and names in
 * the shared wList. All three handle methods follow the same recipe. They look back lastCheck ms
 * from now and keep apps whose last use falls in that window, ordered oldest first in a TreeMap.
 * On Android Q and later they also read raw events so checkIsNotification can drop apps that only
 * surfaced through notifications. handleQueryUsageStats additionally asks AppActivity.myService to
 * hide its popup window. The usage-access app op is read by checkForPermission and requested
 * through applyPermission.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.cocos.game.service.NotificationMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PhoneUsageStats {
    private static final String TAG = "PhoneUsageStats";
    /**
     * Static, so every instance shares the same allowed package names; when it is null, all three
     * handle methods return false at once.
     */
    public static List<String> wList = new ArrayList<>();

    private Context appContext;
    private int requestCode = 1000;
    /**
     * Dialer packages, read once in the constructor and fixed for this instance.
     */
    private List<String> phonePackageNames;

    public PhoneUsageStats(Context applicationContext) {
        appContext = applicationContext;
        phonePackageNames = Utils.getPackagesOfDialerApps(applicationContext);
    }

    /**
     * True only on Q or later when the package is a home app per Utils.isHome and its newest event
     * is ACTIVITY_RESUMED; the 0 that getLastEventType gives for no events never matches.
     */
    private boolean checkHomeAndRecentApp(int lastEventType, String lastPkgName) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.isHome(lastPkgName) && lastEventType == UsageEvents.Event.ACTIVITY_RESUMED;
    }

    /**
     * Decides whether pkgName's recent activity came only from notifications. This app and
     * "android" always count as notification-only, so callers skip them. Otherwise the package's
     * events are walked newest first. Example: oldest to newest [ACTIVITY_RESUMED,
     * NOTIFICATION_SEEN] gives seen, then the resume returns false. A newest event that is not a
     * notification breaks out, and the answer then comes from NotificationMonitor.
     */
    private boolean checkIsNotification(ArrayList<UsageEvents.Event> list, String pkgName, long now) {
        if (appContext.getPackageName().equals(pkgName) || "android".equals(pkgName)) {
            return true;
        }

        LogUtil.i("Focus", "list.size() " + list.size());
        ArrayList<UsageEvents.Event> pkgEventList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            UsageEvents.Event event = list.get(i);
            String packageName = event.getPackageName();
            if (packageName.equals(pkgName)) {
                pkgEventList.add(event);
            }
        }
        LogUtil.i("Focus", "pkgEventList.size() " + pkgEventList.size());

        boolean notificationSeen = false;
        // Newest first: a notification has to be the package's latest event before earlier events
        // are considered at all.
        for (int i = pkgEventList.size() - 1; i >= 0; i--) {
            LogUtil.i("Focus", "list i : " + i);
            int eventType = pkgEventList.get(i).getEventType();
            LogUtil.i("Focus", "checkIsNotification eventType:" + eventType + ", className: " + list.get(i).getClassName());
            // 10: NOTIFICATION_SEEN, 12: NOTIFICATION_INTERRUPTION
            if (eventType == 10 || eventType == 12) {
                LogUtil.i("Focus", "10 or 12 event");
                // Reaching the package's oldest event in the window on a notification event
                // settles it as notification-only without asking NotificationMonitor.
                if (i == 0)
                    return true;
                notificationSeen = true;
            } else if (!notificationSeen) {
                LogUtil.i("Focus", "other event");
                break;
            } else {
                // A resume, interaction or bucket change before a later notification means the
                // user also brought the app forward, so it is not notification-only.
                if (eventType == UsageEvents.Event.ACTIVITY_RESUMED || eventType == UsageEvents.Event.USER_INTERACTION || eventType == UsageEvents.Event.STANDBY_BUCKET_CHANGED) {
                    LogUtil.i("Focus", "fore app");
                    return false;
                }
                // 24: ACTIVITY_DESTROYED
                if (eventType == UsageEvents.Event.ACTIVITY_STOPPED || eventType == 24) {
                    // A stop or destroy before the notification counts only if every class of the
                    // package is now in a background state.
                    boolean hidePopupWindow = checkNeedHidePopupWindow(list, pkgName);
                    LogUtil.i("Focus", "back notify hide: " + hidePopupWindow);
                    if (hidePopupWindow) {
                        return true;
                    }
                } else if (eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                    LogUtil.i("Focus", "event 2 continue");
                } else {
                    LogUtil.i("Focus", "not sure");
                    break;
                }
            }
        }
        // Reached when the event walk ends without an answer, including the case where the package
        // has no events in the window.
        return NotificationMonitor.checkContainNotification(pkgName, now);

    }

    /**
     * Keeps each class's newest event type, scanning newest first so the first entry seen wins;
     * classes with a null name share the key "null". Returns true only when every class's newest
     * event is a background, notification or foreground-service type. Example: {Main:
     * ACTIVITY_STOPPED, null: NOTIFICATION_SEEN} gives hideCount 2 == size 2, so true. With no
     * events for the package the map is empty, 0 == 0, and the result is true.
     */
    private boolean checkNeedHidePopupWindow(ArrayList<UsageEvents.Event> list, String pkgName) {
        TreeMap<String, Integer> lastEventTypeMap = new TreeMap<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).getPackageName().equals(pkgName))
                continue;
            String className;
            if (list.get(i).getClassName() == null) {
                className = "null";
            } else {
                className = list.get(i).getClassName();
            }
            if (!lastEventTypeMap.containsKey(className)) {
                lastEventTypeMap.put(className, list.get(i).getEventType());
            }
        }
        LogUtil.d(TAG, "lastEventTypeMap: " + lastEventTypeMap);
        int hideCount = 0;
        for (Map.Entry<String, Integer> entry : lastEventTypeMap.entrySet()) {
            // 后台、通知及前台服务事件计入
            if (entry.getValue() == UsageEvents.Event.ACTIVITY_STOPPED
                    || entry.getValue() == 24 // ACTIVITY_DESTROYED
                    || entry.getValue() == UsageEvents.Event.ACTIVITY_PAUSED
                    || entry.getValue() == 10 // NOTIFICATION_SEEN
                    || entry.getValue() == 12 // NOTIFICATION_INTERRUPTION
                    || entry.getValue() == UsageEvents.Event.FOREGROUND_SERVICE_START
                    || entry.getValue() == UsageEvents.Event.FOREGROUND_SERVICE_STOP) {
                hideCount++;
            } else if (entry.getValue() == UsageEvents.Event.STANDBY_BUCKET_CHANGED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
                    if (usageStatsManager != null) {
                        // getAppStandbyBucket reports the standby bucket of the calling app, and a
                        // bucket other than ACTIVE adds to the count; below P a bucket change
                        // always adds to it.
                        int standbyBucket = usageStatsManager.getAppStandbyBucket();
                        LogUtil.d(TAG, "getAppStandbyBucket: " + standbyBucket);
                        if (standbyBucket != UsageStatsManager.STANDBY_BUCKET_ACTIVE) {
                            hideCount++;
                        }
                    }
                } else {
                    hideCount++;
                }
            }

        }
        return hideCount == lastEventTypeMap.size();

    }

    /**
     * Drains the iterator into a list in the order the system returns events; each event needs a
     * new Event object because getNextEvent fills the one passed in.
     */
    private ArrayList<UsageEvents.Event> getAllEvents(UsageEvents usageEvents) {
        ArrayList<UsageEvents.Event> list = new ArrayList<UsageEvents.Event>();
        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            list.add(event);
        }
        return list;
    }

    /**
     * Returns the type of pkg's newest event, or 0 when the list is empty or pkg has no events.
     */
    private int getLastEventType(ArrayList<UsageEvents.Event> list, String pkg) {
        if (list.size() == 0) return 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getPackageName().equals(pkg))
                return list.get(i).getEventType();
        }
        return 0;
    }


    /**
     * code is stored for getRequestCode, and the settings screen returns under it. Nothing opens on
     * SDK 21 or lower. Both paths cast appContext to Activity, so they only work when this was built
     * with an Activity.
     */
    public void applyPermission(int code) {
        requestCode = code;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
                intent.setData(uri);
                ((Activity) appContext).startActivityForResult(intent, code);  //获取"有权查看使用权限的应用"页面
            } catch (Exception e) {

                // Fallback launch with no package data URI, using new-task, no-history and
                // exclude-from-recents flags.
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ((Activity) appContext).startActivityForResult(intent, code);
            }

        }
    }

    public boolean checkForPermission() {
        Context context = appContext;
        // Reads the GET_USAGE_STATS app op for this app's own uid; any exception or a missing
        // AppOpsManager gives false.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            LogUtil.e(TAG, "checkForPermission appOpsManager null");
            return false;
        }
        int mode = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
            } else {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
            }

            boolean allow;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // MODE_DEFAULT means the op was not set explicitly, so on M and later the answer
                // falls back to whether the PACKAGE_USAGE_STATS permission is granted; below M
                // only MODE_ALLOWED passes.
                if (mode == AppOpsManager.MODE_DEFAULT) {
                    allow = (context.checkCallingOrSelfPermission(
                            Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
                } else {
                    allow = (mode == AppOpsManager.MODE_ALLOWED);
                }
            } else {
                allow = mode == AppOpsManager.MODE_ALLOWED;
            }

            LogUtil.e(TAG, "checkForPermission allow: " + allow + ", mode: " + mode);
            return allow;
        } catch (Exception e) {
            LogUtil.e(TAG, "checkForPermission error: " + e);
            return false;
        }
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns false at the first app in the window that is not excused; it returns true when stats
     * is null or when no app was used in the window. Excuses are checked in this order: dialer,
     * this app, notification-only (Q and later), and system app not in the black list. Anything
     * left must be in wList.
     */
    public boolean handleLoginQueryUsageStats(long lastCheck) {
        LogUtil.i("Focus", "handleQueryPopupWindowTime checkTime = " + lastCheck);
        if (wList == null) {
            LogUtil.e("Focus", "handleLoginQueryUsageStats Fail: whitePackageNames nullReference");
            return false;
        }

        long now = System.currentTimeMillis();
        // lastCheck is a window length in ms; for example 60000 inspects the last minute.
        long start = now - lastCheck;

        UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
        // Daily buckets can report apps last used before start, which is why lastTimeUsed is
        // filtered against start below.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now);
        LogUtil.d(TAG, "stats = " + stats);
        if (stats != null) {
            TreeMap<Long, UsageStats> recentUsage = new TreeMap<>();
            for (UsageStats usageStats : stats) {

                final long lastTimeUsed = usageStats.getLastTimeUsed();

                // 获取这段时间内最近使用的应用程序
                if (lastTimeUsed >= start) {
                    // Keyed by last-use time, so iteration runs oldest to newest; two apps with
                    // the same millisecond share one key and the later put wins.
                    recentUsage.put(lastTimeUsed, usageStats);
                }
            }
            LogUtil.d(TAG, "recentUsage = " + recentUsage);
            if (recentUsage.isEmpty()) {
                return true;
            }

            ArrayList<UsageEvents.Event> allUsageEvents = null;
            // Below Q this stays null, and the notification branch is skipped for every package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                allUsageEvents = getAllEvents(usageStatsManager.queryEvents(start, now));
            for (Map.Entry<Long, UsageStats> usageStatsEntry : recentUsage.entrySet()) {
                String pkgName = usageStatsEntry.getValue().getPackageName();

                LogUtil.i("Focus", "recent open pkgName: " + pkgName);
                // Dialer apps are only logged: they pass without being checked against wList.
                if (phonePackageNames.contains(pkgName)) {
                    LogUtil.i("Focus", "phonePackageNames");
                } else if (appContext.getPackageName().equals(pkgName)) {
                    continue;
                } else if (allUsageEvents != null && checkIsNotification(allUsageEvents, pkgName, now)) {
                    LogUtil.i("Focus", "isNotify");
                } else {
                    if (AppActivity.isSystemApp(pkgName)) {
                        LogUtil.i("Focus", "isSystemApp");
                        boolean inBlackList = false;
                        // Substring match: any package name containing a black-list entry counts
                        // as black-listed.
                        for (String black : Utils.systemBlackList) {
                            if (pkgName.contains(black)) {
                                LogUtil.i("Focus", "in systemBlackList");
                                inBlackList = true;
                                break;
                            }
                        }
                        // 不在黑名单的系统应用直接放行
                        if (!inBlackList) {
                            continue;
                        }
                    }
                    if (!wList.contains(pkgName)) {
                        LogUtil.i("Focus", "not whitePackageNames");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * On Q and later it judges only the most recent app that is not notification-only. It also
     * hides the service popup when that app looks backgrounded or is the home screen. Below Q it
     * checks each recent app like handleLoginQueryUsageStats, but with no notification filter.
     */
    public boolean handleQueryUsageStats(long lastCheck) {
        LogUtil.i("Focus", "handleQueryUsageStats checkTime:" + lastCheck);
        if (wList == null) {
            LogUtil.e("Focus", "handleQueryUsageStats Fail: whitePackageNames nullReference");
            return false;
        }

        long now = System.currentTimeMillis();
        long start = now - lastCheck;

        UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);

        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now);
        LogUtil.d(TAG, "stats size = " + stats.size());
        // 取得最近使用的应用
        TreeMap<Long, UsageStats> recentUsage = new TreeMap<>();
        for (UsageStats usageStats : stats) {
            final long lastTimeUsed = usageStats.getLastTimeUsed();

            // 获取这段时间内最近使用的应用程序
            if (lastTimeUsed >= start) {
                recentUsage.put(lastTimeUsed, usageStats);
            }
        }

        LogUtil.d(TAG, "recentUsage = " + recentUsage);
        if (recentUsage.isEmpty()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ArrayList<UsageEvents.Event> allUsageEvents = getAllEvents(usageStatsManager.queryEvents(start, now));
            String lastPkgName = "";
            long lastTime = 0;
            boolean lastEventHome = false;
            for (Map.Entry<Long, UsageStats> usageStatsEntry : recentUsage.entrySet()) {
                LogUtil.d(TAG, "info: " + usageStatsEntry.getValue().getPackageName());
                // Keys arrive in ascending order, so every later entry passes this test; after the
                // loop, lastPkgName is the newest app that is not notification-only.
                if (lastTime < usageStatsEntry.getValue().getLastTimeUsed()) {
                    String curPkg = usageStatsEntry.getValue().getPackageName();
                    if (!checkIsNotification(allUsageEvents, curPkg, now)) {
                        int lastEventType = getLastEventType(allUsageEvents, curPkg);
                        LogUtil.d(TAG, "lastEventType: " + lastEventType);
                        // This flag stays true once any checked home app had ACTIVITY_RESUMED as
                        // its newest event, even if a later app becomes lastPkgName.
                        if (checkHomeAndRecentApp(lastEventType, curPkg)) {
                            lastEventHome = true;
                        }
                        lastTime = usageStatsEntry.getValue().getLastTimeUsed();
                        lastPkgName = usageStatsEntry.getValue().getPackageName();

                    }
                }
            }
            LogUtil.d(TAG, "lastPkgName: " + lastPkgName);
            // Every recent app was notification-only, this app, or "android", so there is nothing
            // to judge.
            if (lastPkgName.isEmpty())
                return true;

            boolean finalHidePopupWindow = false;

            // A home app as the newest app always sets the flag; the actual hide below still needs
            // myService to exist.
            if (Utils.isHome(lastPkgName))
                finalHidePopupWindow = true;
            else {
                boolean hidePopupWindow = checkNeedHidePopupWindow(allUsageEvents, lastPkgName);

                LogUtil.i("Focus", "checkNeedHidePopupWindow hideWindow: " + hidePopupWindow + ", homeInFore: " + lastEventHome);
                if ((lastEventHome || hidePopupWindow) && AppActivity.myService != null) {
                    finalHidePopupWindow = true;
                }
            }


            // A dialer may trigger the hide but never fails the check, and when this app is newest
            // neither branch runs; both cases end in true.
            if (phonePackageNames.contains(lastPkgName)) {
                LogUtil.i("Focus", "phonePackageNames");
                if (finalHidePopupWindow && AppActivity.myService != null) {
                    LogUtil.d(TAG, "phonePackageNames hidePopupWindow");
                    AppActivity.myService.hidePopupWindow();
                }
            } else if (!appContext.getPackageName().equals(lastPkgName)) {
                LogUtil.i("Focus", "checkNeedHidePopupWindow finalHideWindow: " + finalHidePopupWindow);
                if (finalHidePopupWindow && AppActivity.myService != null) {
                    LogUtil.i("Focus", "checkNeedHidePopupWindow hidePopupWindow");
                    AppActivity.myService.hidePopupWindow();
                }
                if (AppActivity.isSystemApp(lastPkgName)) {
                    LogUtil.i("Focus", "isSystemApp");
                    boolean inBlackList = false;
                    for (String black : Utils.systemBlackList) {
                        if (lastPkgName.contains(black)) {
                            LogUtil.i("Focus", "in systemBlackList");
                            inBlackList = true;
                            break;
                        }
                    }
                    // 不在黑名单的系统应用直接放行
                    if (!inBlackList) {
                        // A system app outside the black list passes even if the popup was just
                        // hidden.
                        return true;
                    }
                }
                if (!wList.contains(lastPkgName)) {
                    LogUtil.i("Focus", "not whitePackageNames");
                    // For an app outside wList the result follows the hide decision. Example: an
                    // unlisted app whose newest class event is ACTIVITY_RESUMED gives hide false,
                    // so false; if that app is now stopped, the result is true.
                    return finalHidePopupWindow;
                } else {
                    LogUtil.i("Focus", "in whitePackageNames");
                    return true;
                }
            }

        } else {
            for (Map.Entry<Long, UsageStats> usageStatsEntry : recentUsage.entrySet()) {
                String pkgName = usageStatsEntry.getValue().getPackageName();

                LogUtil.i("Focus", "recent open package name:" + pkgName);
                if (phonePackageNames.contains(pkgName)) {
                    LogUtil.i("Focus", "phonePackageNames");
                } else if (appContext.getPackageName().equals(pkgName)) {
                    continue;
                } else {
                    if (AppActivity.isSystemApp(pkgName)) {
                        LogUtil.i("Focus", "isSystemApp");
                        boolean inBlackList = false;
                        for (String black : Utils.systemBlackList) {
                            if (pkgName.contains(black)) {
                                LogUtil.i("Focus", "in systemBlackList");
                                inBlackList = true;
                                break;
                            }
                        }
                        // 不在黑名单的系统应用直接放行
                        if (!inBlackList) {
                            continue;
                        }
                    }
                    if (!wList.contains(pkgName)) {
                        LogUtil.i("Focus", "not whitePackageNames");
                        return false;
                    } else {
                        LogUtil.i("Focus", "in whitePackageNames");
                    }
                }
            }
        }

        return true;
    }

    /**
     * Opposite sense to the other two methods: true as soon as any recent app, checked oldest
     * first, is in wList, skipping notification-only apps on Q and later. An empty window or null
     * stats gives false.
     */
    public boolean handleQueryUseWhiteList(long lastCheck) {
        LogUtil.i("Focus", "handleQueryUseWhiteList checkTime = " + lastCheck);
        if (wList == null) {
            LogUtil.e("Focus", "applyQueryUsageStats Fail: whitePackageNames nullReference");
            return false;
        }
        long now = System.currentTimeMillis();
        long start = now - lastCheck;

        UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now);
        LogUtil.d(TAG, "stats = " + stats);
        if (stats != null) {
            TreeMap<Long, UsageStats> recentUsage = new TreeMap<>();
            for (UsageStats usageStats : stats) {

                final long lastTimeUsed = usageStats.getLastTimeUsed();

                // 获取这段时间内最近使用的应用程序
                if (lastTimeUsed >= start) {
                    recentUsage.put(lastTimeUsed, usageStats);
                }
            }
            LogUtil.d(TAG, "recentUsage = " + recentUsage);

            if (recentUsage.isEmpty()) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ArrayList<UsageEvents.Event> list = getAllEvents(usageStatsManager.queryEvents(start, now));
                for (Map.Entry<Long, UsageStats> usageStatsEntry : recentUsage.entrySet()) {
                    String pkgName = usageStatsEntry.getValue().getPackageName();
                    LogUtil.i("Focus", "recent open package name:" + pkgName);
                    if (!checkIsNotification(list, pkgName, now)) {
                        if (wList.contains(pkgName)) {
                            LogUtil.i("Focus", "in whitePackageNames");
                            return true;
                        }
                    }
                }
            } else {
                for (Map.Entry<Long, UsageStats> usageStatsEntry : recentUsage.entrySet()) {
                    String pkgName = usageStatsEntry.getValue().getPackageName();
                    LogUtil.i("Focus", "recent open package name:" + pkgName);
                    if (wList.contains(pkgName)) {
                        LogUtil.i("Focus", "in whitePackageNames");
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }
}
