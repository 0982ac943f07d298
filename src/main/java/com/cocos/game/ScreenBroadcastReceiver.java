/*
 * Receives screen-on, screen-off and user-present broadcasts and passes the action string to
 * AppActivity.myService.screenBroadcastHandler as a message with what 0. Normally the message is
 * posted by MyIntentService on its worker thread. If starting that service throws, the receiver
 * posts the same message directly. Both paths do nothing while the service or its handler is null.
 */
package com.cocos.game;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.Nullable;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action would throw on the equals call below.
        String action = intent.getAction();
        LogUtil.d("ScreenBroadcastReceiver", "onReceive: " + action);

        if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)
                || action.equals(Intent.ACTION_USER_PRESENT)) {
            if (AppActivity.myService != null && AppActivity.myService.screenBroadcastHandler != null) {
                Intent mIntent = new Intent(context, MyIntentService.class);
                mIntent.setAction(action);
                try {
                    // startService can throw, for example under background start limits on Android
                    // 8 and later; the catch then delivers the same message from here.
                    context.startService(mIntent);
                } catch (Exception e) {
                    LogUtil.e("ScreenBroadcastReceiver err: " + e);
                    Message message = new Message();
                    message.what = 0;
                    message.obj = intent.getAction();
                    AppActivity.myService.screenBroadcastHandler.sendMessage(message);
                }

            }
        }
    }

    public static class MyIntentService extends IntentService {

        public MyIntentService() {
            super("ScreenBroadcastReceiver");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            LogUtil.d("ScreenBroadcastReceiver", "myService: " + AppActivity.myService + ", intent: " + intent);
            // Checked again because the service or handler can become null between the broadcast
            // and this worker run.
            if (intent != null && AppActivity.myService != null && AppActivity.myService.screenBroadcastHandler != null) {
                Message message = new Message();
                message.what = 0;
                message.obj = intent.getAction();
                AppActivity.myService.screenBroadcastHandler.sendMessage(message);
            }
        }

    }
}
