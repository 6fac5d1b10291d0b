// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.SkuDetailsResponseListener), which no registry serves.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
