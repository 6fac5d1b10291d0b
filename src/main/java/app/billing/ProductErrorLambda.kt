/*
 * Clears the action bar's title and subtitle, if there is a bar, then shows the message "failed
 * getting product info"; listener must be a ProductInfoListener.
 */
package app.billing

import app.product.ProductInfoListener

class ProductErrorLambda(private val listener: IabManager.Listener) : () -> Any {
    override fun invoke(): Any {
        val bar = (listener as ProductInfoListener).activity.supportActionBar
        if (null != bar) {
            bar.setTitle(null)
            bar.setSubtitle(null)
        }
        app.ui.MediaScanner.showMessage(
            (listener as ProductInfoListener).activity,
            "failed getting product info"
        )
        return Unit
    }
}
