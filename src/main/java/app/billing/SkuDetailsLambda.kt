/*
 * Shows the loaded product in the action bar: always its title, and as subtitle either the
 * purchased text or the price. The check uses the fixed key "remove_ads", not the sku of
 * skuDetails. The purchase button is refreshed in both cases.
 */
package app.billing

import app.prefs.AdPreferences
import app.product.ProductInfoListener
import com.dalvirio.surya.android.simplecamera.R
import com.dalvirio.surya.android.simplecamera.gui.IABActivity

class SkuDetailsLambda(private val listener: IabManager.Listener, private val manager: IabManager) :
    () -> Any {
    override fun invoke(): Any {
        // skuDetails must already be set, or !! throws NullPointerException.
        val title = manager.skuDetails!!.title
        val price = manager.skuDetails!!.price
        // Already Product has purchased
        if (AdPreferences.isPurchased(
                (listener as ProductInfoListener).activity.applicationContext,
                "remove_ads"
            )
        ) {
            val bar = listener.activity.supportActionBar
            if (null != bar) {
                bar.setTitle(title)
                bar.setSubtitle(listener.activity.getString(R.string.iab_purchased))
            }
        } else {
            val bar = listener.activity.supportActionBar
            if (null != bar) {
                bar.setTitle(title)
                bar.setSubtitle(price)
            }
        }
        IABActivity.updatePurchaseButton((listener as ProductInfoListener).activity)
        return Unit
    }
}
