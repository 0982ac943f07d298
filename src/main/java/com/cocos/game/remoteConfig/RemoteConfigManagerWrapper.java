/*
 * Static entry points that forward to the RemoteConfigManager singleton and send analytics events.
 * init must be called first: it stores the activity that fetchAndActive and firebaseLogEvent later
 * use, and while that activity is null fetchAndActive returns without fetching. firebaseLogEvent
 * parses a JSON string with Gson into a FirebaseLogEventParamObject and fills a Bundle whose keys
 * depend on the event name.
 */
package com.cocos.game.remoteConfig;

import android.app.Activity;
import android.os.Bundle;

import com.cocos.game.FirebaseLogEventParamObject;
import com.cocos.game.LogUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import d1.p_2;

public class RemoteConfigManagerWrapper {

    private static final String TAG = "RemoteConfigManagerWrapper";
    /**
     * Set only by init and shared by the fetch listener and the FirebaseAnalytics lookup.
     */
    private static Activity appActivity;

    public static void init(Activity activity){
        appActivity = activity;
        RemoteConfigManager.getInstance().init(activity);
    }

    public static void fetchAndActive(){
        RemoteConfigManager.getInstance().fetchAndActive(appActivity);
    }
    public static String getConfigDataStr(String key){
        p_2 data = RemoteConfigManager.getInstance().getData(key);
        LogUtil.d(TAG, "getConfigDataStr data: " + data);
        // Callers get an empty string, not null, whenever getData returns null.
        String dataStr = "";
        if(data != null){
            dataStr = data.c();
        }
        return dataStr;
    }


    /* 根据 JSON 参数记录 Firebase 事件 */
    public static void firebaseLogEvent(String eventName ,String paramsJson){
        LogUtil.d(TAG, "firebaseLogEvent: " + eventName);
        try {
            Gson gson = new Gson();
            // A null paramsJson makes Gson return null, so the first field read throws and no
            // event is logged.
            FirebaseLogEventParamObject paramObj = gson.fromJson(paramsJson, FirebaseLogEventParamObject.class);
            Bundle params = new Bundle();
            // Ad_Impression_Revenue events carry six keys with the revenue under value; any other
            // name gets only value and currency. A null eventName throws here and is caught below.
            if(eventName.equals("Ad_Impression_Revenue")){
                params.putString("advertisingID", paramObj.advertisingID);
                params.putString("adNetwork", paramObj.adNetwork);
                params.putDouble("value", paramObj.adImpressionRevenue);
                params.putString("precisionType", paramObj.precisionType);
                params.putString("countryCode", paramObj.countryCode);
                params.putString("date", paramObj.date);
            }else{
                params.putDouble("value", paramObj.adImpressionRevenue);
                params.putString("currency", paramObj.currency);
            }

            FirebaseAnalytics.getInstance(appActivity).logEvent(eventName,params);
        } catch (Exception e) {
            // Parse errors and missing objects are only logged; the event is not sent in that
            // case.
            LogUtil.e("firebaseLogEvent err:" + e );
        }

    }
}
