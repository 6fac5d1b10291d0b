// Stand-in for Google Play Billing 4.x internal timeout task of an asynchronous request, which no registry
// serves: it answers the request's listener with SERVICE_TIMEOUT.
package store;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;

import w1.k_2;

public class TimeoutTask implements Runnable {
    private final Runnable answer;

    public TimeoutTask(PurchasesResponseListener listener) {
        answer = () -> listener.onQueryPurchasesResponse(k_2.m, Collections.emptyList());
    }

    public TimeoutTask(SkuDetailsResponseListener listener) {
        answer = () -> listener.onSkuDetailsResponse(k_2.m, null);
    }

    public TimeoutTask(AcknowledgePurchaseResponseListener listener) {
        answer = () -> listener.onAcknowledgePurchaseResponse(k_2.m);
    }

    @Override
    public void run() {
        answer.run();
    }
}
