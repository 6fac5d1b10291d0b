/*
 * Stored configuration preferences are reconciled with a received ServerSettings, the same
 * preferences can be turned back into a ServerSettings, and daily detection-limit counters are
 * kept here. applyConfig reads local flags and, wherever they differ from the server values,
 * pushes stop states, beacon start mode, polygon handling, task refresh and logger settings to the
 * SDK components. The counting and limit checks share the companion lock. resetDailyIfDue,
 * checkDailyReset and isScheduleActive compare a stored midnight timestamp with the current time
 * to clear counters once a day and to schedule the next reset alarm.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.config.EventType
import jp.evvetro.android.config.ServerSettings
import jp.evvetro.android.constants.VisitLogTypes
import jp.evvetro.android.control.RemoteStopHandler
import jp.evvetro.android.control.SdkController
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.geoarea.GeoAreaStoreHolder
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.BatchPrefs
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocationHelper

/**
 * The constructor is private, so instances come only from obtain; context is a var so obtain can
 * swap in the latest Context.
 */
class AppConfigManager private constructor(var context: Context) {
    companion object {
        /**
         * This is the single cached instance; the lint suppression is there because it keeps a
         * Context in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: AppConfigManager? = null

        /**
         * obtain locks both the companion and lock, then returns the cached instance after
         * replacing its context, or creates and caches one. A second call with a different Context
         * returns the same object, now holding that second Context.
         */
        @Synchronized
        fun obtain(context: Context): AppConfigManager {
            return synchronized(lock) {
                instance?.also {
                    it.context = context
                } ?: AppConfigManager(context).also {
                    instance = it
                }
            }
        }
        /**
         * This monitor is shared by obtain, the detection count and limit methods, and
         * isScheduleActive.
         */
        val lock = Object()
    }

    /**
     * DailyResetTask reads the outer instance's context when it runs, not when it is created. If
     * one step throws, the steps after it are skipped.
     */
    inner class DailyResetTask : Runnable {
        override fun run() {
            try {
                BatchPrefs.INSTANCE.resetFeedbackTime(context)
                BatchPrefs.setDoTime(context, 0, false)
                BatchTaskManager.recordBatchTimes(context, Date())
            } catch (e: Exception) {
                // failures are ignored
            }
        }
    }

