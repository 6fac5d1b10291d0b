// Stand-in for Google Play Billing 4.x internal BillingResult constants of startConnection, which no registry serves.
package playbilling;

import com.android.billingclient.api.BillingResult;

public final class BillingResponse {
    private BillingResponse() {
    }

    public static final BillingResult ALREADY_CONNECTED = BillingResult.newBuilder().setResponseCode(0).build();
    public static final BillingResult CONNECTION_IN_PROGRESS = BillingResult.newBuilder().setResponseCode(5).build();
    public static final BillingResult CLIENT_CLOSED = BillingResult.newBuilder().setResponseCode(5).build();
    public static final BillingResult SERVICE_UNAVAILABLE = BillingResult.newBuilder().setResponseCode(2).build();
}
