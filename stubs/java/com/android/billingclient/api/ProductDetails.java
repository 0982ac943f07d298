// Stand-in for Play Billing's ProductDetails, one catalog product: e() type, d() id, f() the subscription
// offers (a free-trial offer, an introductory offer, the base plan), each with its pricing phases.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    private final JSONObject p;

    ProductDetails(JSONObject product) {
        p = product;
    }

    public String e() {
        return p.optString("type");
    }

    public String d() {
        return p.optString("productId");
    }

    public List<SubscriptionOfferDetails> f() {
        if (!e().equals("subs")) {
            return null;
        }
        PricingPhase base = new PricingPhase(p.optLong("priceMicros"), p.optString("price"), p.optString("billingPeriod"));
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        if (!p.optString("freeTrialPeriod").isEmpty()) {
            offers.add(new SubscriptionOfferDetails(new PricingPhase(0, p.optString("freeTrialPeriod"), p.optString("freeTrialPeriod")), base));
        }
        if (!p.optString("introductoryPricePeriod").isEmpty()) {
            offers.add(new SubscriptionOfferDetails(new PricingPhase(p.optLong("introductoryPriceMicros"),
                    p.optString("introductoryPrice"), p.optString("introductoryPricePeriod")), base));
        }
        offers.add(new SubscriptionOfferDetails(base));
        return offers;
    }

    @Override
    public String toString() {
        return "ProductDetails " + p;
    }

    public static class SubscriptionOfferDetails {
        private final PricingPhases phases;

        SubscriptionOfferDetails(PricingPhase... phases) {
            this.phases = new PricingPhases(List.of(phases));
        }

        public PricingPhases f() {
            return phases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> a() {
            return list;
        }
    }

    // d() price micros, c() billing period, b() formatted price; a free phase shows its period there (as the app reads it).
    public static class PricingPhase {
        private final long micros;
        private final String shown;
        private final String period;

        PricingPhase(long micros, String shown, String period) {
            this.micros = micros;
            this.shown = shown;
            this.period = period;
        }

        public long d() {
            return micros;
        }

        public String b() {
            return shown;
        }

        public String c() {
            return period;
        }
    }
}
