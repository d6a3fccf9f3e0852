// Stand-in for Google Play Billing's SkuDetailsParams: which products to look up.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public final List<String> skus;

    public SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            // Ignores the type, which the Play Billing params keep and return from getSkuType.
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
