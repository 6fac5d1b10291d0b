/*
 * Keeps the IABActivity that receives the result; the listener adds no behaviour of its own beyond
 * holding that reference.
 */
package app.product;

import com.dalvirio.surya.android.simplecamera.gui.IABActivity;

import app.billing.IabManager;

/** The purchase screen that the product-details answer is shown on. */
public final class ProductInfoListener implements IabManager.Listener {
    public final IABActivity activity;

    public ProductInfoListener(IABActivity activity) {
        this.activity = activity;
    }
}
