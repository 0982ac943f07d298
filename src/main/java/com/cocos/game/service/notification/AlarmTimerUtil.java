/*
 * Schedules and cancels broadcasts to AlarmReceiver through AlarmManager. A pending intent is
 * matched by its action and requestTag, and extras do not count toward the match. cancelAlarmTimer
 * therefore needs the same action and requestTag that setAlarmTimer used. Which AlarmManager
 * method is used depends on the API level and, on Android S and above, on the exact-alarm
 * permission.
 */
package com.cocos.game.service.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cocos.game.LogUtil;
import com.cocos.game.Utils;

import java.io.Serializable;
import java.util.Map;

public class AlarmTimerUtil {
    // 取消闹钟
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancelAlarmTimer(Context mContext, String action, int requestTag) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent;
        // Android S and above require an explicit mutability flag on pending intents.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(mContext, requestTag, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(mContext, requestTag, intent, 0);
        }
        am.cancel(pendingIntent);
    }

    //创建闹钟广播
    public static void setAlarmTimer(Context mContext, int requestTag, long timeInMillis, String action, Map<String, Serializable> extras) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.setAction(action);
        // Null extras are allowed and just add nothing to the intent.
        if (extras != null) {
            for (String key : extras.keySet()) {
                intent.putExtra(key, extras.get(key));
            }
        }
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with the same
        // tag and action. Scheduling the same tag again therefore replaces the earlier alarm and
        // its data.
        pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(mContext, requestTag, intent,
                PendingIntent.FLAG_IMMUTABLE|
                        PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getBroadcast(mContext, requestTag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Below Android M the alarm is set with setAlarmClock, which is exact.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Build.VERSION.SDK_INT>=31 需要判断 SCHEDULE_EXACT_ALARM 权限
            boolean canDo = true;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                // From Android S, exact alarms depend on the SCHEDULE_EXACT_ALARM grant.
                canDo = alarmManager.canScheduleExactAlarms();
            }
            // Without the grant, tags 4, 15 and 16 get no alarm at all, and any other tag, for
            // example 3, gets an inexact setAndAllowWhileIdle alarm. Both cases then log an error
            // and send AndroidSNoAlarmAuth to JS.
            if (canDo){
                //===保证精准发送(低功耗模式API 23)===
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);//系统闹钟提醒
            }else {
                //Android S 不给权限,部分定时通知不执行
                if(requestTag != 4 && requestTag != 15 && requestTag != 16) {
                    //正常闹钟
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                }
                LogUtil.e("focus", "Android S no alarm auth");
                Utils.InfoToJs("AndroidSNoAlarmAuth", "");
            }
        }else {
            //精准模式
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeInMillis, pendingIntent), pendingIntent);
        }
    }
}
