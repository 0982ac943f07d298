/*
 * Wraps one shared FirebaseRemoteConfig instance, created on first getInstance call. init must run
 * first: it calls e_2.r when e_2.l returns an empty result for the activity, then takes the
 * remote-config instance and applies the settings and the remote_config_defaults resource.
 * fetchAndActive and getData both return early while that instance is null. On a successful task,
 * fetchAndActive reads the adsTopThreshold value and passes its c() string to Utils.InfoToJs under
 * gerRemoteConfigData.
 */
package com.cocos.game.remoteConfig;

import android.app.Activity;

import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.shikudo.focus.google.R;

import d1.o_2;
import d1.p_2;

import i0.e_2;

public class RemoteConfigManager {

    private static final String TAG = "RemoteConfigManager";

    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static final String ADS_TOP_THRESHOLD_CONFIG_KEY = "adsTopThreshold";

    /**
     * Later calls return the same object; no lock guards the null check.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }
    public void init(Activity activity) {
        try {
            if (e_2.l(activity).isEmpty()) {
                e_2.r(activity);
            }
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }catch (Exception e){
            LogUtil.e(TAG, "FirebaseApp init error: " + e);
            return;
        }

        long cacheExp = 3600L;
        o_2 configSettings = new o_2.b_2().e(cacheExp).c();
        mFirebaseRemoteConfig.v(configSettings);

        mFirebaseRemoteConfig.x(R.xml.remote_config_defaults);
    }

    /**
     * 去请求最新的数据
     */
    public void fetchAndActive(Activity activity) {
        // Both checks return silently: the listener is bound to this activity, and without a
        // successful init there is no instance to call.
        if (activity == null){
            return;
        }
        if (mFirebaseRemoteConfig == null){
            return;
        }
        mFirebaseRemoteConfig.i().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {

            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // The Boolean is only logged; the threshold is forwarded whether or not the
                    // task reports a change.
                    boolean updated = task.getResult();
                    LogUtil.d(TAG, "Fetch and activate succeeded，Config params updated: " + updated);
                    // 获取最新数据
                    p_2 adsTopThreshold = getData(ADS_TOP_THRESHOLD_CONFIG_KEY);
                    if(adsTopThreshold != null){
                        Utils.InfoToJs("gerRemoteConfigData",adsTopThreshold.c());
                    }
                } else {
                    LogUtil.d(TAG, "Fetch failed: " + task.getException());
                }
            }
        });
    }

    /**
     * 获得服务器数据
     */
    public p_2 getData(String key){
        // Returning null rather than throwing lets callers such as the wrapper fall back to an
        // empty string.
        if (mFirebaseRemoteConfig == null){
            LogUtil.e(TAG, "mFirebaseRemoteConfig is null");
            return null;
        }
        p_2 itemData = mFirebaseRemoteConfig.getValue(key);
        return itemData;
    }
}
