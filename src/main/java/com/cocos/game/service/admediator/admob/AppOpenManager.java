package com.cocos.game.service.admediator.admob;

import android.app.Activity;
import android.app.Application;

import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads the app-open ad and shows it over Utils.appActivity. handleSplashByAd is set by
 * AdMediator.showSplashAd while the splash is left to the ad, and cleared when the ad has closed
 * or could not be loaded or shown.
 */
public class AppOpenManager {
    private static final String TAG = "AppOpenManager";
    public static boolean handleSplashByAd = false;
    private final Application myApplication;
    private final String unitId = "YOUR_APP_OPEN_AD_UNIT_ID";
    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;
    private boolean isShowingAd = false;
    private boolean showWhenLoaded = false;

    public AppOpenManager(Application application) {
        myApplication = application;
    }

    /**
     * Loads an ad unless one is loaded or loading; with show true the ad is shown as soon as it is
     * there. isLoading tells whether the game is still on its loading screen (the start).
     */
    public void fetchAd(boolean show, boolean isLoading) {
        LogUtil.d(TAG, "fetchAd show: " + show + ", isLoading: " + isLoading);
        showWhenLoaded = show;
        if (appOpenAd != null) {
            showAdIfWanted();
            return;
        }
        if (isLoadingAd) {
            return;
        }
        isLoadingAd = true;
        AppOpenAd.load(myApplication, unitId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                isLoadingAd = false;
                appOpenAd = ad;
                showAdIfWanted();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                LogUtil.e(TAG, "app open ad failed to load: " + loadAdError);
                isLoadingAd = false;
                handleSplashByAd = false;
            }
        });
    }

    private void showAdIfWanted() {
        Activity activity = Utils.appActivity;
        if (!showWhenLoaded || !handleSplashByAd || isShowingAd || activity == null) {
            return;
        }
        isShowingAd = true;
        AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                isShowingAd = false;
                handleSplashByAd = false;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                LogUtil.e(TAG, "app open ad failed to show: " + adError);
                isShowingAd = false;
                handleSplashByAd = false;
            }
        });
        ad.show(activity);
    }
}
