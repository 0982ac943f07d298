// Stand-in for RevenueCat's Purchases: configure makes the shared instance, which records and logs what it is given.
package com.revenuecat.purchases;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Purchases {
    private static final String TAG = "RevenueCat";
    private static Purchases shared;

    public final Map<String, String> attributes = new HashMap<>();
    public PurchasesAreCompletedBy purchasesAreCompletedBy;
    public boolean collectingDeviceIdentifiers;
    public String firebaseAppInstanceID;
    public String tenjinAnalyticsInstallationID;

    private Purchases() {
    }

    /**
     * Returns nothing and only swaps in a fresh shared instance; RevenueCat's configure returns
     * the Purchases it sets up.
     */
    public static void configure(PurchasesConfiguration configuration) {
        shared = new Purchases();
        Log.i(TAG, "configured with api key " + configuration.apiKey);
    }

    public static Purchases getSharedInstance() {
        if (shared == null) {
            throw new IllegalStateException("Purchases is not configured: call Purchases.configure first");
        }
        return shared;
    }

    public void setPurchasesAreCompletedBy(PurchasesAreCompletedBy completedBy) {
        purchasesAreCompletedBy = completedBy;
        Log.i(TAG, "purchases are completed by " + completedBy);
    }

    public void collectDeviceIdentifiers() {
        collectingDeviceIdentifiers = true;
        Log.i(TAG, "collecting device identifiers");
    }

    public void setFirebaseAppInstanceID(String id) {
        firebaseAppInstanceID = id;
        Log.i(TAG, "firebase app instance id " + id);
    }

    public void setTenjinAnalyticsInstallationID(String id) {
        tenjinAnalyticsInstallationID = id;
        Log.i(TAG, "tenjin analytics installation id " + id);
    }

    /**
     * Only merges the map into attributes and logs it; RevenueCat syncs subscriber attributes to
     * its backend.
     */
    public void setAttributes(Map<String, String> map) {
        attributes.putAll(map);
        Log.i(TAG, "attributes " + map);
    }
}
