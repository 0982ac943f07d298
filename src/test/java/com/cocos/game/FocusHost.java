/*
 * Base class for Robolectric tests that drive the app through AppHost commands and read the device
 * state that Robolectric keeps. Before each test it resets static fields of AppActivity,
 * NotificationUtil, Utils and PhoneUsageStats, so one test's values cannot reach the next, and
 * then starts a fresh host. Subclasses start the timer with countdown, read notifications and the
 * overlay, and feed usage events, usage stats and display changes.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.View;

import com.cocos.game.service.notification.NotificationUtil;
import com.shikudo.focus.google.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

import host.AppHost;

// Shared start and device helpers of FocusGuardTest and NotificationJobsTest.
public abstract class FocusHost {
    protected final Application ctx = RuntimeEnvironment.getApplication();
    protected AppHost app;

    @Before
    public void startApp() {
        // Cleared before AppHost.start, not after, so whatever start sets up is kept.
        AppActivity.conn = null;
        AppActivity.myService = null;
        AppActivity.isScreenLock = false;
        NotificationUtil.notifyObjectMap = null;
        NotificationUtil.headsUpNotifyObject = null;
        NotificationUtil.headsUpNotifyTime = 0;
        Utils.popupWindowTime = 0;
        Utils.popupWindowAlreadyFail = false;
        PhoneUsageStats.wList.clear();
        app = AppHost.start();
    }

    protected String run(String line) {
        return app.exec(line);
    }

    /**
     * Builds the pushCountDownNotification call. Type is also the id the tests read back:
     * countdown(3, 2, ...) appears as text(2). noQuery is passed through as the boolean argument.
     */
    protected String countdown(int seconds, int type, boolean noQuery) {
        return run("AppActivity.pushCountDownNotification(\"Focus\", \"\", \"Left \", " + seconds + ", " + type + ", 0, " + noQuery + ", \"Timer\")");
    }

    /**
     * Linear search of the shadow's active notifications; null when no notification has this id,
     * which tests use to assert a removal.
     */
    protected Notification note(int id) {
        for (StatusBarNotification s : shadowOf(ctx.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (s.getId() == id) {
                return s.getNotification();
            }
        }
        return null;
    }

    protected String text(int id) {
        Notification n = note(id);
        // Null when the notification is gone, otherwise its EXTRA_TEXT as a String.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // The seconds an "hh:mm:ss" notification text shows.
    protected int secs(int id) {
        // Drops everything up to the last space and splits on colons; "Left 00:01:39" gives 0*3600
        // + 1*60 + 39 = 99.
        String[] t = text(id).replaceAll(".* ", "").split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    // The popup overlay, waiting a little for it to go when gone is true (it is closed on its own thread).
    protected View popup(boolean gone) throws InterruptedException {
        for (int i = 0; ; i++) {
            View found = null;
            for (View v : app.windows()) {
                // If several windows hold the countdown text view, the last one wins.
                if (v.findViewById(R.id.popup_cd_text) != null) {
                    found = v;
                }
            }
            // A visible popup is returned at once. When waiting for it to go, it polls up to 100
            // rounds, 20 ms apart, idling the looper each round, then returns what is left so
            // assertNull fails instead of hanging.
            if (!gone || found == null || i == 100) {
                return found;
            }
            Thread.sleep(20);
            app.idle();
        }
    }

    protected void event(String pkg, String cls, int type) {
        shadowOf(ctx.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(cls).setTimeStamp(ShadowSystem.currentTimeMillis()).setEventType(type).build());
        // Idling the main looper 1 ms runs queued work and moves the clock, so the next event gets
        // a later timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    // pkg was last used now, with these events of its class A (and an event of another app after them).
    protected void used(String pkg, int... types) {
        for (int type : types) {
            event(pkg, "A", type);
        }
        UsageStats stats = new UsageStats();
        stats.mPackageName = pkg;
        // Begin, end and last-used are all now, making pkg the latest entry in the daily stats.
        stats.mBeginTimeStamp = stats.mEndTimeStamp = stats.mLastTimeUsed = ShadowSystem.currentTimeMillis();
        shadowOf(ctx.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        event("android", null, 1);
    }

    protected void screen(boolean on) {
        Display display = ctx.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // The display state is set before the broadcast so that receivers reading the display see
        // the matching state.
        shadowOf(display).setState(on ? Display.STATE_ON : Display.STATE_OFF);
        run("broadcast android.intent.action.SCREEN_" + (on ? "ON" : "OFF"));
    }
}
