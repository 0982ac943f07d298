// Stand-in for Play Billing's SkuDetails, one catalog product: h() id, d() price micros, g() currency,
// a() free-trial period, b()/c() introductory period/price, e() the billing period of a subscription
// or the formatted price of a one-time product (as the app reads it).
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject p;

    SkuDetails(JSONObject product) {
        p = product;
    }

    public String getType() {
        return p.optString("type");
    }

    public String h() {
        return p.optString("productId");
    }

    public long d() {
        return p.optLong("priceMicros");
    }

    public String g() {
        return p.optString("currency");
    }

    public String a() {
        return p.optString("freeTrialPeriod");
    }

    public String b() {
        return p.optString("introductoryPricePeriod");
    }

    public String c() {
        return p.optString("introductoryPrice");
    }

    public String e() {
        return getType().equals("subs") ? p.optString("billingPeriod") : p.optString("price");
    }

    @Override
    public String toString() {
        return "SkuDetails " + p;
    }
}
