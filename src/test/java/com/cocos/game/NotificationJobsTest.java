/*
 * Tests the countdown notification, scheduled and immediate notifications, channels, the
 * notification permission and the return-time limits. Each test starts from FocusHost's reset,
 * drives AppActivity and NotificationUtil through run, and advances time with wait commands.
 * Results are read from Robolectric's notification, alarm, vibrator and media-player shadows.
 * Scheduled pushes get the exact-alarm grant first; without it the tests expect an
 * AndroidSNoAlarmAuth callback.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import com.cocos.game.service.notification.AlarmReceiver;
import com.cocos.game.service.notification.NotificationUtil;
import com.cocos.game.service.notification.NotifyObject;
import com.shikudo.focus.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

// Countdown and notifications, and the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends FocusHost {
    private List<ScheduledAlarm> alarms() {
        return shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Type is also the notification id, and title and text are T and C plus it: push(1, ...) shows
     * "C1".
     */
    private String push(int type, int seconds, int remindType, boolean off) {
        return run("AppActivity.pushNotification(\"T" + type + "\", \"\", \"C" + type + "\", " + type + ", " + seconds + ", " + remindType + ", " + off + ", \"Ch\")");
    }

    private NotificationManager nm() {
        return ctx.getSystemService(NotificationManager.class);
    }

    @Test
    public void countdownNotification() {
        countdown(3, 2, true);
        assertEquals("Left 00:00:03", text(2));
        // Starting the countdown binds the service.
        assertTrue(AppActivity.isBindService);
        run("wait 1");
        assertEquals("Left 00:00:02", text(2));
        run("wait 3");
        // At zero the notification is removed.
        assertNull(text(2));
    }

    @Test
    public void countdownRules() { // type 8 counts up, catch-up after a lock, floor at 0, clear by id
        // Type 8 starts at 0 and counts up.
        countdown(0, 8, true);
        assertEquals("my_channel_08", note(8).getChannelId());
        run("wait 2");
        assertEquals("Left 00:00:02", text(8));
        screen(false);
        run("wait 5");
        screen(true);
        run("wait 1");
        // After 2 s, 5 s locked and 1 s on, it reads 9, so locked seconds are counted rather than
        // lost.
        assertEquals("Left 00:00:09", text(8));
        run("wait 3"); // on the lock screen, then unlocked: those seconds count once
        run("broadcast android.intent.action.USER_PRESENT");
        run("wait 1");
        // 9 + 3 + 1 = 13.
        assertEquals("Left 00:00:13", text(8));
        run("AppActivity.clearNotifyMsgById(8)");
        assertNull(text(8));
        run("wait 1");
        // Clearing by id also stops the timer, so a later tick does not post it again.
        assertNull(text(8));
        countdown(5, 2, true);
        assertEquals("my_channel_02", note(2).getChannelId());
        run("wait 1");
        assertEquals("Left 00:00:04", text(2));
        screen(false);
        run("wait 20");
        screen(true);
        assertEquals(0, AppActivity.myService.getLastTrainTime());
        run("wait 1");
        // Four seconds left, then 20 s locked: the last train time is floored at 0, and the
        // notification goes at the next tick.
        assertNull(text(2));
    }

    @Test
    public void updateTimeAndStartPolling() {
        countdown(10, 2, false);
        run("AppActivity.updateTrainColdDownTime(100)");
        run("wait 1");
        // The remaining time is replaced with 100 s, and one tick later it shows 99 = 00:01:39.
        assertEquals("Left 00:01:39", text(2));
        run("pause");
        run("grant usage");
        run("use com.d2.game");
        run("wait 2");
        // Away and using another app, popupWindowTime stays 0 until startQueryUsageStatsTimer is
        // called.
        assertEquals(0, Utils.popupWindowTime);
        run("AppActivity.startQueryUsageStatsTimer()");
        run("wait 1");
        assertTrue(Utils.popupWindowTime > 0);
    }

    @Test
    public void alarmNotificationsWhenDue() { // notifyMsg's types and channel ids
        run("grant SCHEDULE_EXACT_ALARM");
        push(1, 5, 1, false);
        ScheduledAlarm alarm = alarms().get(0);
        // The alarm's PendingIntent is aimed at AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        run("wait 4");
        assertNull(text(1));
        run("wait 1");
        // Shown at 5 s, not at 4.
        assertEquals("C1", text(1));
        assertEquals("my_channel_01", note(1).getChannelId());
        List<DataSource> played = new ArrayList<>();
        // Records each source a player opens, answering with a short fixed duration, to check the
        // reminder sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        run("AppActivity.clearNotifyMsgById(4)"); // lets go of an earlier player
        push(4, 1, NotificationUtil.RemindType_RAndV, false);
        push(5, 1, 1, true);
        run("wait 1");
        assertEquals("C4", text(4));
        assertEquals("my_channel_044", note(4).getChannelId());
        // RemindType_RAndV both vibrates with this pattern and plays raw resource a.
        assertArrayEquals(new long[] {200, 1000, 1000, 1000}, shadowOf(ctx.getSystemService(Vibrator.class)).getPattern());
        assertTrue(played.contains(DataSource.toDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.a))));
        assertNull(text(5));
        // Type 5 pushed with off true shows nothing, and no alarm is left scheduled.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void immediateNotification() {
        run("AppActivity.pushNotificationImmediately(\"Hi\", \"\", \"Now\", 3, 0, \"Notice\")");
        assertEquals("Now", text(3));
        assertEquals("my_channel_03", note(3).getChannelId());
        run("AppActivity.pushNotificationImmediately(\"Hi\", \"\", \"Never\", 20, 0, \"Notice\")");
        // Type 20 posts nothing.
        assertNull(text(20));
    }

    @Test
    public void sleepNotification() throws Exception {
        run("grant SCHEDULE_EXACT_ALARM");
        run("NotificationUtil.pushSleepNotification(\"Sleep\", \"\", \"Bed time\", 9, 5, \"Sleep\", \"bed.mp3\", false)");
        Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
        // The alarm intent carries the NotifyObject in the KEY_NOTIFY extra, sound name included.
        assertEquals("bed.mp3", NotifyObject.from(fired.getStringExtra("KEY_NOTIFY")).alarmBgm);
        run("wait 5");
        assertEquals("Bed time", text(9));
    }

    @Test
    public void clearCalls() { // clearAllNotifyMsg's alarm range
        run("grant SCHEDULE_EXACT_ALARM");
        run("AppActivity.pushNotificationImmediately(\"Hi\", \"\", \"Now\", 3, 0, \"Notice\")");
        run("AppActivity.clearNotifyMsgById(3)");
        assertNull(text(3));
        push(1, 60, 1, false);
        run("AppActivity.clearNotifyMsgAndAlarmById(1)");
        // The id-and-alarm variant also cancels the pending alarm.
        assertTrue(alarms().isEmpty());
        countdown(30, 2, true);
        run("AppActivity.pushNotificationImmediately(\"Hi\", \"\", \"Now\", 3, 0, \"Notice\")");
        run("AppActivity.clearAllNotification()");
        assertEquals(0, nm().getActiveNotifications().length);
        // Clearing all also stops the countdown: getLastTrainTime reads -1, against 0 when it ran
        // out in countdownRules.
        assertEquals(-1, AppActivity.myService.getLastTrainTime());
        push(1, 60, 1, false);
        push(9, 60, 1, false);
        run("AppActivity.clearAllNotification()");
        // It cancels the alarms of types 1 and 9 as well.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void channelRenames() {
        // Names and ids are paired by position in the two semicolon lists.
        run("NotificationUtil.updateAllChannelInfo(\"Focus A;Done B;Popup C\", \"2;4;110\")");
        assertEquals("Focus A", nm().getNotificationChannel("my_channel_02").getName());
        assertEquals("Done B", nm().getNotificationChannel("my_channel_04").getName());
        // For these ids the channel id is my_channel_0 plus the id, so 110 gives my_channel_0110.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm().getNotificationChannel("my_channel_0110").getImportance());
    }

    @Test
    public void notificationPermission() {
        assertEquals("false", run("NotificationUtil.checkAndroid13NotificationAuth()"));
        run("NotificationUtil.requestNotificationPermission()");
        assertEquals(101, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
        run("permission 101 grant");
        assertEquals("true", run("NotificationUtil.checkAndroid13NotificationAuth()"));
        NotificationUtil.enableNotification(app.activity());
        Intent settings = shadowOf(ctx).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // enableNotification opens the app notification settings for this package.
        assertEquals(ctx.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void noExactAlarmAuth() {
        push(15, 5, 1, false);
        // Without the grant, type 15 reports AndroidSNoAlarmAuth and schedules nothing.
        assertEquals(1, app.callbacks("AndroidSNoAlarmAuth").size());
        assertTrue(alarms().isEmpty());
        push(1, 5, 1, false);
        assertEquals(2, app.callbacks("AndroidSNoAlarmAuth").size());
        run("wait 5");
        // Type 1 reports it too, yet still appears after 5 s.
        assertEquals("C1", text(1));
    }

    @Test
    public void returnLimits() { // checkPopupWindowAlarmSuccess and checkHeadsUpAlarmSuccess
        long now = ShadowSystem.currentTimeMillis();
        assertTrue(Utils.checkPopupWindowAlarmSuccess());
        Utils.popupWindowTime = now - 20999;
        assertTrue(Utils.checkPopupWindowAlarmSuccess());
        // The limit is 21000 ms: 20999 ms ago passes, 21000 fails.
        Utils.popupWindowTime = now - 21000;
        assertFalse(Utils.checkPopupWindowAlarmSuccess());
        Utils.popupWindowTime = now;
        Utils.popupWindowAlreadyFail = true;
        // A recorded failure fails the check whatever the time.
        assertFalse(Utils.checkPopupWindowAlarmSuccess());
        NotificationUtil.headsUpNotifyTime = now - 20999;
        assertTrue(NotificationUtil.checkHeadsUpAlarmSuccess());
        // A pass resets headsUpNotifyTime to 0.
        assertEquals(0, NotificationUtil.headsUpNotifyTime);
        NotificationUtil.headsUpNotifyTime = now - 21000;
        assertFalse(NotificationUtil.checkHeadsUpAlarmSuccess());
        // After a failure the next call passes again.
        assertTrue(NotificationUtil.checkHeadsUpAlarmSuccess());
    }
}
