/*
 * Shows the page named by the "url" argument in a WebView with built-in zoom, and hands mailto:
 * links to another app instead of loading them.
 */
package app.billing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

class WebFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(requireActivity().applicationContext).also {
            it.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean =
                    if (url.startsWith("mailto:")) {
                        // Returning true keeps the WebView from loading the link; startActivity
                        // throws ActivityNotFoundException if no app handles ACTION_SENDTO.
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        startActivity(intent)
                        true
                    } else {
                        false
                    }
            }
            it.settings.builtInZoomControls = true
            // requireArguments() throws when there are no arguments, and !! throws when "url" is
            // missing.
            it.loadUrl(requireArguments().getString("url")!!)
        }
        return webView
    }
}
