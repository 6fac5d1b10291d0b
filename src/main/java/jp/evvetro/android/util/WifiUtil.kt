/*
 * Reads wifi scan results, the current connection info and whether wifi is on, using WifiManager
 * and, from Android 12, ConnectivityManager. Each method catches failures and returns null or
 * false. The first two methods also return null unless SystemInfo.hasPermission reports
 * ACCESS_WIFI_STATE as granted.
 */
package jp.evvetro.android.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

internal object WifiUtil {
    @SuppressLint("WifiManagerPotentialLeak")
    fun getScanResults(context: Context): List<ScanResult?>? {
        return if (SystemInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            // Here WifiManager comes from the passed context rather than the application context;
            // a missing service or a thrown exception both give null.
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            return try {
                wifiManager?.scanResults
            } catch (e: Exception) {
                e.message
                null
            }
        } else {
            null
        }
    }

    fun getConnectionInfo(context: Context): WifiInfo? {
        try {
            if (SystemInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                val wifiManager =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                var info: WifiInfo? = null
                // From Android 12 (S), the info comes from the active network's transport info.
                // Missing capabilities throw, and a transport that isn't wifi fails the cast; both
                // cases end in null through the catch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val connectivityManager =
                        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkCapabilities = context.getSystemService(
                        ConnectivityManager::class.java
                    )!!.getNetworkCapabilities(connectivityManager.activeNetwork)
                        ?: throw NullPointerException()
                    info = networkCapabilities.transportInfo as WifiInfo?
                    info.toString()
                    // A hidden BSSID falls back to the WifiManager's connection info
                    if (info == null || "02:00:00:00:00:00" == info.bssid) {
                        info = wifiManager?.connectionInfo
                    }
                } else {
                    // Before Android 12 the WifiManager connection info is used directly.
                    info = wifiManager?.connectionInfo
                }
                info.toString()
                return info
            }
        } catch (e: Exception) {
            e.message
        }
        return null
    }

    fun isWifiEnabled(context: Context): Boolean {
        // No permission check is made here; a missing service or a thrown exception gives false.
        var result = false
        try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            result = wifiManager?.isWifiEnabled ?: false
        } catch (e: Exception) {
            e.message
        }
        return result
    }
}
