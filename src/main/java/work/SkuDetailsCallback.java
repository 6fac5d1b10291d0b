/*
 * Receives the billing library's product-details answer on whatever thread the library calls it,
 * then hands the outcome to the screen's listener through one of two lambdas posted to the main
 * looper.
 */
package work;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import app.billing.IabManager;
import app.billing.ProductErrorLambda;
import app.billing.SkuDetailsLambda;

/**
 * Answer of the product-details query: the first product becomes the manager's skuDetails and the
 * screen shows it; no product (or an error) clears the title. Both run on the main thread.
 */
public final class SkuDetailsCallback implements SkuDetailsResponseListener {
    public final IabManager manager;
    public final IabManager.Listener listener;

    public SkuDetailsCallback(IabManager manager, IabManager.Listener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Handler main = new Handler(Looper.getMainLooper());
        // Code 0 is the library's OK; a non-zero code, a null list and an empty list all take the
        // error branch.
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
            // Set on the calling thread before posting, so the manager already holds the product
            // when the lambda runs.
            manager.skuDetails = skuDetailsList.get(0);
            main.post(() -> new SkuDetailsLambda(listener, manager).invoke());
        } else {
            main.post(() -> new ProductErrorLambda(listener).invoke());
        }
    }
}
