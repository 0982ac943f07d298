// Stand-in for AppLovin MAX's MaxRewardedAd: a load fills (or, while `fill` is false, fails) after a post to
// the main looper; a show displays the loaded ad once: displayed, revenue, reward, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    public static boolean fill = true;
    private final String adUnitId;
    private final Activity activity;
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    /**
     * Makes a new object on every call, whereas AppLovin MAX returns one shared instance per ad
     * unit id.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        // The static fill flag is read when loadAd is called, not when the post runs. Every fill
        // has a fixed network and a revenue of 0.015.
        boolean filled = fill;
        post(() -> {
            Log.i("AppLovin", "MaxRewardedAd " + adUnitId + (filled ? " loaded" : " no fill"));
            if (filled) {
                ad = new MaxAd(adUnitId, "AppLovin", 0.015);
                listener.onAdLoaded(ad);
            }
            else {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxAd shown = ad;
        ad = null;
        post(() -> {
            if (shown == null || activity.isFinishing() || activity.isDestroyed()) {
                listener.onAdDisplayFailed(shown, new MaxError(-23, "Attempting to show ad that is not ready"));
                return;
            }
            Log.i("AppLovin", "MaxRewardedAd " + adUnitId + " displayed");
            listener.onAdDisplayed(shown);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(shown);
            }
            listener.onUserRewarded(shown, new MaxReward("reward", 1));
            post(() -> {
                Log.i("AppLovin", "MaxRewardedAd " + adUnitId + " hidden");
                listener.onAdHidden(shown);
            });
        });
    }
}
