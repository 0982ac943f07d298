/*
 * Tests the focus guard, which judges the apps used while the focus timer runs. Each test starts
 * from FocusHost's reset. It then changes usage access, installed apps, notifications and the
 * white list, and reads the "true"/"false" strings that the verdict queries return. Later tests
 * start the countdown with polling, pause the activity, and feed usage events and screen
 * broadcasts. They then check the overlay popup, the heads-up notification, the script callbacks
 * and the countdown text.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocos.game.service.NotificationMonitor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.shikudo.focus.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

// The focus guard, and the rules of the usage verdict.
@RunWith(RobolectricTestRunner.class)
public class FocusGuardTest extends FocusHost {
    /**
     * Verdict query shared by most tests; the host returns its boolean result as a string.
     */
    private static final String Q = "AppActivity.handleQueryUsageStats(60)";

    @Test
    public void usageAccessScreenAndCheck() {
        run("AppActivity.applyUsageStatsPermission(3000)");
        Intent started = shadowOf(ctx).getNextStartedActivity();
        // Other activities may be started first, so earlier starts are skipped until the
        // usage-access settings intent appears.
        while (!Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(started.getAction())) {
            started = shadowOf(ctx).getNextStartedActivity();
        }
        // The intent carries this app's package URI, so the settings page opens on its entry.
        assertEquals("package:" + ctx.getPackageName(), started.getDataString());
        // Before "grant usage" the check reports "false"; the grant flips it.
        assertEquals("false", run("AppActivity.cheackUsageStatsPermission()"));
        run("grant usage");
        assertEquals("true", run("AppActivity.cheackUsageStatsPermission()"));
    }

    @Test
    public void usageVerdictBranches() {
        // With no usage recorded the verdict is "true", and using this app itself keeps it true.
        assertEquals("true", run(Q));
        run("use " + ctx.getPackageName());
        assertEquals("true", run(Q));
        run("use com.c2.game");
        // A package with no allowed role turns the verdict false.
        assertEquals("false", run(Q));
        run("install com.c2.dial dialer");
        AppActivity.phoneState = new PhoneUsageStats(app.activity()); // dialers are read when it is made
        run("use com.c2.dial");
        // A package found by the dialer scan is allowed.
        assertEquals("true", run(Q));
        run("notify com.c2.chat");
        run("use com.c2.chat");
        // An app opened right after the monitor saw its notification is allowed.
        assertEquals("true", run(Q));
        run("install com.android.settings system");
        run("use com.android.settings");
        assertEquals("true", run(Q));
        run("install com.android.music system");
        run("use com.android.music");
        // Being a system app is not enough: com.android.settings passes but com.android.music does
        // not.
        assertEquals("false", run(Q));
        PhoneUsageStats.wList.add("com.c2.read");
        run("use com.c2.read");
        // Packages in the static white list pass.
        assertEquals("true", run(Q));
        run("install com.c2.home home");
        run("use com.c2.game");
        run("use com.c2.home");
        // When the launcher is the last app used, the earlier foreign app no longer turns the
        // verdict false.
        assertEquals("true", run(Q));
    }

    @Test
    public void whiteListUse() {
        // Gives "true" only once a white-listed app was used; no use, or use of an unlisted app,
        // gives "false".
        String w = "AppActivity.handleQueryUseWhiteList(60)";
        assertEquals("false", run(w));
        run("use com.c3.read");
        assertEquals("false", run(w));
        PhoneUsageStats.wList.add("com.c3.read");
        assertEquals("true", run(w));
    }

    @Test
    public void loginVerdictChecksEveryApp() {
        run("install com.c4.dial dialer");
        AppActivity.phoneState = new PhoneUsageStats(app.activity());
        run("install com.android.c4settings system");
        // Dialer, this app and a system app are used in turn; each is allowed on its own.
        for (String pkg : new String[] {"com.c4.dial", ctx.getPackageName(), "com.android.c4settings"}) {
            run("use " + pkg);
        }
        run("notify com.c4.chat");
        run("use com.c4.chat");
        assertTrue(AppActivity.phoneState.handleLoginQueryUsageStats(60000));
        run("use com.c4.game");
        run("use " + ctx.getPackageName());
        // The login check weighs every app in the window, so com.c4.game stays foreign even though
        // this app was used after it.
        assertFalse(AppActivity.phoneState.handleLoginQueryUsageStats(60000));
        PhoneUsageStats.wList.add("com.c4.game");
        assertTrue(AppActivity.phoneState.handleLoginQueryUsageStats(60000));
    }

    @Test
    public void notificationMonitorRecords() {
        run("notify com.c5.chat");
        long now = ShadowSystem.currentTimeMillis();
        // The record matches only its own package.
        assertTrue(NotificationMonitor.checkContainNotification("com.c5.chat", now));
        assertFalse(NotificationMonitor.checkContainNotification("com.c5.other", now));
        run("use com.c5.chat");
        assertEquals("true", run(Q));
        run("wait 11");
        // After 11 more seconds the monitor no longer matches the record.
        assertFalse(NotificationMonitor.checkContainNotification("com.c5.chat", ShadowSystem.currentTimeMillis()));
    }

    @Test
    public void screenBroadcastsReachTimer() throws Exception {
        // Tracking is set up so that focus_lock can reach the analytics event list, which is then
        // emptied.
        run("TrackingSdk.trackingInit(\"k\", \"s\", false)");
        FirebaseAnalytics.events.clear();
        run("grant usage");
        countdown(300, 2, false);
        screen(false);
        screen(true);
        // Each broadcast gives one callback, and the screen-off during the countdown logs
        // focus_lock.
        assertEquals(1, app.callbacks("actionScreenOff").size());
        assertTrue(FirebaseAnalytics.events.stream().anyMatch(e -> e.first.equals("focus_lock")));
        assertEquals(1, app.callbacks("actionScreenOn").size());
        run("pause"); // the player goes to another app, then locks the screen there
        // Countdown seconds shown on notification 2 before the second lock.
        int before = secs(2);
        screen(false);
        run("wait 1");
        run("use com.c6.game");
        run("wait 9");
        screen(true);
        run("wait 1");
        // The waits add up to 11 seconds, so the countdown must lose 11 to 13, counting locked
        // time.
        int lost = before - secs(2);
        assertTrue("lost " + lost, lost >= 11 && lost <= 13);
        assertEquals(0, Utils.popupWindowTime); // no polling while locked
        // The screen-on while paused adds no actionScreenOn; USER_PRESENT instead gives
        // actionScreenPresent.
        assertEquals(1, app.callbacks("actionScreenOn").size());
        run("broadcast android.intent.action.USER_PRESENT");
        assertEquals(1, app.callbacks("actionScreenPresent").size());
        run("wait 1");
        // Polling resumes after unlock and stamps popupWindowTime.
        assertTrue(Utils.popupWindowTime > 0);
    }

    @Test
    public void leavingShowsPopupAndHeadsUp() throws Exception {
        run("grant usage");
        run("grant overlay");
        run("install com.c7.home home");
        // The heads-up text for id 110 is set before leaving the app, so leaving can post it.
        run("NotificationUtil.initHeadsUpNotifyParams(\"Come back\", \"\", \"You left\", 110, 0, \"Popup\")");
        countdown(300, 2, false);
        run("pause");
        run("use com.c7.game");
        run("wait 2");
        View popup = popup(false);
        // After about 2 seconds away the popup shows 19 or 20 seconds left; the pattern allows for
        // timing.
        assertTrue(((TextView) popup.findViewById(R.id.popup_cd_text)).getText().toString().matches("00:00:(19|20)"));
        assertEquals(Utils.popupWindowDesc, ((TextView) popup.findViewById(R.id.popup_desc_text)).getText().toString());
        assertEquals(Utils.popupWindowBtnDesc, ((TextView) popup.findViewById(R.id.popup_back_btn)).getText().toString());
        assertNotNull(((ImageView) popup.findViewById(R.id.popup_image)).getDrawable());
        assertEquals("You left", text(110));
        // The heads-up notification keeps its own channel.
        assertEquals("my_channel_110", note(110).getChannelId());
        run("use com.c7.home"); // a launcher hides it
        run("wait 1");
        assertNull(popup(true));
        assertNull(text(110));
        event("com.c7.home", "com.c7.home.Main", Event.ACTIVITY_PAUSED); // the launcher leaves the front
        run("use com.c7.game");
        run("wait 2");
        assertNotNull(popup(false));
        run("resume"); // back within 20 s
        run("wait 1");
        assertNull(popup(true));
        // Coming back in time clears popupWindowTime and sends no popupWindowFail.
        assertEquals(0, Utils.popupWindowTime);
        assertTrue(app.callbacks("popupWindowFail").isEmpty());
        run("pause");
        run("use com.c7.game");
        run("wait 23");
        // Staying away 23 seconds runs past the limit: one failure callback, and the popup
        // switches to the failure text.
        assertEquals(1, app.callbacks("popupWindowFail").size());
        assertEquals(Utils.popupWindowFailWord, ((TextView) popup(false).findViewById(R.id.popup_desc_text)).getText().toString());
        int stopped = secs(2);
        run("wait 2");
        // After the failure the countdown is frozen, so two more seconds leave it unchanged.
        assertEquals(stopped, secs(2));
    }

    @Test
    public void popupBackButtonReturnsToApp() throws Exception { // the popup's BACK button
        run("grant usage");
        run("grant overlay");
        countdown(300, 2, false);
        run("pause");
        run("use com.c7.game");
        run("wait 2");
        assertNotNull(popup(false));
        run("tap popup_back_btn");
        // BACK starts AppActivity again and closes the popup.
        assertEquals(AppActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
        assertNull(popup(true));
    }

    /**
     * Makes pkg the only white-listed package, records its events and use, and returns the
     * white-list verdict, which shows how the notification walk read those events.
     */
    private String whiteListed(String pkg, int... types) {
        PhoneUsageStats.wList.clear();
        PhoneUsageStats.wList.add(pkg);
        used(pkg, types);
        return run("AppActivity.handleQueryUseWhiteList(60)");
    }

    @Test
    public void notificationEventWalk() { // checkIsNotification, seen through the white list
        int n = Event.NOTIFICATION_INTERRUPTION;
        assertEquals("false", whiteListed("com.n.a", n)); // only a notification
        assertEquals("true", whiteListed("com.n.b", Event.ACTIVITY_RESUMED, n)); // opened, then a notification
        assertEquals("false", whiteListed("com.n.c", Event.ACTIVITY_RESUMED, Event.ACTIVITY_STOPPED, n)); // all classes gone
        assertEquals("true", whiteListed("com.n.d", n, Event.ACTIVITY_RESUMED)); // opened last, nothing recorded
        run("notify com.n.e"); // recorded by the monitor, then opened
        assertEquals("false", whiteListed("com.n.e", Event.ACTIVITY_RESUMED));
        run("wait 11");
        // Once the monitor's record lapses, the same resumed event counts as a real open.
        assertEquals("true", run("AppActivity.handleQueryUseWhiteList(60)"));
    }

    @Test
    public void hidePopupEventWalk() { // checkNeedHidePopupWindow, seen through the verdict while the timer runs
        countdown(300, 2, true);
        used("com.h.a", Event.ACTIVITY_RESUMED, Event.ACTIVITY_STOPPED);
        // Resumed, then stopped: the app left the front, so the verdict stays true.
        assertEquals("true", run(Q));
        event("com.h.b", "B", Event.ACTIVITY_RESUMED);
        used("com.h.b", Event.ACTIVITY_RESUMED, Event.ACTIVITY_PAUSED);
        // Class B of com.h.b stays resumed, so pausing class A leaves the app in front and the
        // verdict turns false.
        assertEquals("false", run(Q));
        used("com.h.c", Event.ACTIVITY_RESUMED, Event.FOREGROUND_SERVICE_START);
        // A foreground-service start after the resume also keeps it true.
        assertEquals("true", run(Q));
        used("com.h.d", Event.ACTIVITY_RESUMED, Event.STANDBY_BUCKET_CHANGED); // judged by this app's own bucket
        shadowOf(ctx.getSystemService(UsageStatsManager.class)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE);
        assertEquals("true", run(Q));
        shadowOf(ctx.getSystemService(UsageStatsManager.class)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_ACTIVE);
        // A rare bucket reads as true and an active bucket as false.
        assertEquals("false", run(Q));
    }
}
