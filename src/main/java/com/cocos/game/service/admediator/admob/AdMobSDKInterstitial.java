/*
 * Keeps at most one AdMob interstitial in mInterstitialAd. loadAd requests one on the UI thread
 * unless a load is pending or an ad is ready, and showAd plays the ad or, if none is ready, starts
 * a load. The full-screen callback clears the ad as soon as it shows and loads the next one on
 * dismissal. Close and error events are reported to AdMediatorWrapper.
 */
package com.cocos.game.service.admediator.admob;

import androidx.annotation.NonNull;

import com.cocos.game.AppActivity;
import com.cocos.game.LogUtil;
import com.cocos.game.service.admediator.AdMediatorWrapper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdMobSDKInterstitial {
    private AppActivity appActivity;
    private static final String TAG = "AdMobSDKInterstitial";
    private String unitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Holds the loaded ad from onAdLoaded until it is shown or a load fails; null means nothing
     * can be shown.
     */
    private InterstitialAd mInterstitialAd;

    private boolean isLoaded = false;
    private boolean isLoading = false;

    public AdMobSDKInterstitial(AppActivity activity) {
        appActivity = activity;
    }

    /**
     * Requires both the reference and isLoaded. After a show the reference is null, so this
     * returns false until a new load completes.
     */
    public boolean hasAdLoaded() {
        if (mInterstitialAd == null) {
            return false;
        }

        return isLoaded;
    }

    public void initAd() {
        loadAd();
    }

    /**
     * isLoading is set before the UI-thread post, so a second call made before the request starts
     * returns at the first check. If an ad is already loaded, nothing happens.
     */
    public void loadAd() {
        if (isLoading) {
            return;
        }

        if (!isLoaded) {
            isLoading = true;
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest adRequest = new AdRequest.Builder().build();

                    InterstitialAd.load(appActivity,unitId, adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    LogUtil.d(TAG, "onAdLoaded");
                                    mInterstitialAd = interstitialAd;
                                    isLoaded = true;
                                    isLoading = false;

                                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            LogUtil.d(TAG, "The ad was dismissed.");
                                            AdMediatorWrapper.onInterstitialAdClosed();
                                            // Reloading on dismissal means the next interstitial
                                            // request begins only after the player closes this
                                            // one.
                                            loadAd();
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            LogUtil.d(TAG, "The ad failed to show.");
                                            // A show failure leaves mInterstitialAd and isLoaded
                                            // untouched, so the same ad is still eligible for the
                                            // next showAd.
                                            AdMediatorWrapper.onInterstitialAdError();
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when fullscreen content is shown.
                                            // Make sure to set your reference to null so you don't
                                            // show it a second time.
                                            mInterstitialAd = null;
                                            isLoaded = false;
                                            LogUtil.d(TAG, "The ad was shown.");
                                        }
                                    });
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    LogUtil.e(TAG, "onAdFailedToLoad error : " + loadAdError);
                                    mInterstitialAd = null;
                                    isLoaded = false;
                                    isLoading = false;
                                    // Failures are reported but not retried; the next loadAd or
                                    // showAd call starts a new request.
                                    AdMediatorWrapper.onInterstitialAdError();
                                }
                            });
                }
            });
        }
    }

    /**
     * When nothing is ready, it falls back to loadAd, which skips the request if one is already
     * pending.
     */
    public void showAd() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded && mInterstitialAd != null) {
                    mInterstitialAd.show(appActivity);
                } else {
                    LogUtil.d(TAG, "The interstitial wasn't loaded yet.");
                    loadAd();
                }
            }
        });
    }
}
