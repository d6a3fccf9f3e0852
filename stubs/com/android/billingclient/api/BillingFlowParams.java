// Stand-in for Google Play Billing's BillingFlowParams: the product a purchase is for.
package com.android.billingclient.api;

public class BillingFlowParams {
    public final SkuDetails skuDetails;

    public BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            // Builds even without SkuDetails; Play Billing's build throws instead.
            return new BillingFlowParams(skuDetails);
        }
    }
}