    /**
     * The method returns true only when every step completes. An exception is reported through
     * EventSender and gives false, and any later steps are not applied.
     */
    fun applyConfig(serverSettings: ServerSettings): Boolean {
        try {
            val handler = RemoteStopHandler()
            var isStopped = AppConfigPrefs.isStopped(context)
            // Stop flags are applied only when the permission-side remote-stop flag disagrees with
            // the stored stop state, so a repeated call with no change does nothing here.
            if (PermissionFlags.isRemoteStopPpsdkFlag(context) != isStopped) {
                RemoteStopHandler.applyStopFlags(context, isStopped)
            }
            // Per-feature stop handling runs only while the SDK is not fully stopped.
            if (!isStopped) {
                val yesNo = AppConfigPrefs.isBeaconStopped(context)
                RemoteStopHandler.handleRemoteStop(
                    context,
                    EventType.BEACON_STOP.name,
                    yesNo
                )
                RemoteStopHandler.handleRemoteStop(
                    context,
                    EventType.GEOAREA_STOP.name,
                    AppConfigPrefs.isGeoareaStopped(context)
                )
                RemoteStopHandler.handleRemoteStop(
                    context,
                    EventType.WIFI_STOP.name,
                    AppConfigPrefs.isWifiStopped(context)
                )
                RemoteStopHandler.handleRemoteStop(
                    context,
                    EventType.TIME_NOTIFICATION_STOP.name,
                    AppConfigPrefs.isTimePushStopped(context)
                )
                // The error-log stop receives the negation of isPpm2Error, so a stored value of
                // true means error logging is not stopped.
                RemoteStopHandler.handleRemoteStop(
                    context,
                    EventType.ERROR_LOG_STOP.name,
                    !AppConfigPrefs.isPpm2Error(context)
                )
            }
            // When no geoarea detect limit is enabled, startBeacons always runs.
            val limitGeoareaEnabled = AppConfigPrefs.isGeoareaDetectLimitEnabled(context)
            if (limitGeoareaEnabled) {
                // isGeoAreaDetectLimitReached() is true once the detect count has reached the
                // limit. In that case only the beacon scan starts, not startBeacons.
                if (isGeoAreaDetectLimitReached()) {
                    SdkController.startBeaconScan(context)
                } else {
                    SdkController.startBeacons(context)
                }
            } else {
                SdkController.startBeacons(context)
            }
            // Work is done only when the server's polygon value differs from the stored one and
            // the geoarea start flag is set for the geoarea store's context. The stored value then
            // decides between feeding the best known location and clearing the geoareas.
            val withPolygon = AppConfigPrefs.isPolygonEnabled(context)
            if (serverSettings.polygonEnable != withPolygon) {
                val geoAreaManager = GeoAreaStoreHolder.getInstance(context)
                if (geoAreaManager.context?.let { PermissionFlags.isGeoareaStartFlag(it) } == true) {
                    if (withPolygon) {
                        val bestLocation =
                            geoAreaManager.context?.let { LocationHelper.getBestLocation(it) }
                        // With no best location available, nothing is fed.
                        if (bestLocation != null) {
                            geoAreaManager.onLocationChanged(bestLocation)
                        }
                    } else {
                        geoAreaManager.resetGeoAreas()
                    }
                }
            }
            // When the beacon limit is reached, only the schedule is refreshed; in every other
            // case the tasks are refreshed.
            val limitBeaconEnabled = AppConfigPrefs.isBeaconDetectLimitEnabled(context)
            if (limitBeaconEnabled) {
                if (isBeaconDetectLimitReached()) {
                    SdkController.refreshSchedule(context)
                } else {
                    SdkController.refreshTasks(context)
                }
            } else {
                SdkController.refreshTasks(context)
            }
            // The stored interval is divided by 1000 before the compare, so a stored 60000 becomes
            // 60. A mismatch posts DailyResetTask to the main thread instead of running it inline.
            val localSendLogInterval = (AppConfigPrefs.getSendLogInterval(context).div(1000)).toInt()
            if (serverSettings.sendLogInterval != localSendLogInterval) {
                val task = DailyResetTask()
                HandlerThreads.getInstance(context).postMainThread(task)
            }
            // For each logger key, the locally stored value is what gets passed to PPLogger when
            // it differs from the server value.
            val localVl_user = AppConfigPrefs.isLogKeyEnabled(context, "vl_user")
            if (serverSettings.vlUser != localVl_user) {
                PPLogger.getInstance(context).setDataSource("vl_user", localVl_user)
            }

            val localVl_area = AppConfigPrefs.isLogKeyEnabled(context, "vl_area")
            if (serverSettings.vlArea != localVl_area) {
                PPLogger.getInstance(context).setDataSource("vl_area", localVl_area)
            }
            val localVl_error = AppConfigPrefs.isLogKeyEnabled(context, "vl_error")
            if (serverSettings.vlError != localVl_error) {
                PPLogger.getInstance(context).setDataSource("vl_error", localVl_error)
            }
            // When nothing is stored, the defaults are 15 here and 1440 below. The server's Int
            // values are widened to Long for the compare.
            val localVl_area_get_interval = AppConfigPrefs.getIntervalOrDefault(context, "vl_area_interval", 15)
            if (serverSettings.vlAreaGetInterval.toLong() != localVl_area_get_interval) {
                PPLogger.getInstance(context).setCfgInterval("vl_area_interval", localVl_area_get_interval)
            }
            val localVl_log_send_interval = AppConfigPrefs.getIntervalOrDefault(context, "send_log_task_interval", 1440)
            if (serverSettings.vlLogSendInterval.toLong() != localVl_log_send_interval) {
                PPLogger.getInstance(context).setCfgInterval("send_log_task_interval", localVl_log_send_interval)
            }
            val localVl_area_update = AppConfigPrefs.isVlAreaUpdate(context)
            if (serverSettings.vlAreaUpdate != localVl_area_update) {
                PPLogger.getInstance(context).setAreaUpdate(localVl_area_update)
            }
            return true
        } catch (exception: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(exception))
            return false
        }
    }

    /**
     * This takes the start of the current day in the default time zone and stores it as the limit
     * reset time. At 14:30 it stores today's 00:00:00.000.
     */
    private fun saveMidnightTimestamp() {
        val calendar = Calendar.getInstance(TimeZone.getDefault()).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        AppConfigPrefs.setConfigLimitResetTime(context, calendar.timeInMillis)
    }

    fun countGeoAreaDetection() {
        // Shares the lock with isGeoAreaDetectLimitReached(), so a concurrent check never sees a
        // half-done increment. The count only grows while the limit is enabled.
        synchronized(lock) {
            if (AppConfigPrefs.isGeoareaDetectLimitEnabled(context)) {
                AppConfigPrefs.incrementGeoareaDetectCount(context)
            }
        }
    }

    fun isGeoAreaDetectLimitReached(): Boolean {
        synchronized(lock) {
            // This is true only when the limit is enabled and the count has reached it. A limit of
            // 5 with a count of 5 gives true, and a disabled limit gives false whatever the count.
            return AppConfigPrefs.isGeoareaDetectLimitEnabled(context) && AppConfigPrefs.getGeoareaDetectLimit(context) <= AppConfigPrefs.getGeoareaDetectCount(context)
        }
    }

    fun isBeaconDetectLimitReached(): Boolean {
        synchronized(lock) {
            // This is the same rule as the geoarea check, applied to the beacon limit and count.
            return AppConfigPrefs.isBeaconDetectLimitEnabled(context) && AppConfigPrefs.getBeaconDetectLimit(context) <= AppConfigPrefs.getBeaconDetectCount(context)
        }

    }

    fun resetDailyIfDue() {
        val last = AppConfigPrefs.getConfigLimitResetTime(context)
        // Zero means no timestamp has been stored yet. Only today's midnight is saved; the
        // counters are not touched.
        if (0L == last) {
            saveMidnightTimestamp()
            return
        }

        // Because the stored time is a midnight, a stored day-D midnight triggers the reset at or
        // after day D+1's midnight.
        val now = System.currentTimeMillis()
        // reset once a full day (in milliseconds) has passed, or when the clock went backwards
        if (now >= last + 86400000L || now < last) {
            // The counters are cleared and the new midnight is saved before beacons restart and
            // tasks refresh. A failure at any step silently skips the rest.
            try {
                AppConfigPrefs.resetGeoareaDetectCount(context)
                AppConfigPrefs.resetBeaconDetectCount(context)
                saveMidnightTimestamp()
                SdkController.startBeacons(context)
                SdkController.refreshTasks(context)
            } catch (e: Exception) {
                // failures are ignored
            }
        }
    }

    /**
     * This builds a snapshot of the stored preferences as a string map, with a fixed status_code
     * of "2000".
     */
    fun buildConfig(): ServerSettings {
        val map = HashMap<String, String>()
        map["status_code"] = "2000"
        map["geoarea_detect_limit"] = AppConfigPrefs.getGeoareaDetectLimit(context).toString()
        map["polygon_enable"] = AppConfigPrefs.isPolygonEnabled(context).toString()
        map["beacon_detect_limit"] = AppConfigPrefs.getBeaconDetectLimit(context).toString()
        map["stop"] = AppConfigPrefs.isStopped(context).toString()
        map["beacon_stop"] = AppConfigPrefs.isBeaconStopped(context).toString()
        map["geoarea_stop"] = AppConfigPrefs.isGeoareaStopped(context).toString()
        map["wifi_stop"] = AppConfigPrefs.isWifiStopped(context).toString()
        map["time_push_stop"] = AppConfigPrefs.isTimePushStopped(context).toString()
        map["ppm2_error"] = AppConfigPrefs.isPpm2Error(context).toString()
        // The division by 1000 matches the unit applyConfig uses when it compares
        // send_log_interval.
        map["send_log_interval"] = (AppConfigPrefs.getSendLogInterval(context).div(1000)).toString()
        // Each visit log type becomes its own key, holding "true" or "false".
        for (visitLogType in VisitLogTypes.getVisitLogTypes()) {
            map[visitLogType] = AppConfigPrefs.isLogKeyEnabled(context, visitLogType).toString()
        }
        map["vl_area_get_interval"] = AppConfigPrefs.getIntervalOrDefault(
            context, "vl_area_interval", 15).toString()
        map["vl_log_send_interval"] = AppConfigPrefs.getIntervalOrDefault(
            context, "send_log_task_interval", 1440).toString()
        map["vl_area_update"] = AppConfigPrefs.isVlAreaUpdate(context).toString()
        return ServerSettings(map)
    }

    fun checkDailyReset() {
        val last = AppConfigPrefs.getConfigLimitResetTime(context)
        val now = System.currentTimeMillis()
        DateUtils2.formatMillis(
            last,
            "yyyy/MM/dd HH:mm:ss.SSS"
        )
        DateUtils2.formatMillis(
            now,
            "yyyy/MM/dd HH:mm:ss.SSS"
        )

        // The method returns early while now lies inside the 24-hour window starting at the stored
        // time. A stored zero, or a time outside that window, falls through to resetDailyIfDue,
        // which re-reads the timestamp and checks again.
        if (0L != last) {
            if (now >= last && now < last + 86400000L) {
                return
            }
        }
        resetDailyIfDue()
    }

    fun isScheduleActive(): Boolean {
        // The whole check runs under the shared lock, so a daily reset cannot interleave with a
        // limit check or a count update.
        synchronized(lock) {
            try {
                resetDailyIfDue()
                val limitResetTime = AppConfigPrefs.getConfigLimitResetTime(context)
                DateUtils2.formatMillis(
                    limitResetTime,
                    "yyyy/MM/dd HH:mm:ss.SSS"
                )
                // A stored midnight of day D gives an alarm time of day D+1's midnight, in
                // milliseconds.
                val limitResetTimeTomorrow = limitResetTime + 86400000L
                DateUtils2.formatMillis(
                    limitResetTimeTomorrow,
                    "yyyy/MM/dd HH:mm:ss.SSS"
                )
                // The scheduler's result is returned. Any exception is swallowed, and the method
                // then falls through to false.
                return PPScheduleManager.getInstance(context)
                    .scheduleResetAlarm(limitResetTimeTomorrow)
            } catch (e: Exception) {
                // failures are ignored
            }
        }
        return false
    }

}
