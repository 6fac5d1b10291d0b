package jp.evvetro.android.wifi

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import java.util.Date
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.notification.store.ProfilePrefs
import jp.evvetro.android.store.WifiLocationRepository
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.WifiUtil
import jp.evvetro.android.wifi.visit.WifiCacheEntry
import jp.evvetro.android.wifi.visit.WifiVisitTracker

/**
 * Wifiスキャンの定期実行。スキャン間隔ごとに PPScheduleReceiver へ
 * "jp.evvetro.android.wifi.receiver.ALARM_ACTION" のアラームを送り、スキャン結果から
 * 登録済みWifiの到着・滞在・離脱を WifiVisitTracker で判定する。
 * 登録済みWifiが近くにある間は高頻度(high)、それ以外は低頻度(low)の間隔を使う。
 */
class WifiManagerWrapper private constructor() {

    /** スキャン状態。initialize で作られる。 */
    @JvmField
    var scanState: WifiScanState? = null

    private var tracker: WifiVisitTracker? = null

    /** 直近のスキャンで登録済みWifiが見つかったか */
    private var nearby = false

    fun initialize(context: Context) {
        if (scanState == null) {
            scanState = WifiScanState()
            updateScanState(context)
        }
    }

    fun getScanState(context: Context): WifiScanState? {
        initialize(context)
        return scanState
    }

    /**
     * 保存された間隔を読み直し、使用する間隔を決める。
     */
    fun updateScanState(context: Context) {
        val state = scanState ?: WifiScanState().also { scanState = it }
        state.lowScanInterval = ProfilePrefs.getWifiLowScanInterval(context)
        state.highScanInterval = ProfilePrefs.getWifiHighScanInterval(context)
        state.scanInterval = if (nearby) state.highScanInterval else state.lowScanInterval
    }

    /**
     * スキャンのアラームを止める。
     */
    fun stop(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.cancel(createAlarmIntent(context))
        scanState?.running = false
    }

    private fun scheduleAlarm(context: Context) {
        val state = scanState ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val triggerAt = Date().time + state.scanInterval * 1000L
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, createAlarmIntent(context))
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private val instance = WifiManagerWrapper()

        @JvmStatic
        fun getInstance(): WifiManagerWrapper {
            return instance
        }

        private fun createAlarmIntent(context: Context): PendingIntent {
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "jp.evvetro.android.wifi.receiver.ALARM_ACTION"
            intent.setPackage(context.packageName)
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            return PendingIntent.getBroadcast(context, -586, intent, flags)
        }

        /**
         * スキャンを開始する。Wifiが無効なら開始せず false を返す。
         */
        @JvmStatic
        fun start(context: Context, trigger: String?): Boolean {
            if (!WifiUtil.isWifiEnabled(context)) {
                return false
            }
            val wrapper = getInstance()
            wrapper.initialize(context)
            wrapper.scanState!!.running = true
            wrapper.updateScanState(context)
            wrapper.scheduleAlarm(context)
            requestScan(context)
            return true
        }

        /**
         * 間隔の変更を反映するため、動作中のスキャンのアラームを張り直す。
         */
        @JvmStatic
        fun restartScan(context: Context, trigger: String?) {
            val wrapper = getInstance()
            wrapper.stop(context)
            start(context, trigger)
        }

        /**
         * 直近のスキャン結果を処理する。アラームからの実行(trigger あり)では次のアラームを設定する。
         */
        @JvmStatic
        fun processScan(context: Context, trigger: String?) {
            val wrapper = getInstance()
            try {
                wrapper.initialize(context)
                val results = WifiUtil.getScanResults(context)?.filterNotNull() ?: emptyList()
                val bssids = ArrayList<String>()
                for (result in results) {
                    bssids.add(result.BSSID)
                }
                val found = WifiLocationRepository.findByBssids(context, bssids) ?: HashMap()
                val scanEntries = HashMap<String, WifiCacheEntry>()
                for ((wifiId, coupon) in found) {
                    val rssi = results.firstOrNull { it.BSSID.equals(coupon.description, true) }?.level ?: 0
                    scanEntries[wifiId] = WifiCacheEntry(wifiId, coupon, rssi)
                }
                val now = Date().time
                val tracker = wrapper.tracker ?: WifiVisitTracker(context).also { wrapper.tracker = it }
                tracker.refreshEntries(context, scanEntries, now)
                tracker.evictStaleEntries(context, scanEntries, now)
                wrapper.nearby = scanEntries.isNotEmpty()
                wrapper.updateScanState(context)
            } catch (e: Exception) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e))
            }
            // Only the alarm run sets the next alarm; other runs use the one already set.
            if (trigger != null && wrapper.scanState?.running == true) {
                wrapper.scheduleAlarm(context)
                requestScan(context)
            }
        }

        /**
         * 次の処理で使う新しいスキャン結果を要求する。
         */
        private fun requestScan(context: Context) {
            try {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                @Suppress("DEPRECATION")
                wifiManager?.startScan()
            } catch (e: Exception) {
                e.message
            }
        }
    }
}
