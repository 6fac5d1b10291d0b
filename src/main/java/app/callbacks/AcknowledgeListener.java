/*
 * The listener is stateless, so one shared INSTANCE serves every acknowledge call, and the private
 * constructor keeps it the only one. Only the numeric response code is logged, through DebugLog.
 */
package app.callbacks;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import app.billing.DebugLog;

/** Logs the result of acknowledging a purchase. */
public final class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public static final AcknowledgeListener INSTANCE = new AcknowledgeListener();

    private AcknowledgeListener() {
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        DebugLog.logDebug("acknowledgePurchase: " + billingResult.getResponseCode());
    }
}
