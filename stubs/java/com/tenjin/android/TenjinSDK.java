// Stand-in for the Tenjin SDK: records and logs what it is given; the analytics installation id is random
// and kept in the app's SharedPreferences.
package com.tenjin.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static TenjinSDK instance;

    public enum AppStoreType { googleplay }

    public final List<String> events = new ArrayList<>();
    private final Context context;
    private final String apiKey;
    private AppStoreType appStore;

    private TenjinSDK(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TenjinSDK(context, apiKey);
        }
        return instance;
    }

    private void record(String event) {
        events.add(event);
        Log.i(TAG, event);
    }

    public void setAppStore(AppStoreType store) {
        appStore = store;
    }

    /**
     * Only records and logs a line; Tenjin's connect reports the session to its servers.
     */
    public void connect() {
        record("connect key=" + apiKey + " store=" + appStore + " installationId=" + getAnalyticsInstallationId());
    }

    public String getAnalyticsInstallationId() {
        SharedPreferences prefs = context.getSharedPreferences("tenjinSDK", Context.MODE_PRIVATE);
        String id = prefs.getString("analyticsInstallationId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("analyticsInstallationId", id).apply();
        }
        return id;
    }

    /**
     * Only records and logs the purchase; the Tenjin SDK sends it to Tenjin for revenue
     * attribution.
     */
    public void transaction(String productId, String currencyCode, int quantity, double unitPrice, String orderId, String dataSignature) {
        record("transaction " + productId + " " + currencyCode + " x" + quantity + " " + unitPrice + " order=" + orderId + " signature=" + dataSignature);
    }
}
