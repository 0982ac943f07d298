/*
 * configureSdk must run first: its init callback marks the SDK ready and replays an init() that
 * came too early, which then posts loadRewardedAd to the UI thread. One MaxRewardedAd, made on the
 * first load, has this object as both listener and revenue listener. Load, show, reward and
 * revenue callbacks therefore land here and are forwarded to AdMediatorWrapper or the script.
 * isLoading keeps loads from overlapping, and the retry counter resets only on a successful load.
 */
package com.cocos.game.service.admediator.max;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.cocos.game.FirebaseLogEventParamObject;
import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.cocos.game.service.admediator.AdMediatorWrapper;

/**
 * Wraps AppLovin MAX rewarded video the way AdMobSDK wraps AdMob: loading starts once the SDK is
 * initialized (an earlier init() waits for it), a failed load is retried up to reloadLimitTimes
 * before the script hears onRewardedVideoFailedToLoad, and the next ad loads when one closes.
 */
public class MaxSdk implements MaxRewardedAdListener, MaxAdRevenueListener {
    private static final String TAG = "MaxSdk";
    private final Activity mActivity;
    private final String unitId = "YOUR_MAX_REWARDED_AD_UNIT_ID";
    private MaxRewardedAd rewardedAd;
    /**
     * Set just before loadAd and cleared only by onAdLoaded or onAdLoadFailed, so a load requested
     * while one is pending is skipped.
     */
    private boolean isLoading = false;
    private boolean isSdkInitSuccess = false;
    /**
     * Records an init() that arrived before SDK initialization finished; the init callback
     * consumes it once.
     */
    private boolean needLoadAfterInit = false;
    private int currentReloadTimes = 0;
    /**
     * The first load plus five retries: six failures in a row before the script is told.
     */
    private final int reloadLimitTimes = 5;

    public MaxSdk(Activity activity) {
        mActivity = activity;
    }

    public void configureSdk() {
        LogUtil.d(TAG, "configureSdk");
        AppLovinSdk sdk = AppLovinSdk.getInstance(mActivity);
        sdk.setMediationProvider("max");
        sdk.initializeSdk(configuration -> {
            isSdkInitSuccess = true;
            if (needLoadAfterInit) {
                needLoadAfterInit = false;
                init();
            }
        });
    }

    public void init() {
        LogUtil.d(TAG, "init");
        if (isSdkInitSuccess) {
            mActivity.runOnUiThread(this::loadRewardedAd);
        } else {
            needLoadAfterInit = true;
        }
    }

    private void loadRewardedAd() {
        if (isLoading) {
            return;
        }
        // Built on the first load and reused, so the listeners are attached only once.
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(unitId, mActivity);
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);
        }
        isLoading = true;
        rewardedAd.loadAd();
    }

    public boolean hasRewardVideoLoaded() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    /**
     * Without a ready ad nothing is shown on this call; a load starts instead.
     */
    public void showRewardVideo() {
        mActivity.runOnUiThread(() -> {
            if (hasRewardVideoLoaded()) {
                rewardedAd.showAd();
            } else {
                LogUtil.d(TAG, "The rewarded ad wasn't loaded yet.");
                loadRewardedAd();
            }
        });
    }

    /**
     * Does nothing while an ad is ready or loading, or before init has created the ad.
     */
    public void reloadRewardAds() {
        // Checked on the calling thread; loadRewardedAd checks isLoading again on the UI thread.
        if (rewardedAd == null || hasRewardVideoLoaded() || isLoading) {
            return;
        }
        mActivity.runOnUiThread(this::loadRewardedAd);
    }

    public void adTest(Context context) {
        AppLovinSdk.getInstance(context).showMediationDebugger();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        LogUtil.d(TAG, "onAdLoaded: " + ad.getNetworkName());
        isLoading = false;
        currentReloadTimes = 0;
        AdMediatorWrapper.onADLoad();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        LogUtil.e(TAG, "onAdLoadFailed " + error.getCode() + " " + error.getMessage() + ", reloadTimes: " + currentReloadTimes);
        isLoading = false;
        // Trace: failures that find currentReloadTimes at 0 to 4 each retry and count up, and the
        // sixth failure finds 5 and notifies the script. The counter is not reset here, so after
        // giving up, every further failed load notifies at once until a load succeeds.
        if (currentReloadTimes < reloadLimitTimes) {
            currentReloadTimes += 1;
            mActivity.runOnUiThread(this::loadRewardedAd);
        } else {
            Utils.InfoToJs("onRewardedVideoFailedToLoad", "");
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        AdMediatorWrapper.onADShow();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        LogUtil.e(TAG, "onAdDisplayFailed " + error.getCode() + " " + error.getMessage());
        // Only a new load follows; the script gets no callback for this failure.
        loadRewardedAd();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // The next load starts before the script hears of the close.
        loadRewardedAd();
        AdMediatorWrapper.onADClosed();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        LogUtil.d(TAG, "onAdClicked");
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        LogUtil.d(TAG, "onUserRewarded: " + reward.getLabel() + " amount: " + reward.getAmount());
        AdMediatorWrapper.onReward();
    }

    /**
     * MAX reports revenue in USD; it is sent in micros like AdMob's paid value.
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        FirebaseLogEventParamObject firebaseLogEventParamObject = new FirebaseLogEventParamObject();
        firebaseLogEventParamObject.advertisingID = ad.getAdUnitId();
        firebaseLogEventParamObject.adNetwork = ad.getNetworkName();
        // Dollars to micros: 0.0025 becomes 2500, and the rounded long is stored in the double
        // field. countryCode, date and currency stay null.
        firebaseLogEventParamObject.adImpressionRevenue = Math.round(ad.getRevenue() * 1000000);
        firebaseLogEventParamObject.precisionType = ad.getRevenuePrecision();
        AdMediatorWrapper.onAdPaidEvent(firebaseLogEventParamObject);
    }
}
