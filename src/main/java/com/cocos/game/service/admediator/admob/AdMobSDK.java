/*
 * Wraps Google Mobile Ads rewarded video for the game. configureSdk, optionally after UMP consent,
 * initializes MobileAds on a background thread. init either starts loading right away or sets
 * needLoadAfterInit so that the completion callback calls init again. Each loaded ad is appended
 * to rewardedAdList, a queue whose head is what showRewardVideo plays. Per-ad paid and full-screen
 * callbacks forward events to AdMediatorWrapper, remove the head on close or show failure, and
 * start the next load. The isLoaded and isLoading flags are shared by the load callbacks, the show
 * path and reloadRewardAds, which use them to skip new requests while one is pending or an ad is
 * ready.
 */
package com.cocos.game.service.admediator.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cocos.game.FirebaseLogEventParamObject;
import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.cocos.game.service.admediator.AdMediatorWrapper;
import com.cocos.game.service.admediator.GoogleMobileAdsConsentManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.FormError;
import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.Map;

public class AdMobSDK {
    private static final String TAG = "AdMobSDK";
    private Activity mActivity;
    /**
     * Queue of loaded rewarded ads, shown oldest first. It stays null until initRewardAdList runs,
     * and an ad that finishes loading while it is null is dropped rather than queued.
     */
    private ArrayList<RewardedAd> rewardedAdList;
    private final String unitId;
    /**
     * Assigned only when configureSdk(true) runs; it gates SDK initialization on consent.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    public AdMobSDK(Activity activity) {
        unitId = "YOUR_REWARDED_AD_UNIT_ID";

        mActivity = activity;
    }

    /**
     * Set on each successful load. Cleared when an ad is shown, or on a show failure that leaves
     * the queue empty. hasRewardVideoLoaded and showRewardVideo both test it.
     */
    private boolean isLoaded = false;
    /**
     * True from the start of loadRewardedAd until either load callback runs. reloadRewardAds and
     * showRewardVideo skip starting another load while it is set.
     */
    private boolean isLoading = false;
    /**
     * Set by the MobileAds initialization callback; init reads it to decide whether loading can
     * start now.
     */
    private boolean isSdkInitSuccess = false;
    /**
     * Records an init call made before the SDK finished initializing, so the completion callback
     * can replay it once.
     */
    private boolean needLoadAfterInit = false;

    /**
     * Replaces the queue with a new empty list, dropping any queued ads and clearing isLoaded, then
     * starts a load. Until this first runs the list is null, so hasRewardVideoLoaded reports false
     * and reloadRewardAds does nothing.
     */
    private void initRewardAdList() {
        rewardedAdList = new ArrayList<RewardedAd>();
        isLoaded = false;

        loadRewardedAd();
    }

