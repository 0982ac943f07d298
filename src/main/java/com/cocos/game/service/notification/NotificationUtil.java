/*
 * Builds, schedules and cancels the app's system notifications, each keyed by an integer type that
 * is also its notification id, PendingIntent request code and alarm code. initNotify posts an
 * object at once, notifyByAlarm hands serialized copies to AlarmTimerUtil for later, and
 * notifyByAlarmByReceiver posts one the alarm delivers; the first two record it in the static
 * notifyObjectMap and store the map's largest type in SharedPreferences, which clearAllNotifyMsg
 * reads to cancel alarms. notifyMsg routes by id: 2 and 8 take a countdown path with cached
 * builders, 4, 15 and 16 also play a sound or vibrate through one shared MediaPlayer, and a listed
 * set of other ids gets a plain notification. A separate heads-up path posts type 110 from
 * headsUpNotifyObject and times it with headsUpNotifyTime.
 */
package com.cocos.game.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.AppActivity;
import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.shikudo.focus.google.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    /**
     * Runtime permission name, checked and requested only on API 33 and above.
     */
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Remind types read by handleSuccessNotifyEffect; None has no case there, so it plays and
     * vibrates nothing.
     */
    public static final int RemindType_None = 1;
    public static final int RemindType_Ringtone = 2;
    public static final int RemindType_Vibrate = 3;
    public static final int RemindType_RAndV = 4;
    /**
     * One player shared by playSound and playAlarmSound; each creates it only when null, and
     * stopMediaPlayer or a completion listener releases it and sets it back to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Holds the remind type copied from the last success object (4, 15 or 16) that had no
     * alarmBgm.
     */
    public static int remindType=RemindType_None;
    /**
     * Thread and handler are created together by init and stay null until then.
     */
    public static HandlerThread notifyThread = null;
    public static Handler notifyHandler = null;

    /**
     * Set by getCompatNotificationBuilder and reused for the countdown's updates on API 23 to 25, until
     * initNotify takes a new object.
     */
    private  static  NotificationCompat.Builder builderCache = null;

    /**
     * Set by getNotificationBuilder and reused for countdown updates on API 26 and above and below
     * 23, until initNotify clears it.
     */
    private  static Notification.Builder notificationBuilderCache = null;

    /**
     * Maps type to its latest object; stays null until initNotify or notifyByAlarm first runs, and
     * updateNotification reads it without a null check inside its try.
     */
    public static Map<Integer, NotifyObject> notifyObjectMap = null;



    /**
     * Filled by initHeadsUpNotifyParams; notifyHeadsUpUseOtherApp posts it only when its type
     * equals TRAINING_HEADSUP_TIPS_ID.
     */
    public static NotifyObject headsUpNotifyObject;
    /**
     * Milliseconds when a heads-up was last triggered, or 0 when none is pending; a nonzero value
     * also blocks a second heads-up until it is reset.
     */
    public static long headsUpNotifyTime;
    public static final int HeadsUpReturnLimitSeconds = 20;
    /**
     * Also the notification id that notifyHeadsUpUseOtherApp posts and cancelHeadsUpUseOtherApp
     * clears.
     */
    public static int TRAINING_HEADSUP_TIPS_ID = 110; // 抬头通知id
    public static void init(){

        // A second call does nothing while the thread exists, so repeated calls keep one thread
        // and one handler.
        if(notifyThread == null){
            notifyThread = new HandlerThread("NotifyThread");
            notifyThread.start();
            notifyHandler = new Handler(notifyThread.getLooper());
        }
    }

    public static boolean checkAndroid13NotificationAuth() {
        // Below API 33 posting needs no runtime grant, so the check passes without asking the
        // system.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){ //Android 13 以下跳过检查
            return true;
        }
        // Any state other than DENIED counts as granted.
        return ContextCompat.checkSelfPermission(Utils.appActivity, POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Consumes the pending heads-up time: with the heads-up triggered 15 s ago the result is true,
     * with 25 s ago false, and either way the time is reset, so the next call returns true until
     * another heads-up starts.
     */
    public static boolean checkHeadsUpAlarmSuccess() {
        if(headsUpNotifyTime == 0) {
            return true;
        }
        // Integer division drops the fraction, so 20.9 s becomes 20 and still passes the 20-second
        // limit.
        long t = (System.currentTimeMillis() - NotificationUtil.headsUpNotifyTime) / 1000;
        boolean result = t <= HeadsUpReturnLimitSeconds;
        LogUtil.d("NotificationUtil", "checkHeadsUpAlarmSuccess result = " + result);
        NotificationUtil.headsUpNotifyTime = 0;
        return result;

    }
    public static void requestNotificationPermission() {
        // Below API 33 nothing is requested, because the permission is granted at install there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(Utils.appActivity, POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                LogUtil.d("NotificationUtil", "requestNotificationPermission no auth, request");
                // Both branches ask for the same permission with request code 101; the system
                // delivers the answer to the activity's onRequestPermissionsResult under that
                // code.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Utils.appActivity, POST_NOTIFICATIONS)) {
                    LogUtil.d("NotificationUtil", "requestNotificationPermission no auth, not shouldShowRequestPermissionRationale");
                    // The activity's own requestPermissions can be called directly because this
                    // branch already requires API 33.
                    Utils.appActivity.requestPermissions(new String[]{POST_NOTIFICATIONS}, 101);
                } else {
                    LogUtil.d("NotificationUtil", "requestNotificationPermission no auth, shouldShowRequestPermissionRationale");
                    ActivityCompat.requestPermissions(Utils.appActivity, new String[]{POST_NOTIFICATIONS}, 101);
                }
            } else {
                LogUtil.d("NotificationUtil", "requestNotificationPermission have auth");
            }
        }
    }

    /**
     * 使用其他应用时弹出抬头通知
     */
    public static void notifyHeadsUpUseOtherApp(){
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Channels and the heads-up path are used only from API 29 on; older devices get nothing
        // here.
        if(sdk >= Build.VERSION_CODES.Q){
            // A pending time means a heads-up was already triggered and not yet consumed by
            // checkHeadsUpAlarmSuccess, so repeated calls post nothing.
            if(headsUpNotifyTime != 0) {
                return;
            }
            // The time is stored before the object check, so even when no type-110 object is
            // ready, later checks measure from this moment.
            headsUpNotifyTime = System.currentTimeMillis();
            LogUtil.d(TAG, "headsUpNotifyTime = " + headsUpNotifyTime);

            if(headsUpNotifyObject == null || headsUpNotifyObject.type != TRAINING_HEADSUP_TIPS_ID){
                return;
            }
            Context context = Utils.appActivity;
            // 点击通知跳转

            Intent intent = new Intent(context, headsUpNotifyObject.activityClass);
            String param = headsUpNotifyObject.param;
            if (param != null && param.trim().length() > 0) {
                intent.putExtra("param", headsUpNotifyObject.param);
            }
            PendingIntent pi;
            if(sdk >= Build.VERSION_CODES.S){
                // The request code is the type, giving one PendingIntent per type;
                // FLAG_UPDATE_CURRENT replaces the "param" extra of an existing one, and API 31
                // and above require a mutability flag.
                pi = PendingIntent.getActivity(context, headsUpNotifyObject.type, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else{
                pi = PendingIntent.getActivity(context, headsUpNotifyObject.type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // This id has no "0" after the underscore, so it is a different channel from the
            // "my_channel_0110" that updateFocusPopupChannelInfo creates for the same type.
            String channelID = "my_channel_" + headsUpNotifyObject.type;
            NotificationChannel channel;
            Notification.Builder builder = new Notification.Builder(context, channelID);
            // High importance lets the system show the notification as a heads-up banner with
            // sound.
            channel = new NotificationChannel(channelID, headsUpNotifyObject.channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            try {
                // 设置振动模式

                long[] pattern = {1000, 1000, 2000, 50};
                channel.setVibrationPattern(pattern);
                // 设置铃声
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                channel.setSound(ringtoneUri, audioAttributes);

                // Creating a channel whose id already exists only updates its name and
                // description, so sound, vibration and importance stay as first created.
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                LogUtil.e(TAG, "notifyHeadsUpUseOtherApp error: " + e);
                // On failure nothing is posted, but headsUpNotifyTime stays set, so further calls
                // return early until it is reset.
                return;
            }
            // Ongoing and not auto-cancelled, so it stays shown until cancelHeadsUpUseOtherApp
            // clears id 110.
            builder
                    .setAutoCancel(false)
                    .setContentIntent(pi)
                    .setContentTitle(headsUpNotifyObject.title)
                    .setContentText(headsUpNotifyObject.content)
                    .setOngoing(true)
                    .setSmallIcon(getSafeNotifyIcon(context))
                    .setWhen(System.currentTimeMillis());
            String subText = headsUpNotifyObject.subText;
            if (subText != null && subText.trim().length() > 0) {
                builder.setSubText(headsUpNotifyObject.subText);
            }
            Notification notification = builder.build();
            LogUtil.d(TAG, "notifyMsg notification = " + notification);
            if (notification != null) {
                notificationManager.notify(headsUpNotifyObject.type, notification);
            }

        }
    }

    /**
     * Removes the type-110 notification and consumes the pending time, which leaves
     * headsUpNotifyTime at 0 whatever the check returns.
     */
    public static void cancelHeadsUpUseOtherApp(){
        //清除提示
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.Q){
            clearNotifyMsgById(TRAINING_HEADSUP_TIPS_ID);
            if(checkHeadsUpAlarmSuccess()){
                headsUpNotifyTime = 0;
            }
        }
    }

    /**
     * 推送睡前通知
     * @param contentDesc
     * @param delayInSeconds
     */
    public static void pushSleepNotification(String title, String subTile, String contentDesc, int type, int delayInSeconds, String channelName, String alarmBgm, boolean offNotify) {
        long currentTimeMillis = System.currentTimeMillis();
        // The product is computed in int before widening: 600 s gives 600000 ms, while delays
        // above 2147483 s wrap around.
        long delay = delayInSeconds * 1000;
        long firstTime = currentTimeMillis + delay;
        Date dateSchedule = new Date(firstTime);

        NotifyObject obj = new NotifyObject();

        obj.type = type;
        obj.title = title;

        obj.subText = subTile;

        obj.content = contentDesc;
        obj.firstTime = firstTime;
        obj.activityClass = AppActivity.class;
        obj.param = "";
        obj.icon = R.drawable.c;
        obj.alarmBgm = alarmBgm;
        obj.channelName = channelName;
        obj.offNotify = offNotify;

        LogUtil.d(TAG, "pushSleepNotification contentDesc = " + contentDesc);
        // Schedules rather than posts: with an empty times list, firstTime becomes the single
        // alarm time.
        NotificationUtil.notifyByAlarm(Utils.appActivity, obj);
    }

    public static void initNotify(Context context, NotifyObject obj) {
        // The map is created on first use, so initNotify, notifyByAlarm and the clear methods
        // share one map.
        if (null == NotificationUtil.notifyObjectMap) {
            notifyObjectMap = new HashMap<>();
        }
        //是否已占用alert
        if (NotificationUtil.notifyObjectMap.containsKey(obj.type)) {
            NotificationUtil.notifyObjectMap.remove(obj.type);
        }
        NotificationUtil.notifyObjectMap.put(obj.type, obj);
        // alertId mirrors the type, so the notification id, request code and map key all match.
        obj.alertId = obj.type;
        // A new object gets new countdown builders, with its own title, subtext and channel.
        builderCache = null;
        notificationBuilderCache = null;
        NotificationManager notificationManager = (NotificationManager) Utils.appActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The post time is always the current time, so notifyMsg's non-positive-time check never
        // stops this path.
        NotificationUtil.notifyMsg(context, obj, obj.alertId, System.currentTimeMillis(), notificationManager);
        SharedPreferences config = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        // Stores the largest type in the map, which is also its largest alarm code.
        // clearAllNotifyMsg cancels every code up to it.
        editor.putInt("KEY_MAX_ALARM_ID", Collections.max(notifyObjectMap.keySet()));
        editor.apply();

    }

    /**
     * Posts an object delivered by the alarm without touching the map or the stored largest type. A null
     * context or object is ignored.
     */
    public static void notifyByAlarmByReceiver(Context context, NotifyObject obj) {
        // Posts through notifyMsg with the alertId that was set before the object was serialized
        // for the alarm.
        if (context == null || obj == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtil.notifyMsg(context, obj, obj.alertId, System.currentTimeMillis(), notificationManager);
    }

    /**
     * Records the object like initNotify but posts nothing now; it only sets alarms whose extras
     * carry the object.
     */
    public static void notifyByAlarm(Context context, NotifyObject obj) {
        if (null == NotificationUtil.notifyObjectMap) {
            notifyObjectMap = new HashMap<>();
        }
        //是否已占用alert
        if (NotificationUtil.notifyObjectMap.containsKey(obj.type)) {
            NotificationUtil.notifyObjectMap.remove(obj.type);
        }
        NotificationUtil.notifyObjectMap.put(obj.type, obj);

        obj.alertId = obj.type;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Non-positive times are skipped; when times is empty and firstTime is not positive, no
        // alarm is set, yet the map and stored largest type are still updated.
        if (obj.times.size() <= 0) {
            if (obj.firstTime > 0) {
                NotificationUtil.setAlertTimerNotify(obj, obj.firstTime, obj.alertId, context);
            }

        } else {
            // Every alarm for one object uses the type as its code, so each shares the code that
            // clearNotifyMsgAndAlarmById cancels.
            for (long t : obj.times) {
                if (t > 0) {
                    NotificationUtil.setAlertTimerNotify(obj, t, obj.alertId, context);
                }
            }
        }
        SharedPreferences config = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        // Example: with types 2 and 16 in the map this stores 16, so clearAllNotifyMsg later
        // cancels codes 1 to 16.
        editor.putInt("KEY_MAX_ALARM_ID", Collections.max(notifyObjectMap.keySet()));
        editor.apply();

    }



    /**
     * Only stores the heads-up object; nothing is scheduled or posted here, and firstTime is not
     * read by notifyHeadsUpUseOtherApp.
     */
    public static void initHeadsUpNotifyParams(String title, String subTile, String contentDesc, int type, int delayInSeconds, String channelName) {
        long currentTimeMillis = System.currentTimeMillis();
        // Same int multiplication as in pushSleepNotification, wrapping for delays above 2147483
        // s.
        long delay = delayInSeconds * 1000;
        long firstTime = currentTimeMillis + delay;


        NotifyObject obj = new NotifyObject();
        obj.type = type;
        obj.title = title;
        obj.subText = subTile;
        obj.content = contentDesc;
        obj.firstTime = firstTime;
        obj.activityClass = AppActivity.class;
        obj.param = "";

        obj.channelName = channelName;
        NotificationUtil.headsUpNotifyObject = obj;
        LogUtil.d(TAG, "initHeadsUpNotifyParams obj = " + NotificationUtil.headsUpNotifyObject);
    }

    /**
     * 取消所有通知
     * @param context
     */
    public static void clearAllNotifyMsg(Context context) {
        // Steps run in order inside one try, so an exception in an early step, such as the service
        // stop, skips cancelling alarms and stopping the sound.
        try {
            if (AppActivity.myService != null) {
                AppActivity.myService.stopForeService();
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels everything this app has posted, including the ongoing countdown and heads-up
            // notifications.
            manager.cancelAll();
            if (null != notifyObjectMap) {
                notifyObjectMap.clear();
            }
            // 取消所有定时提醒
            SharedPreferences config = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
            // With no stored value the default 0 keeps the loop below from running.
            int maxAlertId = config.getInt("KEY_MAX_ALARM_ID", 0);
            // Cancels request codes 1 through the largest stored type. A stored 16 cancels codes 1
            // to 16, so every type's alarm goes.
            for (int i = 1; i <= maxAlertId; i++) {
                AlarmTimerUtil.cancelAlarmTimer(context, "TIMER_ACTION", i);
            }
            stopMediaPlayer();
            // Removing the key makes the next clear start from 0 until another schedule or post
            // stores a new largest type.
            config.edit().remove("KEY_MAX_ALARM_ID").apply();
        }catch (Exception e) {
            LogUtil.e(TAG, "取消通知失败", e);
        }
    }


    /**
     * Mutates the stored object's content and reposts it; for types 2 and 8 this reaches the
     * countdown path and reuses the cached builder.
     */
    public static void updateNotification(int type, String content) {
        try {

            NotificationManager notificationManager = (NotificationManager) Utils.appActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            // A null map or an unknown type throws inside the try, which logs it and posts
            // nothing.
            NotifyObject notifyObject = notifyObjectMap.get(type);
            notifyObject.content = content;
            NotificationUtil.notifyMsg(Utils.appActivity, notifyObject,
                    notifyObject.alertId, System.currentTimeMillis(), notificationManager);

        } catch (Exception e) {
            LogUtil.e(TAG, "updateNotification失败" + e);
        }
    }

    public static void clearNotifyMsgById(int alertId) {
        try {
            LogUtil.d(TAG, "clearNotifyMsgById alertId = " + alertId);
            // Types 2 and 8 are tied to the foreground service, and 4, 15 and 16 to the shared
            // player; every other id only cancels its notification.
            switch (alertId) {
                case 2:
                case 8:
                    if (AppActivity.myService != null) {
                        AppActivity.myService.stopForeService();
                    }
                    break;

                case 4:
                case 15:
                case 16:
                    stopMediaPlayer();
                    break;
            }
            // 取消相应的通知
            NotificationManager manager = (NotificationManager) Utils.appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the shown notification and map entry are removed; any alarm for this id stays
            // scheduled, unlike in clearNotifyMsgAndAlarmById.
            manager.cancel(alertId);
            if (null != notifyObjectMap) {
                notifyObjectMap.remove(alertId);
            }
        }catch (Exception e) {
            LogUtil.e(TAG, "取消单个通知失败" + e);
        }
    }

    /**
     * Same steps as clearNotifyMsgById, then cancels the alarm whose request code equals the id.
     */
    public static void clearNotifyMsgAndAlarmById(int alertId) {
        try {
            LogUtil.d(TAG, "clearNotifyMsgAndAlarmById alertId = " + alertId);
            switch (alertId) {
                case 2:
                case 8:
                    if (AppActivity.myService != null) {
                        AppActivity.myService.stopForeService();
                    }
                    break;

                case 4:
                case 15:
                case 16:
                    stopMediaPlayer();
                    break;
            }
            // 取消相应的通知
            NotificationManager manager = (NotificationManager) Utils.appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(alertId);
            if (null != notifyObjectMap) {
                notifyObjectMap.remove(alertId);
            }

            // The action string and code must match those used in setAlertTimerNotify, which
            // passes the type as code.
            AlarmTimerUtil.cancelAlarmTimer(Utils.appActivity, "TIMER_ACTION", alertId);
        }catch (Exception e) {
            LogUtil.e(TAG, "取消单个通知和alarm失败" + e);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void enableNotification(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", context.getApplicationInfo().uid);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }

    public static void updateAllChannelInfo(String channelNames, String typesStr) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            return;
        }
        Context context = Utils.appActivity;
        if (context == null) {
            Log.e(TAG, "updateAllChannelInfo context null");
            return;
        }
        // Names and types are paired by index: "Focus;Done" with "2;4" updates "my_channel_02" to
        // "Focus" and "my_channel_04" to "Done".
        String[] channelNameArr = channelNames.split(";");
        String[] typeArr = typesStr.split(";");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop runs over the names, so extra types are ignored and a missing type throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        for (int i = 0, length = channelNameArr.length; i < length; i++) {
            updateChannelInfo(channelNameArr[i], typeArr[i], notificationManager);
        }
    }
    /**
     * Ids built here are "my_channel_0" plus the type; notifyMsg appends the remind type for 4, 15
     * and 16, so type 4 with remind type 2 posts on "my_channel_042" rather than "my_channel_04".
     */
    private static void updateChannelInfo(String channelName, String typeStr, NotificationManager notificationManager) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            return;
        }
        switch (typeStr) {
            case "2":
            case "8":
                updateStartFocusChannelInfo(channelName, typeStr, notificationManager);
                break;
            case "15":
            case "16":
            case "4":
                updateSuccessFocusChannelInfo(channelName, typeStr, notificationManager);
                break;
            case "110":
                updateFocusPopupChannelInfo(channelName, typeStr, notificationManager);
                break;
            default:
                updateNoticeChannelInfo(channelName, typeStr, notificationManager);
        }
    }

    /**
     * Low importance matches the countdown channel that getNotificationBuilder creates for the
     * same id.
     */
    private static void updateStartFocusChannelInfo(String channelName, String typeStr, NotificationManager notificationManager) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            return;
        }
        String channelID = "my_channel_0" + typeStr;
        NotificationChannel channel;
        channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
        try {
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateStartFocusChannelInfo error: " + e);
        }
    }

    /**
     * Default importance and green light match the success channel settings in notifyMsg.
     */
    private static void updateSuccessFocusChannelInfo(String channelName, String typeStr, NotificationManager notificationManager) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            return;
        }
        String channelID = "my_channel_0" + typeStr;
        NotificationChannel channel;
        channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        try {
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateSuccessFocusChannelInfo error: " + e);
        }
    }

    /**
     * Same settings as the heads-up channel in notifyHeadsUpUseOtherApp, under a "my_channel_0"
     * id.
     */
    private static void updateFocusPopupChannelInfo(String channelName, String typeStr,  NotificationManager notificationManager) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            return;
        }
        String channelID = "my_channel_0" + typeStr;
        NotificationChannel channel;
        channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        // 设置闪光颜色

        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        try {
            // 设置振动模式
            long[] pattern = {1000, 1000, 2000, 50};
            channel.setVibrationPattern(pattern);
            // 设置铃声
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            channel.setSound(ringtoneUri, audioAttributes);

            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateFocusPopupChannelInfo error: " + e);
        }
    }
    /**
     * Matches the plain channel that notifyMsg creates for the listed ids.
     */
    private static void updateNoticeChannelInfo(String channelName, String typeStr, NotificationManager notificationManager) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.O) {
            return;
        }
        String channelID = "my_channel_0" + typeStr;
        NotificationChannel channel;
        channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        // 设置指示灯颜色
        channel.setLightColor(Color.GREEN);
        channel.enableVibration(true);
        try {
            // 设置振动模式
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            channel.setVibrationPattern(pattern);
            // 设置提示音
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            channel.setSound(ringtoneUri, audioAttributes);

            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateNoticeChannelInfo error: " + e);
        }
    }

    private static void notifyCountDownMsg(Context ctx, NotifyObject obj, int alertId, NotificationManager notificationManager, PendingIntent pi) {
        Notification notification = null;
        Boolean offNotify = obj.offNotify;
        // A muted object returns before any builder is made, so the caches stay untouched.
        if (offNotify != null && offNotify) {
            return;
        }
        int sdk = android.os.Build.VERSION.SDK_INT;
        // API 23 to 25 use the compat builder; API 26 and above and older versions share
        // getNotificationBuilder, which picks its own constructor by level.
        if (sdk >= Build.VERSION_CODES.O) {
            // Both cached builders are reused until initNotify takes a new object, so the
            // countdown's updates change only the content text.
            Notification.Builder builder = getNotificationBuilder(ctx, obj, alertId,
                    notificationManager, pi);
            builder
                    .setContentText(obj.content);
            notification = builder.build();
        } else if (sdk >= Build.VERSION_CODES.M) {
            NotificationCompat.Builder builder = getCompatNotificationBuilder(ctx, obj, alertId,
                    notificationManager, pi);
            builder
                    .setContentText(obj.content);
            notification = builder.build();
        } else {
            Notification.Builder builder = getNotificationBuilder(ctx, obj, alertId,
                    notificationManager, pi);
            builder
                    .setContentText(obj.content);
            notification = builder.build();
        }

        LogUtil.d(TAG, "notifyMsg notification = " + notification);
        if (notification != null) {
            // Posting again under the same id replaces the shown countdown instead of adding
            // another.
            notificationManager.notify(alertId, notification);
        }
    }

    /**
     * 按通知类型发送通知
     * @param ctx
     * @param obj
     * @param nid
     * @param postTimeMillis
     * @param notificationManager
     */
    private static void notifyMsg(Context ctx, NotifyObject obj, int nid, long postTimeMillis, NotificationManager notificationManager) {
        // Routes one object by id: 2 and 8 go to notifyCountDownMsg, others get a channel and
        // builder chosen by API level.
        LogUtil.d(TAG, "notifyMsg = " + obj);
        if (ctx == null || obj == null) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Every shown caller passes the current time, so this return only guards other inputs.
        if (postTimeMillis <= 0) {
            return;
        }
        Intent intent = new Intent(ctx, obj.activityClass);
        String param = obj.param;
        if (param != null && param.trim().length() > 0) {
            intent.putExtra("param", obj.param);
        }

        String contentDesc = obj.content;
        int sdk = android.os.Build.VERSION.SDK_INT;
        PendingIntent pi;
        if (sdk >= Build.VERSION_CODES.S) {
            // The request code is the id, so one PendingIntent exists per id and its extras are
            // updated on each post.
            pi = PendingIntent.getActivity(ctx, nid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getActivity(ctx, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The countdown path is taken before any channel is created, so its channel comes from
        // getNotificationBuilder.
        if (nid == 2 || nid == 8) { // 倒计时通知单独处理
            notifyCountDownMsg(ctx, obj, nid, notificationManager, pi);
            return;
        }
        Notification notification = null;
        if (sdk >= Build.VERSION_CODES.O) {
            LogUtil.d(TAG, "notifyMsg nid = " + nid);
            String channelID;
            switch (nid) {
                case 4: // 成功
                case 15: // 成功
                case 16: // 成功
                {
                    // Each remind type gets its own channel: type 4 with remind type 3 uses
                    // "my_channel_043".
                    channelID = "my_channel_0" + nid + obj.remindType;
                    Notification.Builder builder = new Notification.Builder(ctx, channelID);
                    NotificationChannel channel = new NotificationChannel(channelID, obj.channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    // The sound or vibration starts before the mute check below, so an object with
                    // offNotify set still plays or vibrates but posts nothing.
                    if (obj.alarmBgm != null) {
                        playAlarmSound(obj.alarmBgm);
                    } else {
                        LogUtil.d(TAG, "notifyMsg obj.remindType = " + obj.remindType);
                        remindType = obj.remindType;
                        handleSuccessNotifyEffect(remindType);
                    }

                    try {
                        notificationManager.createNotificationChannel(channel);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "notifyMsg 4 error: " + e);
                        // On failure the notification stays null and nothing is posted, though the
                        // sound already started.
                        break;
                    }

                    builder.setAutoCancel(true)
                            .setContentIntent(pi)
                            .setContentTitle(obj.title)
                            .setContentText(obj.content)
                            .setOngoing(false)
                            .setSmallIcon(getSafeNotifyIcon(ctx))
                            .setWhen(System.currentTimeMillis());
                    // The mute check sits after the builder setup, so a muted object leaves
                    // without posting.
                    Boolean offNotify = obj.offNotify;
                    if (offNotify != null && offNotify) {
                        return;
                    }
                    String subText = obj.subText;
                    if (subText != null && subText.trim().length() > 0) {
                        builder.setSubText(obj.subText);
                    }
                    notification = builder.build();
                    break;
                }
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                case 14:
                case 10:
                case 11:
                {
                    // Ids 1, 3, 5 to 7 and 9 to 14 share this setup; any id not listed leaves the
                    // notification null, so nothing is posted on API 26 and above.
                    channelID = "my_channel_0" + nid;
                    Notification.Builder builder = new Notification.Builder(ctx, channelID);
                    NotificationChannel channel = new NotificationChannel(channelID, obj.channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    try {
                        // Alternating off and on milliseconds, starting with a 100 ms wait.
                        long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                        channel.setVibrationPattern(pattern);
                        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        channel.setSound(ringtoneUri, audioAttributes);
                        notificationManager.createNotificationChannel(channel);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "notifyMsg error: " + e);
                        break;
                    }
                    builder.setAutoCancel(true)
                            .setContentIntent(pi)
                            .setContentTitle(obj.title)
                            .setContentText(obj.content)
                            .setOngoing(false)
                            .setSmallIcon(getSafeNotifyIcon(ctx))
                            .setWhen(System.currentTimeMillis());
                    Boolean offNotify = obj.offNotify;
                    if (offNotify != null && offNotify) {
                        return;
                    }
                    String subText = obj.subText;
                    if (subText != null && subText.trim().length() > 0) {
                        builder.setSubText(obj.subText);
                    }
                    notification = builder.build();
                    break;
                }
                default:
                    break;
            }
        } else if (sdk >= Build.VERSION_CODES.M) {
            // Below API 26 the system has no channels, so this id only fills the compat builder's
            // field.
            String channelID = "my_channel_0" + nid;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelID);
            switch (nid) {
                case 9:
                case 12:
                case 13:
                case 14:
                case 10:
                case 11:
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    builder.setContentTitle(obj.title)
                            .setContentText(contentDesc)
                            .setSmallIcon(getSafeNotifyIcon(ctx))
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(Color.GREEN, 3000, 3000);
                    break;
                case 4: // 成功
                case 15: // 成功
                case 16: // 成功
                    builder.setContentTitle(obj.title)
                            .setContentText(contentDesc)
                            .setSmallIcon(getSafeNotifyIcon(ctx))
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setWhen(System.currentTimeMillis())
                            .setLights(Color.GREEN, 3000, 3000);
                    // As on API 26 and above, the sound or vibration starts here before the mute
                    // check.
                    if (obj.alarmBgm != null) {
                        playAlarmSound(obj.alarmBgm);
                    } else {
                        // 默认
                        remindType = obj.remindType;
                        handleSuccessNotifyEffect(remindType);
                    }
                    break;
                default:
                    break;
            }
            Boolean offNotify = obj.offNotify;
            if (offNotify != null && offNotify) {
                return;
            }
            String subText = obj.subText;
            if (subText != null && subText.trim().length() > 0) {
                builder.setSubText(obj.subText);
            }
            notification = builder.build();
        } else {
            // Below API 26 the builder takes no channel id.
            Notification.Builder builder = new Notification.Builder(ctx);
            switch (nid) {
                case 9:
                case 12:
                case 13:
                case 14:
                case 10:
                case 11:
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    builder.setAutoCancel(true)
                            .setContentIntent(pi)
                            .setContentTitle(obj.title)
                            .setContentText(contentDesc)
                            .setOngoing(false)
                            .setSmallIcon(getSafeNotifyIcon(ctx))
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(Color.GREEN, 3000, 3000);
                    break;
                case 4: // 成功
                case 15: // 成功
                case 16: // 成功
                    builder.setAutoCancel(true)
                            .setContentIntent(pi)
                            .setContentTitle(obj.title)
                            .setContentText(contentDesc)
                            .setOngoing(false)
                            .setSmallIcon(getSafeNotifyIcon(ctx))
                            .setWhen(System.currentTimeMillis())
                            .setLights(Color.GREEN, 3000, 3000);
                    if (obj.alarmBgm != null) {
                        playAlarmSound(obj.alarmBgm);
                    } else {
                        // 设置为默认
                        remindType = obj.remindType;
                        handleSuccessNotifyEffect(remindType);
                    }

                    break;
                default:
                    break;
            }
            Boolean offNotify = obj.offNotify;
            if (offNotify != null && offNotify) {
                return;
            }
            String subText = obj.subText;
            if (subText != null && subText.trim().length() > 0) {
                builder.setSubText(obj.subText);
            }
            notification = builder.build();
        }

        LogUtil.d(TAG, "notifyMsg notification = " + notification);

        if (notification != null) {
            notificationManager.notify(nid, notification);
        }
    }

    /**
     * 播放成功的通知声音 默认响铃或者震动
     *
     */
    private static void handleSuccessNotifyEffect(int remindType) {
        // Any value without a case, including RemindType_None, produces no effect.
        switch (remindType) {
            case RemindType_Ringtone:
                playSound();
                break;
            case RemindType_Vibrate:
                AppActivity.startVibrate(1);
                break;
            case RemindType_RAndV:
                AppActivity.startVibrate(1);
                playSound();
                break;
        }
    }

    private static void playSound() {
        try {
            // The sound comes from the app's raw resource through an android.resource URI.
            Uri uri = Uri.parse("android.resource://" + Utils.appActivity.getPackageName() + "/" + R.raw.a);
            // The data source is set only on a newly created player; an existing player keeps its
            // source and is prepared again.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(Utils.appActivity, uri);

            }
            mediaPlayer.prepare();
            // The listener frees the player after one play, so the next call creates a new one.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();

                    mediaPlayer = null;

                }
            });
            mediaPlayer.start();

        } catch (Exception e) {
            // Any failure, including a prepare in the wrong player state, is printed and
            // swallowed, so the notification still posts.
            e.printStackTrace();
        }
    }

    private static void playAlarmSound(String filePath) {
        try {
            // The path is an asset path; an empty string plays nothing.
            if (filePath.isEmpty()) {
                return;
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                // The descriptor is needed only while setting the data source, so it is closed
                // right after.
                AssetFileDescriptor afd = Utils.appActivity.getAssets().openFd(filePath);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();

                    mediaPlayer = null;

                }
            });
            // A looping player never reaches completion, so the listener above never fires. Only
            // stopMediaPlayer ends this sound.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and frees the shared player and sets it to null, so the next play builds a new one.
     */
    private static void stopMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static Notification.Builder getNotificationBuilder(
            Context ctx, NotifyObject obj,
            int nid, NotificationManager notificationManager, PendingIntent pi) {
        // The builder is kept until initNotify takes a new object, so the countdown's updates
        // reuse its channel, title, subtext and content intent.
        if (notificationBuilderCache != null){
            return notificationBuilderCache;
        }

        int sdk = android.os.Build.VERSION.SDK_INT;
        Notification.Builder builder;

        // On API 26 and above a low-importance channel is created under the same id the builder
        // uses.
        if (sdk >= Build.VERSION_CODES.O) {
            LogUtil.d(TAG, "notifyMsg nid = " + nid);
            String channelID = "my_channel_0" + nid;
            builder = new Notification.Builder(ctx, channelID);
            NotificationChannel channel = new NotificationChannel(channelID, obj.channelName, NotificationManager.IMPORTANCE_LOW);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                LogUtil.e(TAG, "notifyMsg 2 error: " + e);
            }
        }
        else{
            builder = new Notification.Builder(ctx);
        }
        // Title, subtext and content intent come from the first object only; later calls return
        // this builder even for another object or id until initNotify clears it.
        String title = obj.title;
        String contentDesc = obj.content;
        builder
                .setAutoCancel(false)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(contentDesc)
                .setOngoing(true)
                .setSmallIcon(getSafeNotifyIcon(ctx))
                .setWhen(System.currentTimeMillis());
        String subText = obj.subText;
        if (subText != null && subText.trim().length() > 0) {
            builder.setSubText(obj.subText);
        }
        notificationBuilderCache = builder;
        return builder;
    }


    private static NotificationCompat.Builder getCompatNotificationBuilder(
            Context ctx, NotifyObject obj,
            int nid, NotificationManager notificationManager, PendingIntent pi) {
        if (builderCache != null) {
            return builderCache;
        }

        // No channel is created here, since this path serves API 23 to 25 only.
        String title = obj.title;
        String contentDesc = obj.content;
        String channelID = "my_channel_0" + nid;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelID);
        builder.setContentTitle(title)
                .setContentText(contentDesc)
                .setSmallIcon(getSafeNotifyIcon(ctx))
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        String subText = obj.subText;
        if (subText != null && subText.trim().length() > 0) {
            builder.setSubText(obj.subText);
        }
        builderCache = builder;
        return builder;
    }

    private static void setAlertTimerNotify(NotifyObject obj, Long time, int code, Context context) {
        try {
            // The alarm's extras carry the code and the serialized object, which
            // notifyByAlarmByReceiver later posts.
            Map<String, Serializable> extra = new HashMap<>();

            extra.put("KEY_NOTIFY_ID", code);
            extra.put("KEY_NOTIFY", NotifyObject.to(obj));
            AlarmTimerUtil.setAlarmTimer(context, code, time, "TIMER_ACTION", extra);
        } catch (IOException ex) {
            LogUtil.e(TAG, "setAlertTimerNotify error = " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the app icon when its drawable loads, otherwise the platform's chat icon.
     */
    private static int getSafeNotifyIcon(Context context){
        int iconResId = R.drawable.c;
        int backup = android.R.drawable.stat_notify_chat;
        try {
            // A missing resource makes getDrawable throw, and the catch leads to the platform
            // icon.
            Drawable drawable = context.getResources().getDrawable(iconResId, null);
            if(drawable != null){
                return iconResId;
            }
            else{
                return backup;
            }
        } catch (Exception e) {
            Log.e(TAG, "Icon resource invalid, fallback to default.", e);
        }
        return backup;
    }

}
