// Stand-in for Google Play Billing 4.x internal call that acknowledges a purchase, which no registry serves.
// With no Play billing service here it answers SERVICE_DISCONNECTED.
package store;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Callable;

public class AcknowledgeTask implements Callable<Void> {
    private final BillingClientImpl client;
    private final AcknowledgePurchaseResponseListener listener;

    public AcknowledgeTask(BillingClientImpl client, AcknowledgeParams params, AcknowledgePurchaseResponseListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.c.post(() -> listener.onAcknowledgePurchaseResponse(BillingResponse.SERVICE_DISCONNECTED));
        return null;
    }
}
