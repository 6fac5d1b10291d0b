// Stand-in for Google Play Billing 4.x internal BillingResult constants, which no registry serves.
package w1;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

public final class k_2 {
    private k_2() {
    }

    /**
     * Sets only the response code, while the library's own constants also carry a debug message.
     */
    private static BillingResult of(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final BillingResult g = of(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    public static final BillingResult h = of(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    public static final BillingResult k = of(BillingResponseCode.OK);
    public static final BillingResult l = of(BillingResponseCode.SERVICE_DISCONNECTED);
    public static final BillingResult m = of(BillingResponseCode.SERVICE_TIMEOUT);
    public static final BillingResult n = of(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    public static final BillingResult o = of(BillingResponseCode.FEATURE_NOT_SUPPORTED);
}
