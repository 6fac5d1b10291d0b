// Stand-in for Google Play Billing 4.x internal BillingResult constants of startConnection, which no registry serves.
package playbilling;

import com.android.billingclient.api.BillingResult;

public final class BillingResponse {
    private BillingResponse() {
    }

    public static final BillingResult ALREADY_CONNECTED = BillingResult.newBuilder().setResponseCode(0).build();
    public static final BillingResult CONNECTION_IN_PROGRESS = BillingResult.newBuilder().setResponseCode(5)
            .setDebugMessage("Client is already in the process of connecting to billing service.").build();
    public static final BillingResult CLIENT_CLOSED = BillingResult.newBuilder().setResponseCode(5)
            .setDebugMessage("Client was already closed and can't be reused. Please create another instance.").build();
    public static final BillingResult SERVICE_UNAVAILABLE = BillingResult.newBuilder().setResponseCode(2)
            .setDebugMessage("Billing service unavailable on device.").build();
}
