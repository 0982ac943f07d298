// Stand-in for Play Billing's ConsumeParams (obfuscated builder: b(), b(token), a()).
package com.android.billingclient.api;

public class ConsumeParams {
    final String token;

    private ConsumeParams(String token) {
        this.token = token;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder b(String purchaseToken) {
            token = purchaseToken;
            return this;
        }

        /**
         * Builds even without a token, unlike Play Billing, which throws.
         */
        public ConsumeParams a() {
            return new ConsumeParams(token);
        }
    }
}
