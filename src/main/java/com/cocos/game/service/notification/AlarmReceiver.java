package com.cocos.game.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cocos.game.LogUtil;

/**
 * Receives the alarms set by AlarmTimerUtil and hands the notification to AlarmService, which
 * posts it.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d("AlarmReceiver", "onReceive: " + intent.getAction());
        if ("TIMER_ACTION".equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, AlarmService.class);
            serviceIntent.putExtra("KEY_NOTIFY", intent.getStringExtra("KEY_NOTIFY"));
            context.startService(serviceIntent);
        }
    }
}
