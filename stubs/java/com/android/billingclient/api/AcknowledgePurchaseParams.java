// Stand-in for Play Billing 3.x: a store that connects and has no purchases; nothing is ever paid.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
