// Stand-in for Play Billing 3.x: a store that connects and has no purchases; nothing is ever paid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    /**
     * Only PURCHASED (1) is defined here; the library's PurchaseState also has UNSPECIFIED_STATE
     * (0) and PENDING (2).
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private String sku;
    private String purchaseToken;
    private int purchaseState;
    private boolean acknowledged;

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
