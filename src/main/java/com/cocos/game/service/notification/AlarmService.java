/*
 * Started service that reads a serialized NotifyObject string from the "KEY_NOTIFY" extra,
 * rebuilds it with NotifyObject.from and passes it to NotificationUtil.notifyByAlarmByReceiver.
 */
package com.cocos.game.service.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

public class AlarmService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务被系统重启时 intent 可能为空
        String notify = intent == null ? null : intent.getStringExtra("KEY_NOTIFY");
        // A missing, empty or whitespace-only extra skips the notification step.
        if (notify == null || notify.trim().length() == 0) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Deserialization failures are only printed, and the service still returns the default
        // start result.
        try {
            NotificationUtil.notifyByAlarmByReceiver(this, NotifyObject.from(notify));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
