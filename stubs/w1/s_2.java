// Stand-in for Google Play Billing 4.x internal call getBuyIntentExtraParams, which no registry serves. With
// no Play billing service here, the bundle answers SERVICE_UNAVAILABLE (2).
package w1;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class s_2 implements Callable<Bundle> {
    /**
     * Ignores every argument, while the library's call sends them to the billing service.
     */
    public s_2(BillingClientImpl client, int apiVersion, SkuDetails details, String type, c_2 params, Bundle extras) {
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 2);
        return bundle;
    }
}
