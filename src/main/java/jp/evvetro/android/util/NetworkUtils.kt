/*
 * Reports the device's connectivity and airplane-mode state, using ConnectivityManager's active
 * network info and the system settings; each method reads fresh state and keeps nothing between
 * calls.
 */
package jp.evvetro.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings

/**
 * ネットワークに関するユーティリティクラス
 */
object NetworkUtils {
    
    /**
     * ネットワークの状態
     */
    enum class NetworkType(val code: Int) {
        /**
         * getNetworkType returns these codes rather than the enum values themselves.
         */
        PP_NO_NETWORK(0),
        PP_MOBILE_NETWORK(1),
        PP_WIFI_NETWORK(2)
    }
    
    /**
     * ネットワークが接続されているか確認します
     * @param context コンテキスト
     * @return 接続されている場合はtrue、されていない場合はfalse
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // A missing active network counts as not connected.
        return info?.isConnected ?: false
    }
    
    /**
     * ネットワークの状態を取得します
     * @param context コンテキスト
     * @return ネットワークの状態
     */
    @JvmStatic
    fun getNetworkType(context: Context): Int {
        // The safe cast means a missing service yields code 0 here instead of throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = cm?.activeNetworkInfo
        val state = if (info != null && info.isConnected) {
            // "WIFI" is matched case-sensitively and "mobile" case-insensitively; any other
            // connected type, such as ethernet, reports code 0 like no network.
            if (info.typeName == "WIFI") {
                NetworkType.PP_WIFI_NETWORK
            } else if (info.typeName.equals("mobile", ignoreCase = true)) {
                NetworkType.PP_MOBILE_NETWORK
            } else {
                NetworkType.PP_NO_NETWORK
            }
        } else {
            NetworkType.PP_NO_NETWORK
        }
        
        return state.code
    }

    /**
     * 機内モードがONかどうかをチェックします
     * @param context コンテキスト
     * @return 機内モードの場合はtrue、それ以外の場合はfalse
     */
    @JvmStatic
    fun isAirplaneModeOn(context: Context): Boolean {
        try {
            val applicationContext = context.applicationContext
            // The global airplane-mode key is read through Settings.System; an absent value reads
            // as 0, so only a stored 1 means on.
            val isOn = Settings.System.getInt(
                applicationContext.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            )
            return 1 == isOn
        } catch (e: Exception) {
            e.message
        }

        // Any exception while reading the setting is reported as airplane mode off.
        return false
    }
}
