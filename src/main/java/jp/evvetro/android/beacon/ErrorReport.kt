/*
 * Builds the tracking request sent when an error is reported, turning a wrapped PpBaseException
 * and a snapshot of device state into query parameters. appendParameters calls the state getters
 * one after another, and each of them reads its own source and returns "1"/"0" or a value string.
 * Every state getter except the storage ones falls back to "0" when a permission is missing or the
 * lookup throws. The storage getters return null on failure instead. The four error getters read
 * the stored exception and optional extra message, and each returns null only when no exception is
 * held.
 */
package jp.evvetro.android.beacon

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import jp.evvetro.android.config.StorageStats
import jp.evvetro.android.error.exception.PpBaseException
import jp.evvetro.android.util.LocationHelper
import jp.evvetro.android.util.NetworkUtils
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.ProfilePrefs

/**
 * ErrorReport class
 * ::
 * エラー発生時計測(entity)クラス
 * @see TrackingRequest
 */
class ErrorReport : TrackingRequest {

    /**
     * Declared nullable, but both constructors set it from a non-null parameter, so the null
     * checks in the error getters act only as guards.
     */
    private val error: PpBaseException?

    private val additionalMessage: String?

    /**
     * コンストラクタ
     * @param context Context
     * @param exception PpBaseException 発生した一度ラップされたエラー(例外クラス)
     */
    constructor(context: Context, exception: PpBaseException) : super(context) {
        error = exception
        // With no extra text, getErrorMessage returns the exception's message unchanged.
        additionalMessage = null
    }

    /**
     * コンストラクタ
     * @param context Context
     * @param exception PpBaseException
     * @param additionalMsg String 付加情報
     */
    constructor(context: Context, exception: PpBaseException, additionalMsg: String) : super(context) {
        error = exception
        additionalMessage = additionalMsg
    }

    /**
     * Type name this request reports to the TrackingRequest base.
     */
    override fun getType(): String = "error"

    /**
     * Adds the parameters in a fixed order onto the builder that the base class owns: the shared
     * tccm value, the action name, permission and enabled states, service-running flags, the
     * network type, the storage figures in KB, the error details, and finally a duplicate counter
     * that always starts at "0".
     */
    override fun appendParameters() {
        uriBuilder.appendQueryParameter("cp_tccm", TrackingRequest.getTccmParameter())

        // パラメータ
        uriBuilder.appendQueryParameter("cp_act", "ppm2_error")

        uriBuilder.appendQueryParameter("cp_loc_pm", getLocationState())
        uriBuilder.appendQueryParameter("cp_sdk_push_pm", getSdkPushState())
        uriBuilder.appendQueryParameter("cp_bl_pm", getBluetoothState())
        uriBuilder.appendQueryParameter("cp_wf_pm", getWifiState())

        uriBuilder.appendQueryParameter("sdk_started", getSdkStarted())
        uriBuilder.appendQueryParameter("beacon_started", getBeaconStarted())
        uriBuilder.appendQueryParameter("geoarea_started", getGeoareaStarted())
        uriBuilder.appendQueryParameter("wifi_started", getWifiStarted())
        uriBuilder.appendQueryParameter("network_state", getNetworkState())

        uriBuilder.appendQueryParameter("total_storage_capacity", getTotalStorage())
        uriBuilder.appendQueryParameter("free_storage_capacity", getFreeStorage())

        // The four error fields go through TrackingRequest.Companion.orEmpty. The device-state values
        // above are appended as the getters return them.
        uriBuilder.appendQueryParameter("stack_trace", TrackingRequest.Companion.orEmpty(getStackTraceText()))
        uriBuilder.appendQueryParameter("error_code", TrackingRequest.Companion.orEmpty(getErrorCode()))
        uriBuilder.appendQueryParameter("error_name", TrackingRequest.Companion.orEmpty(getErrorName()))
        uriBuilder.appendQueryParameter("error_message", TrackingRequest.Companion.orEmpty(getErrorMessage()))

        // 重複検知用
        uriBuilder.appendQueryParameter("duplicate_count", "0")
    }

