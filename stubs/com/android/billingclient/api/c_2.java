// Stand-in for Google Play Billing 4.x internal call that queries owned purchases (queryPurchasesAsync),
// which no registry serves. With no Play billing service here it answers SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.concurrent.Callable;

public class c_2 implements Callable<Void> {
    private final BillingClientImpl client;
    private final String skuType;
    private final PurchasesResponseListener listener;

    public c_2(BillingClientImpl client, String skuType, PurchasesResponseListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.listener = listener;
    }

    @Override
    public Void call() {
        BillingResult result = client.d();
        client.c.post(() -> listener.onQueryPurchasesResponse(result, Collections.emptyList()));
        return null;
    }
}
