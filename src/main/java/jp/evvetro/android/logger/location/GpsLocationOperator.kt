/*
 * Requests GPS updates from the system location manager and keeps them running until a recent fix
 * arrives or a timeout fires. startProcess checks the context, the location service and
 * fine-location permission, then registers the inner listener with zero minimum time and distance
 * and starts a 10-second timer. The listener keeps the first fix and gives a second chance under a
 * 20-second timer. A later fix timed within 15 seconds of the device clock, or any timer expiry,
 * removes the updates and clears the outer references. Once cleared, the operator has no context
 * or manager and is marked stopped, so later startProcess calls return false.
 */
package jp.evvetro.android.logger.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.logger.PermissionChecker
import jp.evvetro.android.logger.device.LocationSettings

/**
 * GPS位置情報を取得する
 */
class GpsLocationOperator(context: Context?) {
    /**
     * Set to null by clearReferences; a null context makes startProcess return false at once.
     */
    private var context: Context?
    private var locationManager: LocationManager?
    private val listener: GpsLocationListener

    @JvmField
    var stopped: Boolean = false

    /**
     * 位置情報の取得処理を開始する
     *
     * @return 位置情報の取得処理を開始できた場合 true
     */
    fun startProcess(): Boolean {
        if (this.context == null) {
            return false
        }

        // 位置情報サービスが動作中か
        if (!LocationSettings.isLocationServiceOn(this.context!!)) {
            // Clearing here makes the operator unusable: every later startProcess call stops at
            // the null-context check.
            this.clearReferences()
            return false
        }

        // パーミッションが取得できているか
        if (!PermissionChecker.hasPermission(this.context!!, Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.clearReferences()
            return false
        }

        // If the manager is null, no updates are requested and no timer starts, but the method
        // still reaches the final return true.
        try {
            if (this.locationManager != null) {
                // GPSプロバイダーを指定して位置情報の更新を開始
                this.locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0L,
                    0.0f, this.listener
                )
                // The timer starts only after registration succeeds, so a timeout always has
                // updates to remove.
                this.listener.startTimer(10000L)
            }
        } catch (e: SecurityException) {
            "[PPLoggerLocationGPSOperator][startProcess] startProcess SecurityException : ${e.message}"
            // The catch branches return false without calling clearReferences, so stopped stays
            // false.
            return false
        } catch (e: Exception) {
            "[PPLoggerLocationGPSOperator][startProcess] startProcess Exception : ${e.message}"
            return false
        }
        return true
    }

    init {
        this.context = context
        // The manager is looked up once here; clearReferences nulls it rather than looking it up
        // again.
        this.locationManager = this.context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        this.listener = GpsLocationListener()
    }

    /**
     * Used both when start checks fail and after updates are removed.
     */
    private fun clearReferences() {
        this.context = null
        this.locationManager = null
        this.stopped = true
    }

