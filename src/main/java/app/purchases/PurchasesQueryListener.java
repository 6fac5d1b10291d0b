/*
 * Built for each purchase query with the SKU to look for, the IabManager that acknowledges, and
 * the caller's callback. onQueryPurchasesResponse scans the list once, then hands the result to
 * the main thread.
 */
package app.purchases;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import app.billing.DebugLog;
import app.billing.IabManager;
import app.billing.ResultLambda;
import kotlin.jvm.internal.Ref;

/**
 * Answer of the owned-purchases query: the SKU counts as owned only when a returned purchase holds
 * it in the PURCHASED state; such a purchase is acknowledged when it is not yet. The callback is
 * told on the main thread.
 */
public final class PurchasesQueryListener implements PurchasesResponseListener {
    public final String sku;
    public final IabManager manager;
    public final IabManager.QueryCallback callback;

    public PurchasesQueryListener(String sku, IabManager manager, IabManager.QueryCallback callback) {
        this.sku = sku;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // Ref.BooleanRef is a mutable holder, so the loop can set it while the posted lambda,
        // which needs an effectively final capture, still reads the final value.
        Ref.BooleanRef owned = new Ref.BooleanRef();
        // 0 is BillingResponseCode.OK. An error code or a null list leaves owned false, so the
        // callback is told the SKU is not owned.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    owned.element = true;
                    // Every matching purchase is passed on, not just the first.
                    manager.acknowledgePurchase(purchase);
                }
            }
        } else {
            DebugLog.logDebug("queryPurchases: " + billingResult.getResponseCode());
        }
        new Handler(Looper.getMainLooper()).post(() -> new ResultLambda(callback, owned).invoke());
    }
}
