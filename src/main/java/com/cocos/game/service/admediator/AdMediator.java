/*
 * Routes setup and reward-video calls to either the AdMob or MAX wrapper by a priority string, and
 * keeps that choice in private SharedPreferences. configureSdk builds both wrappers, then
 * configureAdSdk takes the priority from mPriorityStr or the stored adMediatorKeyEn value; if both
 * are "no" it leaves needConfigureSdk true so initAllAd configures again. initAllAd overwrites
 * mPriorityStr, commits it under priorityStr and starts loading on the chosen network.
 * showSplashAd reads that stored key back, so a splash is requested only after initAllAd or
 * saveSplashAdLocal has saved one. Interstitial calls always go to AdMob.
 */
package com.cocos.game.service.admediator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cocos.game.LogUtil;
import com.cocos.game.service.admediator.admob.AdMobSDK;
import com.cocos.game.service.admediator.admob.AppOpenManager;
import com.cocos.game.service.admediator.admob.MyApplication;
import com.cocos.game.service.admediator.max.MaxSdk;

/**
 * Singleton. configureSdk must run before any ad call; only onPause, onResume, showSplashAd,
 * saveSplashAdLocal and removeSplashAdLocal return early when it has not.
 */
public class AdMediator {

    private static final String TAG = "AdMediator";
    private static final String PREFERENCE_FILE_KEY = "com.shikudo.focusplant.shared_preferences";
    /**
     * Only read in this class, with "no" as the value for a missing key.
     */
    private static final String AD_MEDIATOR_KEY = "adMediatorKeyEn";
    private static final String SPLASH_PRIORITY_KEY = "priorityStr";
    private AdMobSDK mAdMobSDK = null;
    private MaxSdk mMaxSDK;
    private Activity mActivity;
    private SharedPreferences mSharedPreferences;
    /**
     * Stays true until configureAdSdk finds a priority, which tells initAllAd to configure again.
     */
    private boolean needConfigureSdk = true;
    /**
     * "no" marks that no priority is chosen; in every switch below, any value other than "max"
     * routes to AdMob.
     */
    private String mPriorityStr = "no";
    public static AdMediator getInstance() {
        return InstanceHolder.instance;
    }

    public void configureSdk(Activity activity) {
        mActivity = activity;
        mAdMobSDK = new AdMobSDK(activity);
        mMaxSDK = new MaxSdk(activity);
        // Must be assigned before configureAdSdk, which returns early while it is null.
        mSharedPreferences = activity.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        configureAdSdk();
    }

    private void configureAdSdk() {
        if (mSharedPreferences == null){
            needConfigureSdk = true;
            LogUtil.e(TAG, "configureSdk mSharedPreferences null");
            return;
        }
        String priorityStr = mSharedPreferences.getString(AD_MEDIATOR_KEY, "no");
        // Example: stored "no" and field "no" returns with needConfigureSdk true; stored "max" and
        // field "no" sets the field to "max" and configures MAX; a field already "admob" ignores
        // the stored value.
        if (priorityStr.equals("no") && mPriorityStr.equals("no")){
            needConfigureSdk = true;
            LogUtil.e(TAG, "configureSdk AD_MEDIATOR_KEY none");
            return;
        }
        if(mPriorityStr.equals("no")){
            mPriorityStr = priorityStr;
        }
        needConfigureSdk = false;
        switch (mPriorityStr){
            case AdMediatorWrapper.MAX_FLAG://max优先
                mMaxSDK.configureSdk();
                break;
            case AdMediatorWrapper.ADMOB_FLAG://admob优先
            default:
                // The AdMob path also requests a splash straight away through configureAdmob.
                configureAdmob(true);
        }
    }

    /**
     * Like the overload but without the manual flag; both request a splash with isLoading true.
     */
    public void configureAdmob(){
        mAdMobSDK.configureSdk();
        showSplashAd(true);
    }

    public void configureAdmob(boolean manual){
        mAdMobSDK.configureSdk(manual);
        showSplashAd(true);
    }

    /**
     *  资源的初始化 开始加载广告资源
     */
    public void initAllAd(String priorityStr){
        LogUtil.d(TAG, "initAllAd priorityStr = " + priorityStr);
        // The argument takes precedence over storage, because configureAdSdk only reads storage
        // while the field is "no".
        mPriorityStr = priorityStr;
        if(needConfigureSdk){
            configureAdSdk();
        }
        // mSharedPreferences must already be set by configureSdk; this check only logs and does
        // not stop the edit below.
        if (mSharedPreferences == null){
            LogUtil.e(TAG, "initAllAd mSharedPreferences null");
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SPLASH_PRIORITY_KEY, mPriorityStr);
        // Committing here is what later lets showSplashAd proceed; commit writes synchronously.
        editor.commit();
        switch (mPriorityStr){
            case AdMediatorWrapper.MAX_FLAG://max优先
                mMaxSDK.init();
                break;
            case AdMediatorWrapper.ADMOB_FLAG://admob优先
            default:
                mAdMobSDK.init();
        }
    }


