// Stand-in for Play Billing's Purchase, made from its JSON (orderId, productId, purchaseToken, purchaseState)
// and signature: a() order id, b() the JSON, d() state, f() token, g() signature, h() product ids, i() acknowledged.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject data;
    /**
     * BillingClient's acknowledge call changes this in place, whereas a Play Billing Purchase
     * never changes after it is made.
     */
    boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        data = new JSONObject(json);
        acknowledged = data.optBoolean("acknowledged");
    }

    public String a() {
        return data.optString("orderId");
    }

    public String b() {
        return json;
    }

    public int d() {
        return data.optInt("purchaseState", 1);
    }

    public String f() {
        return data.optString("purchaseToken");
    }

    public String g() {
        return signature;
    }

    public List<String> h() {
        return List.of(data.optString("productId"));
    }

    public boolean i() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase " + json;
    }

    public static class PurchasesResult {
        private final int code;
        private final List<Purchase> purchases;

        PurchasesResult(int code, List<Purchase> purchases) {
            this.code = code;
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }

        @Override
        public String toString() {
            return "PurchasesResult " + code + " " + purchases;
        }
    }
}
