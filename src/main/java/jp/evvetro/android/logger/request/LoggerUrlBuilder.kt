package jp.evvetro.android.logger.request

import android.content.Context
import android.net.Uri
import jp.evvetro.android.network.UrlBuilder

/**
 * A logger request of the given type on the SDK's log host. build() gives the log URL with the
 * common parameters of RequestUrlBuilder.
 */
internal class LoggerUrlBuilder(context: Context, override val type: String) : RequestUrlBuilder(context) {
    init {
        uriBuilder = Uri.parse(UrlBuilder.getLogUrl()).buildUpon()
    }
}
