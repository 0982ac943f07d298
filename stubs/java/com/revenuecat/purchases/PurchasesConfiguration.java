// Stand-in for RevenueCat's PurchasesConfiguration: the API key Purchases.configure takes.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    public final String apiKey;

    private PurchasesConfiguration(String apiKey) {
        this.apiKey = apiKey;
    }

    public static class Builder {
        private final String apiKey;

        /**
         * The context is ignored here, unlike RevenueCat's builder.
         */
        public Builder(Context context, String apiKey) {
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(apiKey);
        }
    }
}
