/*
 * Static helper that returns a Notification.Builder bound to the given context and channel id.
 */
package com.cocos.game.service;

import android.app.Notification;
import android.content.Context;

abstract public class NotificationBuilders {
    public static Notification.Builder createNotificationBuilder(Context context,String channelId){
        return new Notification.Builder(context, channelId);
    }

}
