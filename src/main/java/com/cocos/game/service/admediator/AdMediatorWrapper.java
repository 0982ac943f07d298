/*
 * Static facade over the AdMediator singleton, plus callbacks that report ad events through
 * Utils.InfoToJs. Most methods pass straight through; showSplashAd supplies isLoading false, and
 * configureAdmob uses the overload without a manual flag. ADMOB_FLAG and MAX_FLAG are the values
 * AdMediator switches on: exactly "max" selects MAX, and every other string, including unknown
 * ones, selects AdMob. onAdPaidEvent is the one callback that sends data, the parameters
 * serialized to JSON.
 */
package com.cocos.game.service.admediator;

import android.app.Activity;

import com.cocos.game.FirebaseLogEventParamObject;
import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.google.gson.Gson;

public class AdMediatorWrapper {

    private static final String TAG = "AdMediatorWrapper";
    public static final String ADMOB_FLAG = "admob";
    public static final String MAX_FLAG = "max";


    /**
     * SDK 初始化配置
     */
    public static void configureSdk(Activity activity) {
        // Call this first: it creates the AdMob and MAX wrappers and the preferences handle that
        // most other calls here use.
        AdMediator.getInstance().configureSdk(activity);
    }

    /**
     *  配置资源 开始加载广告资源
     */
    public static void initAllAd(String priorityCNStr){
        // The string is passed on unchanged; only the exact value "max" picks MAX.
        LogUtil.d(TAG, "initAllAd priorityCNStr = " + priorityCNStr);
        AdMediator.getInstance().initAllAd(priorityCNStr);
    }

    /**
     * Admob 技术组件配置
    */
    public static void configureAdmob(){
        // Configures AdMob and requests a splash with isLoading true regardless of the stored
        // mediator priority.
        AdMediator.getInstance().configureAdmob();
    }

    /**
     * Admob 显示插屏广告
     */
    public static void showInterstitialAd(){
        AdMediator.getInstance().showInterstitialAd();
    }

    public static void hideInterstitialAd(){
        AdMediator.getInstance().hasInterstitialLoaded();
    }

    /**
     * 显示横幅广告
     */
    public static void showBannerAd(){
        AdMediator.getInstance().showBannerAd();
    }

    /**
     * 隐藏横幅广告
     */
    public static void hideBannerAd(){
        AdMediator.getInstance().hideBannerAd();
    }

    /**
     * 激励插屏广告资源检查
     */
    public static boolean hasRewardInterstitialAdLoad(){
        return AdMediator.getInstance().hasRewardInterstitialAdLoad();
    }

    /**
     * 显示激励插屏广告
     */
    public static void showRewardInterstitialAd(){
        AdMediator.getInstance().showRewardInterstitialAd();
    }

    /**
     * 激励广告资源检查
     */
    public static boolean hasRewardVideoLoaded(){
        // Answers for MAX or AdMob depending on the priority last set through initAllAd or
        // configureSdk.
        return AdMediator.getInstance().hasRewardVideoLoaded();
    }

    /**
     * 显示激励广告
     */
    public static void showRewardAd(){
        LogUtil.d(TAG, "showRewardAd");
        AdMediator.getInstance().showRewardAd();
    }

    /**
     * 重新加载激励广告
     */
    public static void reloadRewardAds(){
        // Reloads on the same network that hasRewardVideoLoaded queries.
        AdMediator.getInstance().reloadRewardAds();
    }

    /**
     * 加载启动广告
     */
    public static void showSplashAd(){
        // Passes false for isLoading, whereas the configureAdmob paths pass true; nothing happens
        // unless a splash priority is stored.
        AdMediator.getInstance().showSplashAd(false);
    }

    /**
     * 缓存开屏广告加载优先级
     * @param priorityStr 优先级
     */
    public static void saveSplashAdLocal(String priorityStr){
        // Writes only the splash key, so reward and setup routing inside AdMediator does not
        // change.
        AdMediator.getInstance().saveSplashAdLocal(priorityStr);
    }

    /**
     * 移除开屏广告加载优先级
     */
    public static void removeSplashAdLocal(){
        AdMediator.getInstance().removeSplashAdLocal();
    }

    /**
     * Pause and resume reach only the AdMob wrapper; the MAX wrapper gets no lifecycle calls from
     * here.
     */
    public static void onPause(){
        AdMediator.getInstance().onPause();
    }

    public static void onResume(){
        AdMediator.getInstance().onResume();
    }

    public static void runAdTest(){
        AdMediator.getInstance().runAdTest();
    }

    /*  激励视频广告回调        */
    public static void onADClosed(){
        // Each callback from here to onReward sends one fixed event name with an empty string as
        // its payload.
        Utils.InfoToJs("onRewardedVideoClosed","");
    }
    public static void onADFinished(){
        Utils.InfoToJs("onRewardedVideoFinished","");
    }
    public static void onADLoad(){
        Utils.InfoToJs("onRewardedVideoLoaded","");
    }
    public static void onADShow(){
        Utils.InfoToJs("onRewardedVideoShown","");
    }
    public static void onVideoAdError(){
        Utils.InfoToJs("onVideoAdError","");
    }

    /*  插屏广告回调        */
    public static void onInterstitialAdClosed(){
        Utils.InfoToJs("onInterstitialAdClosed","");
    }
    public static void onInterstitialAdError(){
        Utils.InfoToJs("onInterstitialAdError","");
    }

    /*  Reward插屏广告回调        */
    public static void onRewardedInterstitialOnRewarded(){
        Utils.InfoToJs("onRewardedInterstitialOnRewarded","");
    }
    public static void onRewardedInterstitialLoaded(){
        Utils.InfoToJs("onRewardedInterstitialLoaded","");
    }

    public static void onRewardedInterstitialError(){
        Utils.InfoToJs("onRewardedInterstitialError","");
    }

    /*  发送用户奖励广告回调        */
    public static void onReward(){
        // Sent as onRewarded, a separate name from onRewardedVideoFinished.
        Utils.InfoToJs("onRewarded","");
    }

    /* 收益回调 */
    public static void onAdPaidEvent(FirebaseLogEventParamObject params){
        try {
            Gson gson = new Gson();
            // Serializes every field of the parameter object into one JSON string; any failure is
            // only logged and no event is sent.
            String paramsJson = gson.toJson(params, FirebaseLogEventParamObject.class);
            Utils.InfoToJs("onAdPaidEvent",paramsJson);
        } catch (Exception e) {
            LogUtil.e("onAdPaidEvent err:" + e);
        }
    }


}
