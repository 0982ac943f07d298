// Stand-in for AdMob's MobileAds: initialize reports the adapters' statuses on the main looper; the ad
// inspector opens (logged) and closes without error.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> statuses = new HashMap<>();
        statuses.put(MobileAds.class.getName(), new AdapterStatus());
        statuses.put(ResponseInfo.mediationAdapter, new AdapterStatus());
        FullScreenAd.post(() -> {
            Log.i("AdMob", "MobileAds initialized: " + statuses.keySet());
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus(statuses));
            }
        });
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        Log.i("AdMob", "ad inspector opened over " + context);
        // The inspector closes on the next main-looper turn with no screen shown, while AdMob's
        // inspector stays open until the user closes it.
        FullScreenAd.post(() -> {
            Log.i("AdMob", "ad inspector closed");
            listener.onAdInspectorClosed(null);
        });
    }
}
