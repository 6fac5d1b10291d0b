// Stand-in for Google Play Billing 4.x internal call that acknowledges a purchase, which no registry serves.
// It asks the bound Play billing service; with none (this host) it answers SERVICE_DISCONNECTED.
package store;

import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;

public class AcknowledgeTask implements Callable<Void> {
    private final BillingClientImpl client;
    private final AcknowledgeParams params;
    private final AcknowledgePurchaseResponseListener listener;

    public AcknowledgeTask(BillingClientImpl client, AcknowledgeParams params, AcknowledgePurchaseResponseListener listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        if (client.f instanceof IInAppBillingService) {
            int code = ((IInAppBillingService) client.f).acknowledgePurchase(9, client.e.getPackageName(), params.purchaseToken,
                    new Bundle()).getInt("RESPONSE_CODE");
            BillingResult result = BillingResult.newBuilder().setResponseCode(code).build();
            client.c.post(() -> listener.onAcknowledgePurchaseResponse(result));
            return null;
        }
        client.c.post(() -> listener.onAcknowledgePurchaseResponse(BillingResponse.SERVICE_DISCONNECTED));
        return null;
    }
}
