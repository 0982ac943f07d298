// Stand-in for Play Billing's BillingFlowParams: the product, its type and the chosen offer of a purchase flow.
package com.android.billingclient.api;

public class BillingFlowParams {
    final String sku;
    final String type;
    final String offerToken;

    private BillingFlowParams(Builder b) {
        sku = b.sku;
        type = b.type;
        offerToken = b.offerToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String type;
        private String offerToken;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Play Billing sets offer tokens on ProductDetailsParams, not on this builder.
         */
        public Builder setOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