    /**
     * Admob 插屏广告 显示插屏广告
     */
    public void showInterstitialAd(){
        mAdMobSDK.showInterstitialAd();
    }

    /**
     * Admob 是否插屏广告 资源加载完成
     */
    public boolean hasInterstitialLoaded(){
        return mAdMobSDK.hasInterstitialLoaded();
    }

    public void showBannerAd(){

    }

    public void hideBannerAd(){

    }

    /**
     * Always false, so callers never see a rewarded interstitial as ready.
     */
    public boolean hasRewardInterstitialAdLoad(){
        return false;
    }

    public void showRewardInterstitialAd(){
    }

    /**
     * 激励广告资源是否加载完毕
     */
    public boolean hasRewardVideoLoaded(){
        // Same routing rule as initAllAd, so the check asks the network that was told to load.
        switch (mPriorityStr){
            case AdMediatorWrapper.MAX_FLAG:
                return mMaxSDK.hasRewardVideoLoaded();
            case AdMediatorWrapper.ADMOB_FLAG:
            default:
                return mAdMobSDK.hasRewardVideoLoaded();
        }
    }

    /**
     * 显示激励广告
     */
    public void showRewardAd(){
        LogUtil.d(TAG, "showRewardAd");
        switch (mPriorityStr){
            case AdMediatorWrapper.MAX_FLAG:
                mMaxSDK.showRewardVideo();
                break;
            case AdMediatorWrapper.ADMOB_FLAG:
            default:
                mAdMobSDK.showRewardVideo();
        }
    }

    public void reloadRewardAds(){
        switch (mPriorityStr){
            case AdMediatorWrapper.MAX_FLAG:
                mMaxSDK.reloadRewardAds();
                break;
            case AdMediatorWrapper.ADMOB_FLAG:
            default:
                mAdMobSDK.reloadRewardAds();
        }
    }
    /**
     * 加载启动开屏广告
     */
    public void showSplashAd(boolean isLoading){
        LogUtil.d(TAG, "showSplashAd isLoading: " + isLoading + ", mSharedPreferences: " + mSharedPreferences + ", mActivity: " + mActivity);
        if(mSharedPreferences == null){
            return;
        }
        // Reads storage rather than mPriorityStr, so the splash follows whatever was last
        // committed, including values kept from an earlier run.
        String priorityStr = mSharedPreferences.getString(SPLASH_PRIORITY_KEY, "no");
        if(priorityStr.equals("no")){
            return;//无优先级 = 无显示
        }else {
            if (MyApplication.appOpenManager == null) return;
            if (mActivity == null){
                return;
            }
            // The flag and fetchAd both run on the UI thread, flag first, so fetchAd always sees
            // handleSplashByAd set.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AppOpenManager.handleSplashByAd = true;
                    MyApplication.appOpenManager.fetchAd(true, isLoading);
                }
            });
        }
    }

    /**
     * 缓存启动Splash广告优先级
     * @param priorityStr 优先级类型
     */
    public void saveSplashAdLocal(String priorityStr){
        LogUtil.d(TAG, "saveSplashAdLocal: " + priorityStr + ", mSharedPreferences: " + mSharedPreferences);
        if(mSharedPreferences == null){
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Unlike initAllAd this leaves mPriorityStr unchanged, so only the splash path sees the
        // new value.
        editor.putString(SPLASH_PRIORITY_KEY, priorityStr);
        editor.commit();
    }

    /**
     * 移除启动Splash广告优先级
     */
    public void removeSplashAdLocal(){
        LogUtil.d(TAG, "removeSplashAdLocal mSharedPreferences: " + mSharedPreferences);
        if(mSharedPreferences == null){
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // After removal showSplashAd reads the "no" default and skips the splash until a priority
        // is saved again.
        editor.remove(SPLASH_PRIORITY_KEY);
        editor.commit();
    }

    public void onPause(){
        if(mAdMobSDK == null) return;
        mAdMobSDK.onPause();
    }

    public void onResume(){
        if(mAdMobSDK == null) return;
        mAdMobSDK.onResume();
    }

    public void runAdTest(){
        switch (mPriorityStr){
            case AdMediatorWrapper.MAX_FLAG:
                // Uses the activity stored by configureSdk.
                mMaxSDK.adTest(mActivity);
                break;
            case AdMediatorWrapper.ADMOB_FLAG:
            default:
                mAdMobSDK.adTest(mActivity);
        }
    }

    private AdMediator(){}

    /**
     * Class initialization runs once, on the first getInstance call, so every caller receives the
     * same instance.
     */
    private static class InstanceHolder{
        private static final AdMediator instance = new AdMediator();
    }
}
