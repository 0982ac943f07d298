// Stand-in base of AdMob's full-screen ad formats: a load fills (or, while `fill` is false, fails with no fill)
// after a post to the main looper; a show runs showed, impression, paid value, reward, then dismissed; an ad shows once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    public static boolean fill = true;
    private final String adUnitId;
    private final long valueMicros;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback = new FullScreenContentCallback();
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId, long valueMicros) {
        this.adUnitId = adUnitId;
        this.valueMicros = valueMicros;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    protected static <T extends FullScreenAd> void deliver(T ad, AdLoadCallback<T> cb) {
        boolean filled = fill;
        post(() -> {
            Log.i("AdMob", ad.getClass().getSimpleName() + " " + ad.getAdUnitId() + (filled ? " loaded" : " no fill"));
            if (filled) {
                cb.onAdLoaded(ad);
            }
            else {
                cb.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback c) {
        callback = c != null ? c : new FullScreenContentCallback();
    }

    public void setOnPaidEventListener(OnPaidEventListener l) {
        paidListener = l;
    }

    protected void present(Activity activity, OnUserEarnedRewardListener reward) {
        FullScreenContentCallback c = callback;
        post(() -> {
            if (shown || activity == null || activity.isFinishing() || activity.isDestroyed()) {
                c.onAdFailedToShowFullScreenContent(shown ? new AdError(1, "The ad has already been shown.")
                        : new AdError(3, "The ad can not be shown when app is not in foreground."));
                return;
            }
            shown = true;
            Log.i("AdMob", getClass().getSimpleName() + " " + adUnitId + " shown");
            c.onAdShowedFullScreenContent();
            c.onAdImpression();
            if (paidListener != null) {
                // The paid value is fixed for each format and is always estimated in USD, while
                // AdMob reports the value and precision the ad network gives.
                paidListener.onPaidEvent(new AdValue(AdValue.ESTIMATED, "USD", valueMicros));
            }
            if (reward != null) {
                reward.onUserEarnedReward(new RewardItem("reward", 1));
            }
            // The dismissal is posted right after the show, with no user action, while AdMob calls
            // onAdDismissedFullScreenContent only when the user closes the ad.
            post(() -> {
                Log.i("AdMob", getClass().getSimpleName() + " " + adUnitId + " dismissed");
                c.onAdDismissedFullScreenContent();
            });
        });
    }
}
