/*
 * Reads device, OS, app and permission facts from the Android platform and the package manager,
 * mostly as static getters. Several checks build on one another: isOsVersionSupported uses
 * osVersionNumber, getConnectivityStates combines hasPermission with the location state, and
 * hasBackgroundLocationMismatch compares values saved in CommonDataStore with getTargetSdkVersion
 * and isPermissionRequested. resetOnVersionChange writes the saved SDK version and clears stored
 * request times and app config when that version differs. Most methods catch exceptions and fall
 * back to 0, false or null.
 */
package jp.evvetro.android.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.beacon.KeyValue
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.notification.store.BatchPrefs
import jp.evvetro.android.notification.store.CommonDataStore
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.manager.PPS3Manager
import java.lang.reflect.Method
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SystemInfo {
    // Joins up to three release parts into one number, padding with zeros ("4.4" -> 440)
    @JvmStatic
    val osVersionNumber: Int
        get() {
            // Release "4.4.3" gives parts [4, 4, 3] and so 443, and "12" gives 1200. Four or more
            // parts yield 0, and a part with non-digits makes toInt fail, which also leaves 0.
            val versionArr =
                Build.VERSION.RELEASE.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (versionArr.isEmpty()) {
                return 0
            }
            val s = when (versionArr.size) {
                1 -> "${versionArr[0]}00"
                2 -> "${versionArr[0]}${versionArr[1]}0"
                3 -> "${versionArr[0]}${versionArr[1]}${versionArr[2]}"
                else -> "0"
            }
            var num = 0
            try {
                num = s.toInt()
            } catch (unused: NumberFormatException) {
            }
            return num
        }

    @JvmStatic
    val utcOffset: String
        get() {
            // The default zone's offset at this instant, so daylight saving counts, is converted
            // from milliseconds to hours and formatted with a dot decimal: +5:30 gives "5.50" and
            // -3:30 gives "-3.50".
            val offset = TimeZone.getDefault().getOffset(Date().time) / 1000.0f / 60.0f / 60.0f
            return String.format(Locale.US, "%.2f", offset, Locale.US)
        }

    @JvmStatic
    fun getAppPackageName(context: Context): String {
        val packageName = context.packageName
        // When AppMeta reports sandbox mode, ".sandbox" is appended, e.g. com.example.app becomes
        // com.example.app.sandbox.
        return if (AppMeta.isSandbox(context)) {
            "$packageName.sandbox"
        } else packageName
    }

    /**
     * A null context counts as not granted; the check is made for this app's own package.
     */
    @JvmStatic
    fun hasPermission(context: Context?, permissionName: String): Boolean {
        return context != null && context.packageManager
                .checkPermission(permissionName, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    val androidRelease: String
        get() = Build.VERSION.RELEASE

    @JvmStatic
    fun getAppIconResId(context: Context): Int {
        // Stays 0 when the package info, its application info or the icon can't be read.
        var resId = 0
        try {
            resId = context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).applicationInfo?.icon ?: 0
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.message
        } catch (e: Exception) {
            e.message
        }
        return resId
    }

    @JvmStatic
    fun isPermissionRequested(context: Context, permissionName: String): Boolean {
        try {
            // Checks the manifest's requested list, not whether the permission is granted; any
            // failure gives false.
            val pInfo = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val permissions = pInfo?.requestedPermissions
            if (permissions != null && permissions.isNotEmpty()) {
                for (permission in permissions) {
                    if (permission == permissionName) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return false
    }

    @JvmStatic
    val deviceModel: String
        get() = Build.MODEL

    @JvmStatic
    fun getAdvertisingInfo(context: Context): KeyValue {
        var advertisingId: String? = null
        var isLatEnabled: String? = null

        try {
            // The advertising id client is called through reflection. Any failure, including a
            // null info object, is reported through EventSender, and the value becomes "error_"
            // plus the exception's simple class name, e.g. error_NullPointerException.
            val getInfoMethod: Method = AdvertisingIdClient::class.java
                .getMethod("getAdvertisingIdInfo", Context::class.java)
            val info: Any? = getInfoMethod.invoke(null, context.applicationContext)
            if (info == null) {
                throw NullPointerException()
            }
            val idMethod: Method = info.javaClass.getMethod("getId")
            advertisingId = idMethod.invoke(info) as String
            val optOutMethod: Method = info.javaClass.getMethod("isLimitAdTrackingEnabled")
            isLatEnabled = (optOutMethod.invoke(info) as Boolean).toString()
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
            e.toString()
            // If the failure comes after getId succeeded, the id already read still goes into the
            // key.
            isLatEnabled = "error_${e.javaClass.simpleName}"
        }

        val keyValue = KeyValue()
        // An all-zero id means no usable advertising id
        keyValue.key = if ("00000000-0000-0000-0000-000000000000" != advertisingId) advertisingId else null
        keyValue.value = isLatEnabled
        return keyValue
    }

    @JvmStatic
    fun isOsVersionSupported(): Boolean {
        // Through osVersionNumber, release 4.4.3 (443) passes, 4.4 (440) fails and 12 (1200)
        // passes.
        return osVersionNumber >= 443
    }

    // Returns [location, bluetooth, wifi]; all false without fine location permission or enabled location
    @JvmStatic
    fun getConnectivityStates(context: Context): BooleanArray {
        val availableStates = booleanArrayOf(false, false, false)
        val isLocationEnabled: Boolean = LocationHelper.isLocationEnabled(context)
        // From Android 12 (S), bluetooth needs BLUETOOTH_SCAN; earlier releases need both
        // BLUETOOTH_ADMIN and BLUETOOTH.
        val bluetoothPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                    && hasPermission(context, Manifest.permission.BLUETOOTH)
        }

        if (bluetoothPermission) {
            try {
                val bluetoothManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                // A device without a bluetooth adapter reports bluetooth as off.
                availableStates[1] = bluetoothAdapter?.isEnabled ?: false
            } catch (e: Exception) {
                e.message
            }
        }

        // Wifi is read only when both wifi state permissions are held; otherwise its slot stays
        // false.
        if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
            hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)
        ) {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                try {
                    availableStates[2] = wifiManager.isWifiEnabled
                } catch (e: Exception) {
                    e.message
                    availableStates[2] = false
                }
            }
        }

        var locationPermission = false
        try {
            locationPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            e.message
        }

        // This runs last, so the bluetooth and wifi readings made above are discarded unless fine
        // location is granted and location is on.
        if (!locationPermission || !isLocationEnabled) {
            availableStates[0] = false
            availableStates[1] = false
            availableStates[2] = false
        } else {
            availableStates[0] = true
        }
        return availableStates
    }

    @JvmStatic
    fun resetOnVersionChange(context: Context) {
        val sdkVersion: String? = CommonDataStore.getSdkVersion(context)
        // Any stored value other than this literal, including none, triggers the reset. The
        // version is written first, so a later call with the same version skips the reset. Then
        // the stored list request time, the PPS3Manager app config and the location update request
        // time are cleared.
        if (TextUtils.isEmpty(sdkVersion) || "1.27.00" != sdkVersion) {
            CommonDataStore.setSdkVersion(context, "1.27.00")
            BatchPrefs.getPrefs(context).edit()
                .remove("pp_s3_list_request_time").apply()
            PPS3Manager.getInstance(context).clearAppConfig()
            LogDataStore.clearRequestLocationUpdatesTime(context)
        }
    }

    @JvmStatic
    fun getTargetSdkVersion(context: Context): Int {
        // A NameNotFoundException from the package manager isn't caught here; the callers in this
        // object wrap it in try.
        return context.packageManager
            .getApplicationInfo(context.packageName, 0)
            .targetSdkVersion
    }

    @JvmStatic
    val isProBuild: Boolean
        get() = "PRO" == "PRO"

    /**
     * Returns true when no target SDK was stored (0), when the stored one differs from the current
     * one, or when the stored background-permission flag differs from whether the manifest
     * requests ACCESS_BACKGROUND_LOCATION. Any exception gives false.
     */
    @JvmStatic
    fun hasBackgroundLocationMismatch(context: Context): Boolean {
        return try {
            val storedTargetSdkVersion = CommonDataStore.getTargetSdkVersion(context)
            if (0 == storedTargetSdkVersion) {
                return true
            }
            val backgroundPermissionManifestExist =
                CommonDataStore.isBackgroundPermissionManifestExist(context)
            if (storedTargetSdkVersion != getTargetSdkVersion(context)) {
                return true
            }
            if (backgroundPermissionManifestExist !=
                isPermissionRequested(
                    context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                return true
            }
            false
        } catch (e: Exception) {
            e.message
            false
        }
    }

    /**
     * Below Android 10 (Q) this returns false. On Android 11 (R) or newer it returns false only
     * when neither fine nor coarse location is granted and the target SDK is at least R. Every
     * other case returns true, including Android 10 and any exception.
     */
    @JvmStatic
    fun isLocationPermissionLacking(context: Context): Boolean {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                getTargetSdkVersion(context) >= Build.VERSION_CODES.R
            ) {
                return false
            }
        } catch (e: Exception) {
            e.message
        }
        return true
    }
}
