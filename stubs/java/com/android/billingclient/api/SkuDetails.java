// Stand-in for Play Billing 3.x: a store that connects and has no purchases; nothing is ever paid.
package com.android.billingclient.api;

public class SkuDetails {
    private String sku;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
