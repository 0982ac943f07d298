// Stand-in for Play Billing's QueryProductDetailsParams: the product type and ids of a product-details query.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final String type;
    final List<String> productIds;

    private QueryProductDetailsParams(String type, List<String> productIds) {
        this.type = type;
        this.productIds = productIds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private List<String> productIds;

        /**
         * One type here for all ids, while in Play Billing each Product passed to setProductList
         * carries its own type.
         */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setProductIdList(List<String> productIds) {
            this.productIds = productIds;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(type, productIds);
        }
    }
}
