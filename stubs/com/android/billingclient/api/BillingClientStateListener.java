// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.BillingClientStateListener), which no registry serves.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
