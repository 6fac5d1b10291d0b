// Stand-in for Google Play Billing 4.x internal BillingResult constants of the purchase queries, which no registry serves.
package store;

import com.android.billingclient.api.BillingResult;

public final class BillingResponse {
    private BillingResponse() {
    }

    /**
     * Only response codes are set here, while the library's constants also carry a debug message.
     */
    public static final BillingResult SERVICE_DISCONNECTED = BillingResult.newBuilder().setResponseCode(-1).build();
    public static final BillingResult INVALID_SKU_TYPE = BillingResult.newBuilder().setResponseCode(5).build();
    public static final BillingResult INVALID_PURCHASE_TOKEN = BillingResult.newBuilder().setResponseCode(5).build();
    public static final BillingResult NOT_SUPPORTED = BillingResult.newBuilder().setResponseCode(-2).build();
}
