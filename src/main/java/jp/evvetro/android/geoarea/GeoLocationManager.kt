/*
 * Keeps one shared manager that stops fused-provider location updates and tracks whether a request
 * is active and when it last succeeded. Updates are delivered as broadcasts to PPScheduleReceiver
 * through the PendingIntent from createLocationPendingIntent. Stopping builds an equal
 * PendingIntent so the removal matches that registration. LocationRequestListener records a
 * successful request by setting requesting and lastUpdateTime, stopLocationUpdates clears them,
 * and isRecentlyUpdated reads lastUpdateTime.
 */
package jp.evvetro.android.geoarea

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.model.Payload
import jp.evvetro.android.tasks.PPScheduleReceiver

/**
 *  位置情報取得クラス
 */
class GeoLocationManager private constructor() {

    internal var locationRequest: LocationRequest? = null
    /**
     * 位置情報取得
     */
    internal var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Set true only by LocationRequestListener on success, and set false by stopLocationUpdates.
     */
    internal var requesting = false

    /**
     * Epoch milliseconds of the last successful request. 0 means there has been none, or a stop
     * succeeded and cleared it.
     */
    internal var lastUpdateTime = 0L

    internal var locationCallback: Payload? = null

    /**
     * 位置情報監視の停止
     */
    fun stopLocationUpdates(context: Context) {
        try {
            // The client is created on demand, so stopping works even if this instance never made
            // a request.
            initFusedClient(context)
            val client = fusedLocationClient ?: return
            client
                .removeLocationUpdates(createLocationPendingIntent(context))
                .addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            lastUpdateTime = 0
                        } else {
                            val exception = task.exception ?: return
                            exception.localizedMessage
                        }
                    }
                })
            // Cleared as soon as the removal is issued, before its result arrives. lastUpdateTime
            // is reset only when the removal succeeds.
            requesting = false
        } catch (e: IllegalStateException) {
            e.message
            ExceptionWrapper.wrap(e).let { ew ->
                EventSender.reportError(context, ew)
            }
        } catch (e: SecurityException) {
            e.message
            ExceptionWrapper.wrap(e).let { ew ->
                EventSender.reportError(context, ew)
            }
        } catch (e: Exception) {
            e.message
            ExceptionWrapper.wrap(e).let { ew ->
                EventSender.reportError(context, ew)
            }
        }
    }

    internal class LocationRequestListener<TResult>(private val manager: GeoLocationManager) :
        OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                manager.requesting = true
                manager.lastUpdateTime = System.currentTimeMillis()
            } else {
                val ex = task.exception
                if (ex != null) {
                    ex.localizedMessage
                }
            }
        }
    }

    /**
     * 直近１分以内に位置情報を取得したか
     */
    val isRecentlyUpdated: Boolean
        get() {
            if (0L == lastUpdateTime) {
                return false
            }
            // Example: with lastUpdateTime 10,000 and now 69,999, the gap is 59,999 ms, so the
            // result is true. At 70,000 it is false.
            val now = System.currentTimeMillis();
            return (now - lastUpdateTime < 60 * 1000)
        }

    fun initFusedClient(context: Context) {
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        }
    }

    companion object {
        private var instance: GeoLocationManager? = null

        @Synchronized
        fun getInstance(): GeoLocationManager {
            // Synchronized so that concurrent first callers all get the same instance.
            if (null == instance) {
                instance = GeoLocationManager()
            }
            return instance as GeoLocationManager
        }

        @SuppressLint("UnspecifiedImmutableFlag")
        fun createLocationPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "jp.pp.android.inside.location.changed"
            intent.setPackage(context.packageName)
            val flags: Int
            // Android 12 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT keeps
            // a single PendingIntent and refreshes its extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The request code, action and target must stay the same as at registration, because
            // removal finds the registration by an equal PendingIntent.
            return PendingIntent.getBroadcast(
                context,
                -585,
                intent,
                flags)
        }
    }
}
