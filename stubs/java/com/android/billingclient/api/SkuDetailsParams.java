package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's product details query: the product ids asked for.
 */
public class SkuDetailsParams {
    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private List<String> skusList;

        public Builder setSkusList(List<String> skus) {
            skusList = skus;
            return this;
        }

        /**
         * Ignores the type, which Play Billing keeps in the params.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList);
        }
    }
}
