/*
 * Sets up the RevenueCat purchases singleton, feeds it attribution IDs from Firebase and Tenjin,
 * and lets callers attach custom subscriber attributes. configureSdk must run before
 * setAttributes, because both go through Purchases.getSharedInstance(), which RevenueCat only
 * provides after Purchases.configure.
 */
package com.cocos.game.myrevenuecat;

import android.content.Context;

import com.cocos.game.LogUtil;
import com.cocos.game.purchase.PurchaseHelperWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesAreCompletedBy;
import com.revenuecat.purchases.PurchasesConfiguration;

import java.util.HashMap;
import java.util.Map;

public class MyRevenueCatSdk {
    private final static String TAG = "MyRevenueCatSdk";
    public static void configureSdk(Context context) {
        Purchases.configure(new PurchasesConfiguration.Builder(context, "goog_YOUR_REVENUECAT_API_KEY").build());
        // MY_APP means the app's own billing code, not RevenueCat, finishes purchases, while
        // RevenueCat records them.
        Purchases.getSharedInstance().setPurchasesAreCompletedBy(PurchasesAreCompletedBy.MY_APP);
        //收集设备标识符
        Purchases.getSharedInstance().collectDeviceIdentifiers();
        //设置 Firebase APPid 到 REVENUECAT
        FirebaseAnalytics.getInstance(context).getAppInstanceId().addOnCompleteListener(task -> {
            // The Firebase ID arrives asynchronously, so it may reach RevenueCat after
            // configureSdk has returned; a null ID is not sent.
            String analyticsId = task.getResult();
            if(analyticsId != null){
                LogUtil.d(TAG, "analyticsId: " + analyticsId);
                Purchases.getSharedInstance().setFirebaseAppInstanceID(analyticsId);
            }
        });
        String tenjinAnalyticsId = PurchaseHelperWrapper.getTenjinAnalyticsId();
        LogUtil.d(TAG, "getTenjinAnalyticsId: " + tenjinAnalyticsId);
        // Unlike the Firebase ID, the Tenjin ID is read synchronously from the purchase helper.
        Purchases.getSharedInstance().setTenjinAnalyticsInstallationID(tenjinAnalyticsId);
    }

    public static void setAttributes(String key,String value) {
        LogUtil.d(TAG, "setAttributes " + "key:" + key + ", value:" + value);
        // RevenueCat's setAttributes takes a map, so the single pair is wrapped in one and each
        // call sends one attribute.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        Purchases.getSharedInstance().setAttributes(map);
    }

    public static void handleAfterLogin(String uid){
    }

    public static void finishPurchase(){
    }
}
