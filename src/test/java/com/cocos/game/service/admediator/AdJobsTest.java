/*
 * Drives the ad mediator through script calls on an AppHost with stub AdMob, AppLovin MAX and
 * IronSource SDKs, whose fill and mediation adapter are set through static switches. Before each
 * test, reset copies every instance field of a freshly constructed AdMediator onto the singleton
 * and restores the switches to filled AdMob defaults. Most tests start the host, call initAllAd
 * with a priority, poll with until() for the first load, then show ads and count callbacks and log
 * lines by tag. Between steps, "wait" commands let the host run pending work.
 */
package com.cocos.game.service.admediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.cocos.game.service.admediator.admob.AdMobSDKInterstitial;
import com.cocos.game.service.admediator.admob.AdMobSDKRewardInterstitial;
import com.cocos.game.service.admediator.admob.AppOpenManager;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    private static final String W = "com.cocos.game.service.admediator.AdMediatorWrapper.";
    private AppHost h;

    @Before
    public void reset() throws Exception {
        // AdMediator is a process-wide singleton: give it the fields of a fresh instance.
        Constructor<AdMediator> c = AdMediator.class.getDeclaredConstructor();
        c.setAccessible(true);
        AdMediator fresh = c.newInstance();
        for (Field f : AdMediator.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(AdMediator.getInstance(), f.get(fresh));
            }
        }
        FullScreenAd.fill = true;
        MaxRewardedAd.fill = true;
        ResponseInfo.mediationAdapter = "com.google.ads.mediation.admob.AdMobAdapter";
        AppOpenManager.handleSplashByAd = false;
    }

    private String w(String call) {
        return h.exec(W + call);
    }

    /**
     * Counts every callback recorded for the method so far in this test.
     */
    private int n(String method) {
        return h.callbacks(method).size();
    }

    /**
     * Returns the messages logged under the tag that contain part, in log order.
     */
    private static List<String> logs(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.contains(part)).collect(Collectors.toList());
    }

    /** Lets the main looper and the SDK's start thread run until cond holds (at most ~5 s). */
    private void until(BooleanSupplier cond) throws InterruptedException {
        // Sleeping gives the SDK's start thread time to progress, and idle runs the main-looper
        // tasks it posted. The final assertion fails the test if the condition never held within
        // the 500 rounds.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            h.idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    private void startAndLoad(String priority) throws InterruptedException {
        h = AppHost.start();
        w("initAllAd(\"" + priority + "\")");
        // Returns only once the first rewarded ad has loaded.
        until(() -> n("onRewardedVideoLoaded") == 1);
    }

    @Test
    public void initAllAdAdmobLoadsOnceTheSdkIsReady() throws Exception {
        h = AppHost.start();
        assertEquals("false", w("hasRewardVideoLoaded()"));
        // init runs before MobileAds has finished starting: it waits, then loads once.
        w("initAllAd(\"admob\")");
        until(() -> n("onRewardedVideoLoaded") == 1);
        h.exec("wait 2");
        // Waiting longer adds no load, so the init that waited for the SDK loaded exactly once.
        assertEquals(1, n("onRewardedVideoLoaded"));
        assertEquals(1, logs("AdMob", "RewardedAd").size());
        assertTrue(GoogleMobileAdsConsentManager.getInstance(h.activity()).canRequestAds());
        assertEquals("true", w("hasRewardVideoLoaded()"));
        // A second init empties the queue: a show before its load completes only waits for it.
        AdMediatorWrapper.initAllAd("admob");
        AdMediatorWrapper.showRewardAd();
        h.exec("wait 1");
        // The second init's load completes, bringing the count to 2, but the queued show only
        // waited for it and showed nothing.
        assertEquals(2, n("onRewardedVideoLoaded"));
        assertEquals(0, n("onRewardedVideoShown"));
    }

    @Test
    public void showRewardAdQueueRetriesAndReload() throws Exception {
        startAndLoad("admob");
        w("showRewardAd()");
        h.exec("wait 1");
        assertEquals(1, n("onRewardedVideoShown"));
        assertEquals(1, n("onRewarded"));
        assertEquals(1, n("onRewardedVideoClosed"));
        String paid = h.callbacks("onAdPaidEvent").get(0);
        // The revenue and adapter name come from the stub's paid event and
        // ResponseInfo.mediationAdapter.
        assertTrue(paid, paid.contains("\"adImpressionRevenue\":15000.0") && paid.contains("AdMobAdapter"));
        // The next ad loaded while the first showed; the shown one left the queue on dismiss,
        // so index 0 is now the fresh ad and shows.
        assertEquals(2, n("onRewardedVideoLoaded"));
        assertEquals("true", w("hasRewardVideoLoaded()"));
        w("reloadRewardAds()");
        h.exec("wait 1");
        // Reloading while an ad is already queued starts no load.
        assertEquals(2, n("onRewardedVideoLoaded"));

        // Loads start failing: the load made on show and five retries, then one report.
        FullScreenAd.fill = false;
        w("showRewardAd()");
        h.exec("wait 1");
        // The queued ad still shows. The load started by the show then fails along with five
        // retries, giving 6 no-fill logs, a single failure report, and an empty queue.
        assertEquals(2, n("onRewardedVideoShown"));
        assertEquals(6, logs("AdMob", "no fill").size());
        assertEquals(1, n("onRewardedVideoFailedToLoad"));
        assertEquals("false", w("hasRewardVideoLoaded()"));

        // reloadRewardAds loads again; the success resets the count, so the next run of failures
        // again gets five retries.
        FullScreenAd.fill = true;
        w("reloadRewardAds()");
        h.exec("wait 1");
        assertEquals(3, n("onRewardedVideoLoaded"));
        FullScreenAd.fill = false;
        w("showRewardAd()");
        h.exec("wait 1");
        // After the successful reload resets the count, another 1 + 5 failures bring the total to
        // 12 and a second report.
        assertEquals(12, logs("AdMob", "no fill").size());
        assertEquals(2, n("onRewardedVideoFailedToLoad"));
    }

    @Test
    public void failedShowDropsTheQueuedAd() throws Exception {
        startAndLoad("admob");
        // With the activity finished the show fails, and the queued ad is dropped instead of kept.
        h.activity().finish();
        w("showRewardAd()");
        h.exec("wait 1");
        assertEquals(0, n("onRewardedVideoShown"));
        assertEquals("false", w("hasRewardVideoLoaded()"));
        w("reloadRewardAds()");
        h.exec("wait 1");
        assertEquals(2, n("onRewardedVideoLoaded"));
        w("showRewardAd()"); // fails again; the next show loads anew
        h.exec("wait 1");
        w("showRewardAd()");
        h.exec("wait 1");
        // The reload made the count 2; the second failed show dropped that ad, so the next show
        // had to load anew, making 3.
        assertEquals(3, n("onRewardedVideoLoaded"));
    }

    @Test
    public void adColonyAdRewardsAndReloadsOnClose() throws Exception {
        // With the AdColony adapter, the logs show the next load only after dismissal, and one
        // show yields two onRewarded callbacks.
        ResponseInfo.mediationAdapter = "com.google.ads.mediation.adcolony.AdColonyMediationAdapter";
        startAndLoad("admob");
        w("showRewardAd()");
        h.exec("wait 1");
        List<String> events = logs("AdMob", "RewardedAd");
        assertTrue(events.toString(), events.get(1).endsWith("shown") && events.get(2).endsWith("dismissed")
                && events.get(3).endsWith("loaded"));
        assertEquals(2, n("onRewarded"));
        assertEquals(1, n("onRewardedVideoClosed"));
        assertEquals(2, n("onRewardedVideoLoaded"));
    }

    @Test
    public void initAllAdMaxGoesThroughMaxSdk() throws Exception {
        startAndLoad("max");
        assertEquals("true", w("hasRewardVideoLoaded()"));
        w("showRewardAd()");
        h.exec("wait 1");
        assertEquals(1, n("onRewardedVideoShown"));
        assertEquals(1, n("onRewarded"));
        assertEquals(1, n("onRewardedVideoClosed"));
        String paid = h.callbacks("onAdPaidEvent").get(0);
        assertTrue(paid, paid.contains("\"adNetwork\":\"AppLovin\"") && paid.contains("15000.0"));
        assertEquals(2, n("onRewardedVideoLoaded"));
        // The MAX path logs nothing under the AdMob tag.
        assertEquals(0, logs("AdMob", "RewardedAd").size());

        MaxRewardedAd.fill = false;
        w("showRewardAd()");
        h.exec("wait 1");
        // The same pattern of one load plus five retries appears under the AppLovin tag.
        assertEquals(6, logs("AppLovin", "no fill").size());
        assertEquals(1, n("onRewardedVideoFailedToLoad"));
        MaxRewardedAd.fill = true;
        w("reloadRewardAds()");
        h.exec("wait 1");
        assertEquals(3, n("onRewardedVideoLoaded"));
        w("runAdTest()");
        // With max as the priority, runAdTest opens MAX's mediation debugger.
        assertEquals(1, logs("AppLovin", "mediation debugger opened").size());
    }

    @Test
    public void appOpenAdShowsOnlyWhileAPriorityIsSaved() throws Exception {
        h = AppHost.start();
        w("configureAdmob()");
        w("showSplashAd()");
        h.exec("wait 1");
        // Without a saved splash priority, showSplashAd shows nothing.
        assertEquals(0, logs("AdMob", "AppOpenAd").size());
        w("saveSplashAdLocal(\"admob\")");
        w("showSplashAd()");
        h.exec("wait 1");
        assertEquals(1, logs("AdMob", "AppOpenAd YOUR_APP_OPEN_AD_UNIT_ID shown").size());
        assertEquals(1, logs("AdMob", "AppOpenAd YOUR_APP_OPEN_AD_UNIT_ID dismissed").size());
        // The flag is false again once the app-open ad is dismissed.
        assertEquals(false, AppOpenManager.handleSplashByAd);
        w("removeSplashAdLocal()");
        w("showSplashAd()");
        h.exec("wait 1");
        // After the priority is removed, no further app-open ad is shown.
        assertEquals(1, logs("AdMob", "AppOpenAd YOUR_APP_OPEN_AD_UNIT_ID shown").size());
    }

    @Test
    public void adInspectorAndIronSourceLifecycle() throws Exception {
        startAndLoad("admob");
        w("runAdTest()");
        h.exec("wait 1");
        assertEquals(1, logs("AdMob", "ad inspector opened").size());
        assertEquals(1, logs("AdMob", "ad inspector closed").size());
        h.exec("pause");
        h.exec("resume");
        assertEquals(1, logs("IronSource", "onPause AppActivity").size());
        // Pause is forwarded exactly once; resume may also have been logged at start, so at least
        // one is required.
        assertTrue(logs("IronSource", "onResume AppActivity").size() >= 1);
    }

    @Test
    public void interstitialsLoadShowAndReload() throws Exception {
        h = AppHost.start();
        AdMobSDKInterstitial interstitial = new AdMobSDKInterstitial(h.activity());
        AdMobSDKRewardInterstitial rewardInterstitial = new AdMobSDKRewardInterstitial(h.activity());
        interstitial.initAd();
        rewardInterstitial.initAd();
        h.exec("wait 1");
        assertTrue(interstitial.hasAdLoaded() && rewardInterstitial.hasAdLoaded());
        assertEquals(1, n("onRewardedInterstitialLoaded"));
        interstitial.showAd();
        rewardInterstitial.showAd();
        h.exec("wait 1");
        assertEquals(1, n("onInterstitialAdClosed"));
        // The plain interstitial has loaded again after it closed.
        assertTrue(interstitial.hasAdLoaded());
        assertEquals(1, n("onRewardedInterstitialOnRewarded"));
        assertEquals(0, n("onRewardedInterstitialError"));
        assertEquals(2, n("onRewardedInterstitialLoaded"));
        assertTrue(rewardInterstitial.hasAdLoaded()); // loaded on reward, kept at dismissal
        h.activity().finish();
        // With the activity finished, this show fails with an error callback.
        rewardInterstitial.showAd();
        h.exec("wait 1");
        assertEquals(1, n("onRewardedInterstitialError"));
        rewardInterstitial.showAd(); // the next show loads anew
        h.exec("wait 1");
        assertTrue(rewardInterstitial.hasAdLoaded());
    }

    @Test
    public void initAllAdPriorityWinsOverTheStoredOne() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.shikudo.focusplant.shared_preferences", Context.MODE_PRIVATE);
        // Commits the MAX priority synchronously under the key and file the mediator reads, so the
        // host start below sees it.
        prefs.edit().putString("adMediatorKeyEn", "max").commit();
        h = AppHost.start();
        h.exec("wait 1");
        // The stored priority configured MAX at the start.
        assertEquals(1, logs("AppLovin", "SDK initialized").size());
        w("initAllAd(\"admob\")");
        w("runAdTest()");
        assertEquals(1, logs("AdMob", "ad inspector opened").size());
        assertEquals(0, logs("AppLovin", "mediation debugger").size());
        // The explicit admob priority wins: runAdTest opens the AdMob inspector and the priority
        // is saved as admob.
        assertEquals("admob", prefs.getString("priorityStr", null));
    }
}
