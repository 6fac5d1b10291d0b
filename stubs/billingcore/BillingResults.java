// Stand-in for Google Play Billing 4.x internal BillingResult constants of the SKU details query, which no registry serves.
package billingcore;

import com.android.billingclient.api.BillingResult;

public final class BillingResults {
    private BillingResults() {
    }

    public static final BillingResult NOT_READY = BillingResult.newBuilder().setResponseCode(-1).build();
    public static final BillingResult INVALID_SKU_TYPE = BillingResult.newBuilder().setResponseCode(5).build();
}
