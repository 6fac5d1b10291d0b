/*
 * Opens the app's store page through a market: URI when the dialog's positive button is pressed;
 * every other result is ignored.
 */
package app.billing

import android.content.Intent
import android.net.Uri
import app.base.BaseActivity

class MarketLinkListener(val packageName: String, val activity: BaseActivity) :
    AlertFragment.OnResultListener {

    override fun onResult(result: AlertFragment.ButtonResult) {
        when (result) {
            AlertFragment.ButtonResult.Positive -> {
                // ストアのアプリページを開く
                val intent: Intent = Intent(Intent.ACTION_VIEW);
                val url: Uri = Uri.parse("market://details?id=" + packageName)
                intent.setData(url)
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // market: scheme.
                activity.startActivity(intent)
            }
            else -> {}
        }
    }
}
