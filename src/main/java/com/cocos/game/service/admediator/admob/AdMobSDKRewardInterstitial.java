/*
 * Manages a single AdMob rewarded interstitial, with the same isLoading and isLoaded guard as the
 * plain interstitial plus reward tracking. showAd plays the ready ad with a listener that records
 * the reward, notifies AdMediatorWrapper and loads the next ad right away. On dismissal the
 * callback calls loadAd and reports onRewardedInterstitialError when no reward was recorded. A
 * shown ad is therefore reported either through onRewardedInterstitialOnRewarded or through the
 * error callback.
 */
package com.cocos.game.service.admediator.admob;

import com.cocos.game.AppActivity;
import com.cocos.game.LogUtil;
import com.cocos.game.service.admediator.AdMediatorWrapper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public class AdMobSDKRewardInterstitial {
    private AppActivity appActivity;
    private static final String TAG = "AdMobSDKRewardInterstitial";
    private String unitId = "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID";
    /**
     * The one ready ad. It is replaced by each successful load, and cleared on show, on reward, on
     * show failure and on load failure.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;

    private boolean isLoaded = false;
    private boolean isLoading = false;
    /**
     * Set by the reward listener during a show and read when the ad is dismissed. It is reset
     * before each show and after each dismissal, so a reward does not carry over to the next show.
     */
    private boolean isRewardEarned = false;

    public AdMobSDKRewardInterstitial(AppActivity activity) {
        appActivity = activity;
    }

    /**
     * Needs both the reference and isLoaded, since the show, reward and failure callbacks clear
     * the reference on their own.
     */
    public boolean hasAdLoaded() {
        if (rewardedInterstitialAd == null) {
            return false;
        }

        return isLoaded;
    }

    public void initAd() {
        LogUtil.i(TAG, "initAd.");
        loadAd();
    }

    /**
     * Returns at once while a request is pending or an ad is loaded. Calls from the reward
     * listener, the dismissal callback and showAd therefore collapse into one request.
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

                    RewardedInterstitialAd.load(appActivity, unitId, adRequest,
                            new RewardedInterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(RewardedInterstitialAd ad) {
                                    LogUtil.d(TAG, "Ad was loaded.");
                                    // Each successful load replaces the reference. The dismissal
                                    // callback compares against this ad so it does not clear a
                                    // newer one.
                                    rewardedInterstitialAd = ad;
                                    isLoaded = true;
                                    isLoading = false;

                                    AdMediatorWrapper.onRewardedInterstitialLoaded();

                                    rewardedInterstitialAd.setFullScreenContentCallback(
                                            new FullScreenContentCallback() {
                                                @Override
                                                public void onAdClicked() {
                                                    // Called when a click is recorded for an ad.
                                                    LogUtil.d(TAG, "Ad was clicked.");
                                                }

                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    // Called when ad is dismissed.
                                                    LogUtil.d(TAG, "Ad dismissed fullscreen content.");
                                                    // If the reward already started a load, isLoading
                                                    // or isLoaded makes this loadAd a no-op, so only one
                                                    // request goes out. An ad that load brought is kept.
                                                    if (rewardedInterstitialAd == ad) {
                                                        rewardedInterstitialAd = null;
                                                    }
                                                    loadAd();
                                                    // A dismissal with no reward recorded is reported as
                                                    // an error, so the caller treats the show as
                                                    // unrewarded.
                                                    if (!isRewardEarned) {
                                                        AdMediatorWrapper.onRewardedInterstitialError();
                                                    }

                                                    isRewardEarned = false;
                                                }

                                                @Override
                                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                    LogUtil.e(TAG, "Ad failed to show fullscreen content.");
                                                    // With the reference null and isLoaded cleared,
                                                    // hasAdLoaded reports false and the next showAd loads.
                                                    rewardedInterstitialAd = null;
                                                    isLoaded = false;
                                                    AdMediatorWrapper.onRewardedInterstitialError();
                                                }

                                                @Override
                                                public void onAdImpression() {
                                                    // Called when an impression is recorded for an ad.
                                                    LogUtil.d(TAG, "Ad recorded an impression.");
                                                }

                                                @Override
                                                public void onAdShowedFullScreenContent() {
                                                    // Called when ad is shown.
                                                    LogUtil.d(TAG, "Ad showed fullscreen content.");
                                                    // Clearing both here keeps hasAdLoaded false while
                                                    // the ad is on screen. The next load is started by
                                                    // the reward listener or by the dismissal, not here.
                                                    isLoaded = false;
                                                    rewardedInterstitialAd = null;
                                                }
                                            });
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // Load failures are only logged: nothing goes to
                                    // AdMediatorWrapper and no retry is scheduled.
                                    LogUtil.d(TAG, loadAdError.toString());
                                    rewardedInterstitialAd = null;
                                    isLoaded = false;
                                    isLoading = false;
                                }
                            });
                }
            });
        }
    }

    /**
     * Shows only when both isLoaded and the reference are set; otherwise it requests a load.
     */
    public void showAd() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded && rewardedInterstitialAd != null) {
                    // Cleared right before each show so the dismissal check sees only a reward
                    // from this show.
                    isRewardEarned = false;
                    rewardedInterstitialAd.show(appActivity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            LogUtil.i(TAG, "User earned reward.");
                            isRewardEarned = true;
                            // onAdShowedFullScreenContent has already cleared isLoaded, so the
                            // loadAd below sends its request while this ad is still on screen.
                            rewardedInterstitialAd = null;

                            AdMediatorWrapper.onRewardedInterstitialOnRewarded();
                            loadAd();
                        }
                    });

                } else {
                    LogUtil.d(TAG, "The rewardInterstitial wasn't loaded yet.");
                    loadAd();
                }
            }
        });
    }
}
