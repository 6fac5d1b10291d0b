/*
 * Base for request URLs: the constructor copies stored "userdata" into a map, a subclass supplies
 * the type, and build appends the common query parameters once and returns the builder's string.
 * Anything added to uriBuilder before the first build precedes the common parameters.
 * appendCommonParameters is open, so an override changes what is appended.
 */
package jp.evvetro.android.logger.request

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.text.TextUtils
import android.view.WindowManager
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.logger.config.ConfigLoader
import jp.evvetro.android.logger.database.ConfigStore
import jp.evvetro.android.util.SdkInfo

/**
 * リクエストのURLを構築する
 */
internal abstract class RequestUrlBuilder(var context: Context) {

    var uriBuilder: Uri.Builder
    /**
     * Copy of the stored map; left empty when nothing is stored.
     */
    val userData: HashMap<String, String>
    /** trueの場合、URLを構築済であることを表す  */
    private var built: Boolean = false


    init {
        uriBuilder = Uri.Builder()

        // 外部IDをストレージから取得
        val storageUserData =
            ConfigStore.loadConfig(context, "userdata")
        userData = HashMap()
        if (storageUserData != null) {
            userData.putAll(storageUserData)
        }
    }

    fun build(): String {
        // The flag keeps repeated build calls from appending the common parameters twice; each
        // returns the same string.
        if (!this.built) {
            this.appendCommonParameters()
            this.built = true
        }

        return this.uriBuilder.toString()
    }

    /**
     * @return リクエストのタイプを返却する
     */
    abstract val type: String

    open fun appendCommonParameters() {
        uriBuilder.appendQueryParameter(
            "logger",
            SdkInfo.getSdkVersionName()
        )
        uriBuilder.appendQueryParameter("type", this.type)

        // UUID
        var uuidString: String? = null
        try {
            // If reading the device ID throws, uuid is appended with a null value.
            uuidString = PPSDKConfig.getInstance(this.context).getDeviceId()
        } catch (e: Exception) {
            e.message
        }

        uriBuilder.appendQueryParameter("uuid", uuidString)
        uriBuilder.appendQueryParameter("app", this.context.packageName)
        uriBuilder.appendQueryParameter("sdk", "PP2.0")

        // exid is appended only when stored and non-empty.
        val exid = nullToEmpty(this.userData["exid"])
        if (!TextUtils.isEmpty(exid)) {
            uriBuilder.appendQueryParameter("exid", exid)
        }
    }

    /**
     * 画面サイズを「長辺x短辺」の形式で取得します
     * @return 画面サイズの文字列
     */
    @SuppressLint("ObsoleteSdkInt", "NewApi")
    fun getScreenSize(): String {
        val display = (this.context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
        var width: Int
        var height: Int
        val size = Point()
        // The sides are swapped when needed so the longer one comes first: a 1080 by 2340 screen
        // gives "2340x1080" in either orientation.
        display.getRealSize(size)
        height = size.y
        width = size.x
        // 比較
        if (width > height) {
            val num = height
            height = width
            width = num
        }
        return "${height}x${width}"
    }

    companion object {
        /**
         * @return 取得したID。取得できない場合は null
         */
        fun getAdvertisingId(context: Context): String? {
            var advertisingId: String?
            try {
                // Any exception while reading yields null instead of propagating.
                advertisingId = ConfigLoader.readDecodedValue(context)
            } catch (e: Exception) {
                // 例外の場合は null とする
                advertisingId = null
            }

            return advertisingId
        }

        fun nullToEmpty(str: String?): String {
            return str ?: ""
        }
    }
}
