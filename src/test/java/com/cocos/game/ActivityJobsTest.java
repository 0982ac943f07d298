/*
 * Calls AppActivity methods the way the script does, through AppHost.exec, which returns each
 * result as a string. It checks them against Robolectric shadows of the window, display, package
 * manager, vibrator and log, and against the callbacks the script receives. Host commands such as
 * install, focus, intent, pause, resume, destroy and result drive the system events.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tenjin.android.TenjinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    private static final String PKG = "com.shikudo.focus.google";
    private AppHost host;
    private AppActivity act;

    @Before
    public void setUp() {
        host = AppHost.start();
        act = host.activity();
    }

    private String run(String line) {
        return host.exec(line);
    }

    private boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    private Intent started() {
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void hideSplashThenFocusReachesScript() {
        ViewGroup content = act.findViewById(android.R.id.content);
        View splash = null;
        // The last ImageView child of the content view is taken as the splash. Only the final two
        // focus callbacks are compared, so earlier focus changes do not count.
        for (int i = 0; i < content.getChildCount(); i++) {
            splash = content.getChildAt(i) instanceof ImageView ? content.getChildAt(i) : splash;
        }
        assertEquals(View.VISIBLE, splash.getVisibility());
        run("AppActivity.hideSplash()");
        assertEquals(View.GONE, splash.getVisibility());
        run("focus false");
        run("focus true");
        List<String> focus = host.callbacks("onWindowFocusChanged");
        assertEquals(List.of("false", "true"), focus.subList(focus.size() - 2, focus.size()));
    }

    @Test
    public void newIntentGivesOpenUrl() {
        run("intent focus://open?id=7");
        // Of this intent, only the params extra reaches onOpenUrl, not its data URI, and it
        // arrives after the link from the intent command.
        act.onNewIntent(new Intent().setData(android.net.Uri.parse("focus://x")).putExtra("params", "focus://params"));
        host.idle();
        assertEquals(List.of("focus://open?id=7", "focus://params"), host.callbacks("onOpenUrl"));
    }

    @Test
    public void windowFlagsChange() {
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        run("AppActivity.addWindowFlags()");
        // Both flags must be set together and later both cleared; other window flag bits are
        // masked off.
        assertEquals(flags, act.getWindow().getAttributes().flags & flags);
        run("AppActivity.clearWindowFlags()");
        assertEquals(0, act.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void statusBarHeight() {
        int id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        // The expected value is the system status_bar_height dimension in pixels.
        int px = act.getResources().getDimensionPixelSize(id);
        assertTrue(px > 0);
        assertEquals(String.valueOf(px), run("AppActivity.getStatusBarHeight()"));
    }

    @Test
    public void deviceIdIsAndroidId() {
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c5a7e21b04d68");
        assertEquals("9f3c5a7e21b04d68", run("AppActivity.getMyDeviceId()"));
    }

    @Test
    public void deviceIdFallsBackToKeptRandomId() {
        ContentResolver cr = act.getContentResolver();
        // An empty id and an all-zero id both give one kept 36-character id, the length of a UUID
        // string. An id with any other digit is returned unchanged.
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "");
        String kept = run("AppActivity.getMyDeviceId()");
        assertEquals(36, kept.length());
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "0000000000000000");
        assertEquals(kept, run("AppActivity.getMyDeviceId()"));
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "0000000000000010");
        assertEquals("0000000000000010", run("AppActivity.getMyDeviceId()"));
    }

    @Test
    public void channelFromManifest() {
        assertEquals("google", run("AppActivity.getChannel()"));
    }

    @Test
    public void installedAndSystemApps() {
        assertEquals("false", run("AppActivity.isAppInstalled(\"com.tencent.mm\")"));
        run("install com.tencent.mm");
        // The trailing word installs the package as a system app; a package that is not installed
        // counts as not system.
        run("install com.android.settings system");
        assertEquals("true", run("AppActivity.isAppInstalled(\"com.tencent.mm\")"));
        assertEquals("false", run("AppActivity.isSystemApp(\"com.tencent.mm\")"));
        assertEquals("true", run("AppActivity.isSystemApp(\"com.android.settings\")"));
        assertEquals("false", run("AppActivity.isSystemApp(\"com.example.missing\")"));
    }

    @Test
    public void systemAppExclusions() {
        // These three are installed as system apps yet must still report false.
        for (String pkg : new String[] {"com.android.browser", "com.android.camera2", "com.android.vending"}) {
            run("install " + pkg + " system");
            assertEquals(pkg, "false", run("AppActivity.isSystemApp(\"" + pkg + "\")"));
        }
    }

    @Test
    public void screenAndForeground() {
        // With the screen on, updateIsInForeGround leaves checkIsInForeGround false; with the
        // display off it turns true. gameOnHide and gameOnShow set and clear the static flag.
        assertEquals("true", run("AppActivity.isScreenOn()"));
        run("AppActivity.updateIsInForeGround()");
        assertEquals("false", run("AppActivity.checkIsInForeGround()"));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        assertEquals("false", run("AppActivity.isScreenOn()"));
        run("AppActivity.updateIsInForeGround()");
        assertEquals("true", run("AppActivity.checkIsInForeGround()"));
        run("AppActivity.gameOnHide()");
        assertTrue(AppActivity.isGameOnHide);
        run("AppActivity.gameOnShow()");
        assertFalse(AppActivity.isGameOnHide);
    }

    @Test
    public void vibrate() {
        ShadowVibrator vibrator = shadowOf((Vibrator) act.getSystemService(Vibrator.class));
        run("AppActivity.startVibrate(1)");
        // Mode 1 plays the pattern 200, 1000, 1000, 1000; modes 2 and 5 give single buzzes of 15
        // and 50 ms.
        assertArrayEquals(new long[] {200, 1000, 1000, 1000}, vibrator.getPattern());
        run("AppActivity.startVibrate(2)");
        assertEquals(15, vibrator.getMilliseconds());
        run("AppActivity.startVibrate(5)");
        assertEquals(50, vibrator.getMilliseconds());
        run("AppActivity.stopVibrate()");
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void reviewFlowAndStorePage() {
        // With false, only the log line appears. With true, nothing starts until an installed app
        // handles market: links, and that app then gets a details link for this app's package.
        run("AppActivity.requestReview(false)");
        assertTrue(logged("AppActivity", "start requestReview"));
        assertNull(started());
        run("AppActivity.requestReview(true)");
        assertNull(started());
        run("install com.taptap");
        ComponentName store = new ComponentName("com.taptap", "com.taptap.Store");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(store, filter);
        run("AppActivity.requestReview(true)");
        Intent market = started();
        assertEquals("com.taptap", market.getPackage());
        assertEquals("market://details?id=" + PKG, market.getDataString());
    }

    @Test
    public void crashlyticsGetsUserId() {
        run("AppActivity.crashlyticsSetUserId(\"user-42\")");
        assertEquals("user-42", FirebaseCrashlytics.getInstance().getUserId());
    }

    @Test
    public void batteryOptimization() {
        assertEquals("false", run("AppActivity.checkBatteryOptimizePermission()"));
        // The check follows PowerManager's ignoring state for the package. The apply call requests
        // the exemption with a package: URI, unlike Utils.applyBatteryOptimizeSetting, which opens
        // the general settings list.
        shadowOf(act.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PKG, true);
        assertEquals("true", run("AppActivity.checkBatteryOptimizePermission()"));
        run("AppActivity.applyBatteryOptimizePermission()");
        Intent request = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + PKG, request.getDataString());
    }

    @Test
    public void nativeLogAndFileMode() throws Exception {
        run("AppActivity.nativeLog(\"hello log\")");
        assertTrue(logged("AppActivity", "hello log"));
        // Creating the file at Utils.logFilePath switches logging to it, as
        // checkNeedOtherLogMethod requires.
        File file = new File(Utils.logFilePath);
        assertTrue(file.createNewFile());
        String line = "x".repeat(3600);
        try {
            // tempLog is emptied first. After one 3,600-character line the file is still empty,
            // and after a second it holds both lines with newlines, while neither reached logcat.
            LogUtil.tempLog = "";
            run("AppActivity.nativeLog(\"" + line + "\")");
            assertEquals("", Files.readString(file.toPath()));
            run("AppActivity.nativeLog(\"" + line + "\")");
            assertTrue(Files.readString(file.toPath()).contains(line + "\n" + line + "\n"));
            assertFalse(logged("AppActivity", line));
        }
        finally {
            // Removing the file and emptying tempLog send later logging back to logcat.
            file.delete();
            LogUtil.tempLog = "";
        }
    }

    @Test
    public void pauseResumeDestroy() {
        // Pause sends one actionScreenOnPause, and resume adds a Tenjin connect event after those
        // already seen. Destroy stores onDestroyTime and unregisters the screen receiver.
        run("pause");
        assertEquals(1, host.callbacks("actionScreenOnPause").size());
        List<String> tenjin = TenjinSDK.getInstance(act, "").events;
        int seen = tenjin.size();
        run("resume");
        assertTrue(tenjin.get(seen).startsWith("connect "));
        run("destroy");
        assertFalse(Utils.getUtilSharedPreferences().getString("onDestroyTime", "").isEmpty());
        assertTrue(shadowOf(act.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver() instanceof ScreenBroadcastReceiver));
    }

    @Test
    public void resultsReachOwners() {
        // Request code 1234 opens usage access settings, and a cancelled result for it reports the
        // usage-stats permission as denied.
        run("AppActivity.applyUsageStatsPermission(1234)");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
        run("result 1234 0");
        assertEquals(List.of("android.permission.PACKAGE_USAGE_STATS"), host.callbacks("onRequestPermissionsDenied"));
    }

    @Test
    public void locationPermissionGrantDenyNoMoreDialog() {
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // A denial with no rationale reports "true" and a denial with a rationale reports empty.
        // The grant reports empty to the granted callback.
        act.onRequestPermissionsResult(2000, coarse, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(coarse[0], true);
        act.onRequestPermissionsResult(2000, coarse, new int[] {PackageManager.PERMISSION_DENIED});
        act.onRequestPermissionsResult(2000, coarse, new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertEquals(List.of("true", ""), host.callbacks("onLocationPermissionsDenied"));
        assertEquals(List.of(""), host.callbacks("onLocationPermissionsGranted"));
    }

    @Test
    public void infoToJsEscapesEveryLineBreak() {
        Utils.InfoToJs("onTest", "a\r\nb\u2028c\u2029d\te");
        host.idle();
        List<String> code = CocosJavascriptJavaBridge.evaluated;
        assertTrue(code.get(code.size() - 1).endsWith("(\"onTest\",\"a\\r\\nb\\u2028c\\u2029d\\te\")"));
        assertEquals(List.of("a\r\nb\u2028c\u2029d\te"), host.callbacks("onTest"));
    }
}
