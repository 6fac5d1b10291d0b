// Stand-in for Google Play Billing 4.x internal call getBuyIntent, which no registry serves. It asks the bound
// Play billing service; with none (this host) the bundle answers SERVICE_UNAVAILABLE (2).
package w1;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;

public class p_2 implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final SkuDetails details;
    private final String type;

    public p_2(BillingClientImpl client, SkuDetails details, String type) {
        this.client = client;
        this.details = details;
        this.type = type;
    }

    @Override
    public Bundle call() {
        if (client.f instanceof IInAppBillingService) {
            return ((IInAppBillingService) client.f).getBuyIntent(3, client.e.getPackageName(), details.a(), type, null);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 2);
        return bundle;
    }
}
