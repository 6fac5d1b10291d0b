// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.AcknowledgePurchaseResponseListener), which no registry serves.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
