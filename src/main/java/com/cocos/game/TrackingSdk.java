/*
 * Sends game analytics events to GameAnalytics, and some of them to Firebase Analytics, and sets
 * up both SDKs. trackingInit must run first: it starts GameAnalytics with the given keys and
 * creates the shared Firebase instance. Until then the Firebase methods silently drop events. JSON
 * parameter strings are parsed with Gson into maps before they reach either SDK.
 */
package com.cocos.game;

import android.os.Bundle;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;

public class TrackingSdk {

    private static String TAG = "TrackingSdk";

    /**
     * Stays null until trackingInit runs with an activity; every Firebase send checks it and does
     * nothing while it is null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void firebaseLogEvent(String eventName) {
        if (mFirebaseAnalytics != null) {
           Bundle bundle = new Bundle();

            LogUtil.d("Firebase", "firebase logEvent : " + eventName);
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public static void firebaseLogEventWithParam(String eventName, String params) {
        try {
            // 将JSON字符串转换为Map<String, Object>
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            // A null params string makes fromJson return null, so the loop below throws. The catch
            // logs it and no event is sent.
            Map<String, Object> map = gson.fromJson(params, type);
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Gson reads JSON numbers into Object values as Double, so {"level":3} ends up
                    // as the bundle string "3.0". Every value is sent as a string.
                    bundle.putString(entry.getKey().toString(), entry.getValue().toString());
                }

                LogUtil.d("Firebase", "firebase logEventWithParam : " + eventName + ", "
                + "bundle: " + bundle);
                mFirebaseAnalytics.logEvent(eventName, bundle);
            }
        } catch (Exception e) {
            LogUtil.e("firebaseLogEventWithParam e:" + e);
        }
    }

    public static void logEvent(String eventName) {
        GameAnalytics.addDesignEvent(eventName);

        // Every event goes to GameAnalytics, but only focus_lock is also sent to Firebase.
        if (eventName.equals("focus_lock")) {
            firebaseLogEvent(eventName);
        }
    }

    public static void logEventWithParam(String eventName, String eventValue) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            // Malformed JSON throws in fromJson and is caught below, so no design event is sent
            // for it.
            Map<String, Object> map = gson.fromJson(eventValue, type);
            GameAnalytics.addDesignEvent(eventName, map);
        } catch(Exception e) {
            LogUtil.e("logEventWithParam e: " + e);
        }
    }

    public static void trackingInit(String gameKey, String secretKey, boolean isGDPR) {
        // Without an activity neither SDK is set up, and mFirebaseAnalytics keeps its previous
        // value.
        if (Utils.appActivity == null) {
            LogUtil.e(TAG, "trackingInit no activity");
            return;
        }

        boolean testEnable = true;
        GameAnalytics.setEnabledInfoLog(testEnable);

        GameAnalytics.configureAutoDetectAppVersion(true);
        GameAnalytics.initialize(Utils.appActivity, gameKey, secretKey);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Utils.appActivity);

        // Every consent type is granted when the user consented (isGDPR), denied otherwise
        FirebaseAnalytics.ConsentStatus consentStatus = isGDPR ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, consentStatus);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, consentStatus);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, consentStatus);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, consentStatus);

        // Send the current consent statuses to Firebase
        mFirebaseAnalytics.setConsent(consentMap);
    }
}