    /**
     * 位置情報のステータスを文字列で取得します。
     * @return 位置情報のステータス（利用可否を含む）
     */
    fun getLocationState(): String {
        // Either location permission is enough; without one, or if the helper throws, the result
        // is "0".
        if (SystemInfo.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            SystemInfo.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                return LocationHelper.getLocationStatus(context)
            } catch (e: Exception) {
            }
        }
        return "0"
    }

    /**
     * SDKのPush通知が利用かのステータスを確認する。
     * @return push通知のステータス（利用可否）: 1=利用可、0=利用不可
     */
    fun getSdkPushState(): String {
        try {
            // "1" only when the stored profile says notifications are active; a throwing read
            // counts as "0".
            if (ProfilePrefs.isActiveNotification(context)) {
                return "1"
            }
            return "0"
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * bluetoothのステータスを取得する。
     * @return bluetoothのステータス（利用可否を含む）
     */
    fun getBluetoothState(): String? {
        try {
            // Below the version threshold 443, the result is "0" without touching Bluetooth.
            if (SystemInfo.osVersionNumber < 443) {
                return "0"
            }

            // Both Bluetooth permissions are required. After that the result is "1" only when an
            // adapter exists and is enabled, so a device without Bluetooth also gives "0".
            if (SystemInfo.hasPermission(context, Manifest.permission.BLUETOOTH) &&
                SystemInfo.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = manager.adapter

                // Is Bluetooth supported on this device?
                if (adapter != null) {
                    // Is Bluetooth turned on?
                    if (adapter.isEnabled) {
                        // Bluetooth is enabled
                        return "1"
                    }
                }
            }
            return "0"
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * wifiのステータスを取得する。
     * @return wifiのステータス（利用可否を含む）
     */
    fun getWifiState(): String {
        // Both Wi-Fi permissions are required, and the service is fetched from the application
        // context. If it is not a WifiManager, or Wi-Fi is off, the result is "0".
        if (SystemInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
            SystemInfo.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
            try {
                val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                if (manager is WifiManager && manager.isWifiEnabled) {
                    return "1"
                }
            } catch (e: Exception) {
            }
        }
        return "0"
    }

    /**
     * SDKが生存しているのかどうか取得する。
     */
    fun getSdkStarted(): String {
        try {
            // The four *Started getters share one pattern: a stored flag gives "1", while an unset
            // flag or a throwing read gives "0".
            if (PermissionFlags.isServiceStartFlag(context)) {
                return "1"
            }
            return "0"
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * BeaconServiceが生存しているのかどうか取得する。
     */
    fun getBeaconStarted(): String {
        try {
            if (PermissionFlags.isBeaconStartFlag(context)) {
                return "1"
            }
            return "0"
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * GeoAreaServiceが生存しているのかどうか取得する。
     */
    fun getGeoareaStarted(): String {
        try {
            if (PermissionFlags.isGeoareaStartFlag(context)) {
                return "1"
            }
            return "0"
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * WifiServiceが生存しているのかどうか取得する。
     */
    fun getWifiStarted(): String {
        try {
            if (PermissionFlags.isWifiStartFlag(context)) {
                return "1"
            }
            return "0"
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * ネットワークの状態を取得する。
     * @return ネットワークの状態
     */
    fun getNetworkState(): String {
        var state = "0"
        try {
            // The network type is sent as its string form; "0" stays only if the lookup throws.
            state = NetworkUtils.getNetworkType(context).toString()
        } catch (e: Exception) {
        }
        return state
    }

    /**
     * The storage getters are static, so they can be called without a report instance.
     */
    companion object {
        /**
         * StatFsから端末のストレージの総容量を計算して取得する。
         */
        @JvmStatic
        fun getTotalStorage(): String? {
            // Stays null if reading StatFs or its fields throws, and that null is what
            // appendParameters then passes on.
            var totalStorage: String? = null
            try {
                val stat = StorageStats.getStatFs()
                // 端末ストレージ
                val blockSize = stat.blockSize.toLong() // ブロックサイズ
                val totalBlocks = stat.blockCount.toLong() // ブロック数
                // Total size in KB, computed as block size × block count / 1024. For example,
                // 4096-byte blocks × 1,000,000 blocks = 4,096,000,000 / 1024 = 4,000,000. Both
                // operands are widened to Long first so the product does not overflow Int.
                val totals = blockSize * totalBlocks / 1024
                totalStorage = totals.toString()
            } catch (e: Exception) {
            }
            return totalStorage
        }
        /**
         * StatFsから端末のストレージの空容量を計算して取得する。
         */
        @JvmStatic
        fun getFreeStorage(): String? {
            var freeStorage: String? = null
            try {
                val stat = StorageStats.getStatFs()
                // 端末ストレージ
                val blockSize = stat.blockSize.toLong() // ブロックサイズ
                val availableBlocks = stat.availableBlocks.toLong() // 使用可能ブロック数
                // Free space in KB, counting only the blocks available to apps. For example,
                // 250,000 available × 4096 / 1024 = 1,000,000.
                val frees = availableBlocks * blockSize / 1024
                freeStorage = frees.toString()
            } catch (e: Exception) {
            }
            return freeStorage
        }
    }

    /**
     * スタックトレース文字列を取得する。
     * @return 例外のスタックトレース
     */
    fun getStackTraceText(): String? {
        if (error == null) return null
        // Starts with the error name, then adds each non-null stack frame's toString, each one
        // preceded by the fixed separator text, all on one line.
        val errorMessageList = StringBuilder("")
        errorMessageList.append(error.errorName)
        for (trace in error.stackTrace) {
            if (trace == null) continue
            errorMessageList.append("%2d")
            errorMessageList.append(
                trace
                    .toString()
            )
        }
        return errorMessageList.toString()
    }

    /**
     * エラーコードを取得する。
     * @return エラーコード
     */
    fun getErrorCode(): String? {
        if (error == null) return null
        // The numeric error code is sent as its decimal string.
        return error.errorCode.toString()
    }

    /**
     * エラー名を取得する。
     * @return エラー名
     */
    fun getErrorName(): String? {
        if (error == null) return null
        return error.errorName
    }

    /**
     * エラーメッセージを取得する。
     * @return エラーメッセージ
     */
    fun getErrorMessage(): String? {
        if (error == null) return null
        // When extra text was given, it goes after the exception message, separated by a newline.
        if (additionalMessage != null) {
            // 追加情報ありの場合は、その情報を追加
            return StringBuilder(error.message!!).append("\n").append(additionalMessage).toString()
        }
        return error.message
    }
}
