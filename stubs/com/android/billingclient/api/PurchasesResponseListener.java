// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.PurchasesResponseListener), which no registry serves.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
