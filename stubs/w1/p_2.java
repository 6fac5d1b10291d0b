// Stand-in for Google Play Billing 4.x internal call getBuyIntent, which no registry serves. With no Play
// billing service here, the bundle answers SERVICE_UNAVAILABLE (2).
package w1;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class p_2 implements Callable<Bundle> {
    public p_2(BillingClientImpl client, SkuDetails details, String type) {
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 2);
        return bundle;
    }
}
