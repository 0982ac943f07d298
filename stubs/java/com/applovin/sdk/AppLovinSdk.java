// Stand-in for AppLovin's AppLovinSdk: one instance for the process; initializeSdk reports on the main
// looper; the mediation debugger opens (logged).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    /**
     * Always reports success, with an empty configuration.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("AppLovin", "SDK initialized, mediation provider " + mediationProvider);
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    /**
     * Only logs here, while the AppLovin SDK opens a debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovin", "mediation debugger opened");
    }
}
