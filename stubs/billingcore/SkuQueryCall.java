// Stand-in for Google Play Billing 4.x internal call that queries SKU details (querySkuDetailsAsync), which no
// registry serves. It asks the bound Play billing service; with none (this host) it answers SERVICE_DISCONNECTED.
package billingcore;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SkuQueryCall implements Callable<Void> {
    private final BillingClientImpl client;
    private final String skuType;
    private final List<SkuEntry> skus;
    private final SkuDetailsResponseListener listener;

    public SkuQueryCall(BillingClientImpl client, String skuType, List<SkuEntry> skus, SkuDetailsResponseListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        if (client.f instanceof IInAppBillingService) {
            Bundle asked = new Bundle();
            ArrayList<String> ids = new ArrayList<>();
            for (SkuEntry sku : skus) {
                ids.add(sku.sku);
            }
            asked.putStringArrayList("ITEM_ID_LIST", ids);
            Bundle answer = ((IInAppBillingService) client.f).getSkuDetails(3, client.e.getPackageName(), skuType, asked);
            List<SkuDetails> details = new ArrayList<>();
            ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
            for (int i = 0; list != null && i < list.size(); i++) {
                details.add(new SkuDetails(list.get(i)));
            }
            BillingResult result = BillingResult.newBuilder().setResponseCode(answer.getInt("RESPONSE_CODE")).build();
            client.c.post(() -> listener.onSkuDetailsResponse(result, details));
            return null;
        }
        client.c.post(() -> listener.onSkuDetailsResponse(BillingResults.NOT_READY, null));
        return null;
    }
}