    /**
     * 位置情報を受け取るリスナークラス
     */
    internal inner class GpsLocationListener : LocationListener {
        /**
         * Guards timer and startTime, which are touched from the Timer thread and from the
         * location callback.
         */
        private val lock = Any()
        private var pendingLocation: Location? = null
        /**
         * The first fix received; while it is null, any incoming fix cancels the current timer.
         */
        private var lastLocation: Location? = null
        private var startTime: Date? = null
        private var timer: Timer? = null

        /**
         *  タイムアウト用のタイマーを開始する
         *
         * @param timeoutMillis
         * タイムアウト時間 (ミリ秒)
         */
        fun startTimer(timeoutMillis: Long) {
            synchronized(this.lock) {
                // Each call creates a new Timer thread and overwrites the field. The first-fix
                // path cancels the old timer through stopTimer before calling this.
                this.timer = Timer()
                // Reset on every start, so the elapsed time logged in onLocationChanged counts
                // from the latest timer, e.g. the 20 s timer after the first fix.
                this.startTime = Date()

                try {
                    this.timer!!.schedule(object : TimerTask() {
                        override fun run() {
                            // Runs on the Timer's thread; on expiry updates are removed even
                            // though no recent fix arrived.
                            this@GpsLocationListener.stopLocationUpdateAndTimer()
                        }
                    }, timeoutMillis)
                } catch (e: Exception) {
                    "[PPLoggerLocationGPSOperator][startTimer] Timer start Error : ${e.message}"
                }
            }
        }

        /**
         * GPSタイマーを削除し、位置情報の更新を終了する
         */
        private fun stopLocationUpdateAndTimer() {

            synchronized(this.lock) {
                if (this.timer != null) {
                    try {
                        this.timer!!.cancel()
                        this.timer!!.purge()
                        this.timer = null
                    } catch (e: Exception) {
                        "[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] Timer stop Error : ${e.message}"
                    }
                    val location = this.lastLocation
                }
            }
            // 位置情報の更新を終了する
            try {
                // Runs outside the lock. Because clearReferences nulls the manager, a second call,
                // such as a late timer after a fresh fix, does nothing here.
                if (this@GpsLocationOperator.locationManager != null) {
                    this@GpsLocationOperator.locationManager!!.removeUpdates(this)
                    this@GpsLocationOperator.clearReferences()
                }
            } catch (e: Exception) {
                "[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] removeUpdates Error : ${e.message}"
                EventSender.reportError(this@GpsLocationOperator.context, ExceptionWrapper.wrap(e))
            }
        }

        /**
         * 位置情報を受け取った時の処理を行う
         *
         * @param location
         * Location
         */
        override fun onLocationChanged(location: Location) {
            "[PPLoggerLocationGPSOperator][onLocationChanged] location: $location"
            val now = System.currentTimeMillis()
            // The timer is cancelled for the first fix regardless of its time, or for a later fix
            // timed within 15 s of now. Example: now = 100000, time = 90000 cancels; time = 80000
            // leaves the timer running.
            if (this.lastLocation == null || (now - 15000L <= location.time && location.time <= now + 15000L)) {
                // タイマーを削除(タイムアウトになる前に取得できた場合)
                this.stopTimer()
            }
            val gpsTime = location.time
            "[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報データ GPS Time: $gpsTime"
            "[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報データ      now: $now"
            "[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報取得時間: ${now - this.startTime!!.time} (ms)"
            // The first fix is only stored; updates continue under a new 20-second timer waiting
            // for another fix.
            if (this.lastLocation == null) {
                this.lastLocation = location
                // 別のGPSタイマー(保持時間:20秒)を開始
                this.startTimer(20000L)
                // 前回の位置情報が取得できていない場合は、位置情報更新は終了せずに、次回の位置情報の取得待ちとする
                return
            }

            this.pendingLocation = location
            // Example: now = 100000 and gpsTime = 95000 ends updates at once; gpsTime = 70000
            // keeps them running until a fresh fix or the timer ends them.
            if (now - 15000L < gpsTime && gpsTime < now + 15000L) {
                this.stopLocationUpdateAndTimer()
            }
        }

        /**
         * 位置情報更新中にプロバイダーが動作しなくなった時の処理
         *
         * @param provider
         * Provider名
         */
        override fun onProviderDisabled(provider: String) {
            "[PPLoggerLocationGPSOperator][onProviderDisabled] provider: $provider"
        }

        /**
         * 位置情報更新中にプロバイダが動作した時の処理
         *
         * @param provider
         * Provider名
         */
        override fun onProviderEnabled(provider: String) {
            "[PPLoggerLocationGPSOperator][onProviderEnabled] provider: $provider"
        }

        /**
         * 位置情報更新中にプロバイダのステータスが変化した時の処理
         *
         * @param provider
         * Provider名
         * @param status
         * 変化後のステータス
         * @param extras
         * 追加データ
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            "[PPLoggerLocationGPSOperator][onStatusChanged] provider: $provider, status:$status, extras:$extras"
        }

        /**
         * タイマーを削除し、現在実行中のタイマーを終了する
         */
        private fun stopTimer() {
            // Only the timer is cancelled here; location updates stay registered.
            synchronized(this.lock) {
                if (this.timer != null) {
                    try {
                        this.timer!!.cancel()
                        this.timer!!.purge()
                        this.timer = null
                    } catch (e: Exception) {
                        "[PPLoggerLocationGPSOperator][stopTimer] Timer stop Error : ${e.message}"
                    }
                }
            }
        }
    }

    companion object
}
