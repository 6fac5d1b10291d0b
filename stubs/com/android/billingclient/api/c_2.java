// Stand-in for Google Play Billing 4.x internal call that queries owned purchases (queryPurchasesAsync),
// which no registry serves. It asks the bound Play billing service; with none (this host) it answers
// SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
    public Void call() throws Exception {
        if (client.f instanceof IInAppBillingService) {
            // Only the first page is read: continuationToken is always null and any continuation
            // token in the reply is ignored, unlike Play Billing, which pages through them.
            Bundle owned = ((IInAppBillingService) client.f).getPurchases(9, client.e.getPackageName(), skuType, null);
            List<Purchase> purchases = new ArrayList<>();
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (int i = 0; data != null && i < data.size(); i++) {
                purchases.add(new Purchase(data.get(i)));
            }
            BillingResult result = BillingResult.newBuilder().setResponseCode(owned.getInt("RESPONSE_CODE")).build();
            client.c.post(() -> listener.onQueryPurchasesResponse(result, purchases));
            return null;
        }
        BillingResult result = client.d();
        client.c.post(() -> listener.onQueryPurchasesResponse(result, Collections.emptyList()));
        return null;
    }
}
