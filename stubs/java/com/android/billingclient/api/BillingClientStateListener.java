// Stand-in for Play Billing 3.x: a store that connects and has no purchases; nothing is ever paid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
