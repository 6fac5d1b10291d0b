// Stand-in for Google Play Billing 4.x internal call that queries SKU details (querySkuDetailsAsync), which no
// registry serves. With no Play billing service here it answers SERVICE_DISCONNECTED.
package billingcore;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.concurrent.Callable;

public class SkuQueryCall implements Callable<Void> {
    private final BillingClientImpl client;
    private final SkuDetailsResponseListener listener;

    public SkuQueryCall(BillingClientImpl client, String skuType, List<SkuEntry> skus, SkuDetailsResponseListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.c.post(() -> listener.onSkuDetailsResponse(BillingResults.NOT_READY, null));
        return null;
    }
}
