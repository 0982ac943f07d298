// Stand-in for Google Play Billing's BillingClient (the readable 1.x members and the newer obfuscated a/b):
// answers from the product catalog file (system property billing.catalog, default stubs/data/billing_catalog.json)
// and unpaid; only test code, through testPurchases, hands it paid purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class BillingClient {
    private static final String TAG = "BillingClient";
    private static final Handler main = new Handler(Looper.getMainLooper());

    // Filled by tests only: purchases the store holds for this user.
    public static final List<Purchase> testPurchases = new ArrayList<>();
    public static final List<String> consumedTokens = new ArrayList<>();
    public static final List<String> acknowledgedTokens = new ArrayList<>();

    public @interface SkuType {}

    public @interface FeatureType {
        String PRODUCT_DETAILS = "productDetails";
    }

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    /**
     * The context is ignored here, while Play Billing binds its service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    static JSONObject catalog() throws Exception {
        String path = System.getProperty("billing.catalog", "stubs/data/billing_catalog.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    private static List<JSONObject> products(String type, List<String> ids) throws Exception {
        JSONArray all = catalog().getJSONArray("products");
        List<JSONObject> found = new ArrayList<>();
        for (String id : ids) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (p.getString("productId").equals(id) && p.getString("type").equals(type)) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    /**
     * Always connects with OK after a main-looper post and never calls
     * onBillingServiceDisconnected, unlike Play Billing, which can fail or lose the connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            Log.i(TAG, "billing service connected");
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        Log.i(TAG, "billing connection ended");
    }

    /**
     * Answers from the catalog's features array, not from the device; an unreadable catalog also
     * gives FEATURE_NOT_SUPPORTED.
     */
    public int isFeatureSupported(String feature) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        try {
            JSONArray features = catalog().optJSONArray("features");
            for (int i = 0; features != null && i < features.length(); i++) {
                if (features.getString(i).equals(feature)) {
                    return BillingResponse.OK;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "catalog unreadable: " + e);
        }
        return BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    // Answers a details query from the catalog on the main looper: OK with the products found, ERROR and null
    // when the catalog cannot be read.
    private static <T> void answer(String query, String type, List<String> ids, Function<JSONObject, T> details,
            BiConsumer<Integer, List<T>> listener) {
        try {
            final List<T> list = new ArrayList<>();
            for (JSONObject p : products(type, ids)) {
                list.add(details.apply(p));
            }
            Log.i(TAG, query + " " + type + " " + ids + " -> " + list.size() + " found");
            main.post(() -> listener.accept(BillingResponse.OK, list));
        }
        catch (Exception e) {
            Log.e(TAG, "catalog unreadable: " + e);
            main.post(() -> listener.accept(BillingResponse.ERROR, null));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        answer("querySkuDetails", params.type, params.skus, SkuDetails::new, listener::onSkuDetailsResponse);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        answer("queryProductDetails", params.type, params.productIds, ProductDetails::new, listener::onProductDetailsResponse);
    }

    private static Purchase owned(String productId) {
        for (Purchase p : testPurchases) {
            if (p.h().get(0).equals(productId) && !consumedTokens.contains(p.f())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Shows no purchase screen, unlike Play Billing. The listener gets OK with an unconsumed
     * purchase from testPurchases, USER_CANCELED for any other catalog product, and
     * ITEM_UNAVAILABLE for an unknown one. The return value stays OK for every catalog product.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code;
        try {
            code = products(params.type, List.of(params.sku)).isEmpty() ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.OK;
        }
        catch (Exception e) {
            Log.e(TAG, "catalog unreadable: " + e);
            code = BillingResponse.ERROR;
        }
        final Purchase purchase = code == BillingResponse.OK ? owned(params.sku) : null;
        final int result = purchase != null ? BillingResponse.OK : code == BillingResponse.OK ? BillingResponse.USER_CANCELED : code;
        Log.i(TAG, "launchBillingFlow " + params.type + " " + params.sku + (params.offerToken != null ? " offer \"" + params.offerToken + "\"" : "")
                + " -> " + (purchase != null ? "purchased " + purchase.a() : "no purchase, response " + result));
        main.post(() -> purchasesListener.onPurchasesUpdated(result, purchase == null ? null : List.of(purchase)));
        return code;
    }

    /**
     * Lists the first unconsumed purchase in testPurchases for each product id whose catalog type
     * matches. It always reports OK, skipping a purchase when the catalog cannot be read.
     */
    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : testPurchases) {
            try {
                if (owned(p.h().get(0)) == p && !products(type, p.h()).isEmpty()) {
                    list.add(p);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "catalog unreadable: " + e);
            }
        }
        Log.i(TAG, "queryPurchases " + type + " -> " + list.size() + " owned");
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void a(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        acknowledgedTokens.add(params.token);
        for (Purchase p : testPurchases) {
            if (p.f().equals(params.token)) {
                p.acknowledged = true;
            }
        }
        Log.i(TAG, "acknowledgePurchase " + params.token);
        main.post(() -> listener.a(new BillingResult(BillingResponse.OK, "")));
    }

    public void b(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.token;
        consumedTokens.add(token);
        Log.i(TAG, "consumeAsync " + token);
        main.post(() -> listener.a(new BillingResult(BillingResponse.OK, ""), token));
    }
}