    /**
     * Recognizes an AdColony-mediated ad by a case-insensitive substring match on the mediation
     * adapter class name. A null ad or a null adapter name counts as not AdColony. The result
     * decides whether the replacement load happens when the ad shows or when it closes.
     */
    private boolean isAdcolonyAd(RewardedAd rewardedAd) {
        if (rewardedAd == null) {
            return false;
        }
        ResponseInfo responseInfo = rewardedAd.getResponseInfo();
        String network = responseInfo.getMediationAdapterClassName();
        if (network != null && network.toLowerCase().contains("adcolony")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests one rewarded ad with a default AdRequest; the callback either queues and wires the
     * ad or retries. It sets isLoading without checking it, so duplicate checks are left to
     * callers such as reloadRewardAds and showRewardVideo.
     */
    private void loadRewardedAd() {
        isLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(mActivity, unitId, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        LogUtil.e(TAG, "onRewardedVideoAdFailedToLoad " + loadAdError);
                        LogUtil.d(TAG, "onRewardedVideoAdFailedToLoad reloadTimes :" + currentReloadTimes);

                        isLoading = false;
                        isLoaded = false;

                        // Retries up to reloadLimitTimes in a row. With the limit of 5, a first
                        // failure at count 0 retries and makes the count 1. The sixth consecutive
                        // failure, at count 5, stops retrying and reports
                        // onRewardedVideoFailedToLoad through Utils.InfoToJs.
                        if (currentReloadTimes < reloadLimitTimes) {
                            currentReloadTimes += 1;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadRewardedAd();
                                }
                            });
                        } else {
                            Utils.InfoToJs("onRewardedVideoFailedToLoad", "");
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull final RewardedAd ad) {
                        LogUtil.d(TAG, "onRewardedVideoAdLoaded: " + ad.getResponseInfo().getMediationAdapterClassName());

                        isLoading = false;
                        isLoaded = true;
                        // A success clears the consecutive-failure count, so a later run of
                        // failures gets the full five retries again.
                        currentReloadTimes = 0;

                        AdMediatorWrapper.onADLoad();

                        // Forwards the revenue of each paid event to AdMediatorWrapper, together
                        // with the ad unit, adapter name and precision. The value is in micros of
                        // the currency, for example 1500 means 0.0015.
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue value) {
                                LogUtil.d(TAG, String.format(
                                        "Paid event of value %d microcents in currency %s of precision %s%n occurred"
                                                + " for ad unit %s from ad network %s.",
                                        value.getValueMicros(),
                                        value.getCurrencyCode(),
                                        value.getPrecisionType(),
                                        ad.getAdUnitId(),
                                        ad.getResponseInfo().getMediationAdapterClassName()));

                                FirebaseLogEventParamObject firebaseLogEventParamObject = new FirebaseLogEventParamObject();
                                firebaseLogEventParamObject.advertisingID = ad.getAdUnitId();
                                firebaseLogEventParamObject.adNetwork = ad.getResponseInfo().getMediationAdapterClassName();
                                firebaseLogEventParamObject.adImpressionRevenue = value.getValueMicros();
                                firebaseLogEventParamObject.precisionType = String.valueOf(value.getPrecisionType());
                                AdMediatorWrapper.onAdPaidEvent(firebaseLogEventParamObject);
                            }
                        });
                        ad.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                LogUtil.d(TAG, "onAdClicked");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                LogUtil.d(TAG, "onRewardedAdClosed");

                                // For AdColony ads the replacement load and the reward callback
                                // both happen here on close rather than on show.
                                if (isAdcolonyAd(ad)) {
                                    // AdColony ads are reloaded only after they are closed
                                    loadRewardedAd();
                                    LogUtil.d("Focus", "onRewardedAdClosed Adcolony onReward");
                                    AdMediatorWrapper.onReward();
                                }

                                // The closed ad is taken to be the head of the queue, since
                                // showRewardVideo shows index 0. isLoaded is not restored here, so
                                // a remaining queued ad counts as ready only after the next load
                                // succeeds.
                                if (rewardedAdList != null) {
                                  rewardedAdList.remove(0);
                                }
                                AdMediatorWrapper.onADClosed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when ad fails to show.
                                LogUtil.d(TAG, "onRewardedAdFailedToShow error : " + adError);
                                // Drops the failed ad so the next show does not retry it. isLoaded
                                // stays true only while another ad is queued.
                                if (rewardedAdList != null) {
                                  rewardedAdList.remove(0);
                                  isLoaded = !rewardedAdList.isEmpty();
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                LogUtil.d(TAG, "onAdImpression");
                            }

                            // On show, isLoaded is cleared first so hasRewardVideoLoaded reports
                            // false while the ad is on screen. A non-AdColony ad then starts its
                            // replacement load at once. The shown ad stays at the queue head until
                            // it is dismissed.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                isLoaded = false;
                                LogUtil.d(TAG, "onAdShowedFullScreenContent");
                                // AdColony ads are reloaded on close instead
                                if (!isAdcolonyAd(ad)) {
                                    loadRewardedAd();
                                }
                                AdMediatorWrapper.onADShow();
                            }
                        });

                        // Appending means several completed loads can queue more than one ad.
                        if (rewardedAdList != null) {
                          rewardedAdList.add(ad);
                        }
                    }
                });
    }

    /**
     * Opens the Ad Inspector for the given context, posted to the UI thread of Utils.appActivity.
     * The close listener only logs, and it logs a null error on a normal close.
     */
    public void adTest(Context context) {
        Utils.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileAds.openAdInspector(context, new OnAdInspectorClosedListener() {
                    @Override
                    public void onAdInspectorClosed(@Nullable AdInspectorError error) {
                        // Error will be non-null if ad inspector closed due to an error.
                        LogUtil.e(TAG, "ad Test err: " + error);
                    }
                });
            }
        });
    }

    /**
     * Forces a fresh load when nothing is ready or pending. It returns early if an ad is loaded, a
     * request is in flight, or the queue has not been created. Otherwise it drops the head ad, if
     * any, and posts loadRewardedAd to the UI thread.
     */
    public void reloadRewardAds() {
        LogUtil.d(TAG, "reloadRewardAds isLoaded: " + isLoaded + ", isLoading: " + isLoading);
        if (isLoaded || isLoading) {
            return;
        }

        if (rewardedAdList == null) {
          return;
        }

        if (rewardedAdList.size() > 0) {
            rewardedAdList.remove(0);
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRewardedAd();
            }
        });
    }

    /**
     * Reports ready only when the queue exists, is non-empty and isLoaded is set. A queued ad left
     * after a show therefore yields false until a new load sets isLoaded.
     */
    public boolean hasRewardVideoLoaded() {
        if (rewardedAdList == null) {
          return false;
        }

        if (rewardedAdList.size() == 0) {
            return false;
        }

        LogUtil.d(TAG, "isLoaded " + isLoaded);
        return isLoaded;
    }

    /**
     * Shows the head of the queue on the UI thread when isLoaded is set, with a listener that
     * forwards each earned reward to AdMediatorWrapper.onReward. The ad is not removed here; the
     * full-screen callbacks do that on close or failure. When nothing is loaded and no load is
     * pending, initRewardAdList discards the queue and starts over.
     */
    public void showRewardVideo() {
        OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener(){
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Handle the reward.
                LogUtil.d(TAG, "onUserEarnedReward! : " + rewardItem.getType() + "  amount: "
                        + rewardItem.getAmount());

                AdMediatorWrapper.onReward();
            }
        };

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded) {
                    LogUtil.d(TAG, "show");

                    if (rewardedAdList != null) {
                        rewardedAdList.get(0).show(mActivity, rewardListener);
                    }
                } else {
                    LogUtil.d("TAG", "The rewarded ad wasn't loaded yet.");
                    // do not duplicately request ads
                    if (!isLoading) {
                        initRewardAdList();
                    }
                }

                LogUtil.d(TAG, "afterShow rewardedAdList = " + rewardedAdList);
            }
        });
    }

    /**
     * Consecutive load failures since the last success, compared against reloadLimitTimes in
     * onAdFailedToLoad.
     */
    private int currentReloadTimes = 0;
    private final int reloadLimitTimes = 5;

    /**
     * Starts loading on the UI thread once MobileAds has initialized. If called earlier, it only
     * sets needLoadAfterInit. Each call that reaches initRewardAdList recreates the queue.
     */
    public void init() {
        LogUtil.d(TAG, "init");

        if (isSdkInitSuccess) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initRewardAdList();
                }
            });
        } else {
            needLoadAfterInit = true;
        }
    }

    /**
     * Forwards activity pause to IronSource. Exceptions it throws are caught and logged instead of
     * propagating to the lifecycle caller.
     */
    public void onPause() {
        if (mActivity == null) {
            return;
        }

        try {
            IronSource.onPause(mActivity);
        } catch (Exception e) {
            LogUtil.e("admob onPause err: " + e);
        }
    }

    /**
     * Mirrors onPause for resume, with the same null-activity guard and exception logging.
     */
    public void onResume() {
        if (mActivity == null) {
            return;
        }

        try {
            IronSource.onResume(mActivity);
        } catch (Exception e) {
            LogUtil.e("admob onResume err: " + e);
        }

    }

    /**
     * The interstitial and rewarded-interstitial entry points do nothing in this class, and both
     * readiness checks return false.
     */
    public void showInterstitialAd() {
    }

    public boolean hasInterstitialLoaded() {
        return false;
    }

    public void showRewardInterstitialAd() {
    }

    public boolean hasRewardInterstitialLoaded() {
        return false;
    }

    /**
     * With twentyOneAndOver true, initialization waits on UMP consent. gatherConsent's callback
     * calls configureSdk() when canRequestAds is true, and the immediate check after it does the
     * same for consent stored in an earlier session. With false, the SDK is configured at once
     * without gathering consent.
     */
    public void configureSdk(boolean twentyOneAndOver) {
        if (twentyOneAndOver) {
          //google-UMP-start
          // Create a new instance of the consent manager
          googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(mActivity);

          // Gather consent for ads (if required).
          googleMobileAdsConsentManager.gatherConsent(
              mActivity,
              (FormError formError) -> {
                // A form error is only logged. canRequestAds is still checked afterwards, so
                // consent given earlier can still let initialization proceed.
                if (formError != null) {
                  // Consent not obtained in current session.
                  LogUtil.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                }

                if (googleMobileAdsConsentManager.canRequestAds()) {
                  LogUtil.d(TAG, "google UMP canRequestAds");
                  configureSdk();
                }
              });

          // Consent obtained in a previous session can be used right away.
          if (googleMobileAdsConsentManager.canRequestAds()) {
            configureSdk();
          }

        } else {
          configureSdk();
        }
    }

    /**
     * Runs MobileAds.initialize on a new thread. The catch covers only creating and starting that
     * thread, not errors raised inside initialization.
     */
    public void configureSdk() {
        LogUtil.d(TAG, "configureSdk");
        try {
            new Thread(() -> {
                // Initialize the Google Mobile Ads SDK on a background thread.
                MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            LogUtil.d("MyApp", "Adapter name: " + adapterClass);
                        }

                        // Setting the flag before checking needLoadAfterInit lets the replayed
                        // init take its ready branch instead of setting the flag again.
                        isSdkInitSuccess = true;
                        if (needLoadAfterInit) {
                            needLoadAfterInit = false;

                            init();
                        }
                    }
                });
            }).start();
        } catch (Exception e) {
            LogUtil.e("Focus", "admob init error: " + e);
        }
    }
}
