/*
 * Makes sure each send-log type has one scheduled send time, and spreads new ones randomly over
 * the next 30 minutes. A type already present in SendLogJobStore keeps its stored timestamp. A
 * missing type gets a fresh time that is registered with PPScheduleManager. In SDK-develop builds
 * every call also appends a record to a list kept in preferences. A shared companion lock makes
 * scheduling and instance creation run one at a time.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.notification.store.AlarmPrefs
import jp.evvetro.android.notification.store.PrefsHelper
import jp.evvetro.android.notification.store.SendLogJobStore
import jp.evvetro.android.schedule.PPScheduleManager
import java.util.Calendar
import java.util.Random
import java.util.TimeZone

/**
 * Built only by the provider, which keeps the first context it receives and ignores later ones.
 */
class SendLogManager private constructor(val context: Context) {
    /**
     * 送信スケジュールの管理
     * @param notificationID 個別通知のID
     */
    fun scheduleSendLog(sendLogType: String, l: Long, notificationID: String?): Boolean {
        // The provider locks this same object, so calls run one at a time and never overlap with
        // instance creation.
        synchronized(lock) {
            val MAX_SEND_AFTER_SEC = 30 * 60 // 送信前のランダム待ち時間(秒)
            // 初回、送信設定をスケジューラーに登録
            try {
                val jobs = SendLogJobStore.INSTANCE.getJobs(context)
                var timeMillis: Long = 0
                var isExists = false
                // タイプごとに実行時刻を取得
                for (job in jobs) {
                    if (job.text == sendLogType) {
                        timeMillis = job.timestamp
                        isExists = true
                        break
                    }
                }
                // 未登録であれば、タイプごとの実行時刻を新規生成
                // 生成後はスケジューラーに登録
                if (!isExists) {
                    // nextInt(1801) yields 0 to 1800 seconds, so a new type fires at most 30
                    // minutes from now; for example, 900 gives a time 15 minutes later.
                    val randSec = Random().nextInt(MAX_SEND_AFTER_SEC + 1)
                    val calendar = Calendar.getInstance(TimeZone.getDefault())
                    calendar.add(Calendar.SECOND, randSec)
                    calendar.time.toString()
                    timeMillis = calendar.timeInMillis
                    val scheduler = PPScheduleManager.getInstance(context)
                    scheduler?.scheduleLog(sendLogType, timeMillis)
                }
                // Each call adds one record, so an existing list "A" becomes
                // "A|now_timeMillis_type_l_id"; the list is never trimmed here.
                if (AppMeta.isSdkDevelop(context)) {
                    val alarmListString = AlarmPrefs.getSendLogAlarmList(context)
                    StringBuilder().let {
                        // "|"区切りで、要素を追加
                        if (!TextUtils.isEmpty(alarmListString)) {
                            it.append(alarmListString).append("|")
                        }
                        it.append(System.currentTimeMillis()).apply {
                            append("_")
                            append(timeMillis) // 登録された時間
                            append("_")
                            append(sendLogType) // タイプ
                            append("_")
                            append(l)
                            append("_")
                            append(notificationID ?: "個別通知IDなし") // 通知ID
                        }
                        PrefsHelper.setPrefString(context, "pp_alarm", "pp_send_log_alarm_list", it.toString())
                    }
                }
            } catch (e: Exception) {
                // Any failure in the store, scheduler or preferences ends up here, and the caller
                // sees false.
                e.printStackTrace()
                return false
            }
            return true
        }
    }

    companion object {
        val provider = SendLogManagerProvider()

        @SuppressLint("StaticFieldLeak")
        private var instance: SendLogManager? = null
        private fun setInstance(value : SendLogManager) { instance = value}
        fun getInstance():SendLogManager? {
            return instance
        }


        // 排他制御用のロック
        private val lock = Any()

        class SendLogManagerProvider {
            @Synchronized
            fun getInstance(context: Context): SendLogManager {
                synchronized(lock) {
                    // Once an instance exists, later contexts are ignored and the first instance
                    // is returned.
                    if (SendLogManager.getInstance() == null) {
                        setInstance(SendLogManager(context))
                    }
                    return SendLogManager.getInstance() as SendLogManager
                }
            }
        }
    }
}
