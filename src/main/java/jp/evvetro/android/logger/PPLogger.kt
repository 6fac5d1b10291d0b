/*
 * Gives the app one shared logger object that reads and writes logger settings through
 * PPLoggerCfgManager and starts or stops collection through PPLoggerReceiverControl. getInstance
 * builds the single instance under syncObj and, if the stored "logger_enable" flag is already
 * true, sends the receiver intent at once so collection resumes; later calls only swap in the
 * newest Context. Every getter and setter locks the same syncObj, so all settings access is
 * serialized. Setters that change what is collected send the intent right away, while stop cancels
 * it first and then clears the flag, jobs and location looper.
 */
package jp.evvetro.android.logger

import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.logger.location.PpLocationManager
import jp.evvetro.android.logger.storage.ErrorLogPrefs
import jp.evvetro.android.logger.task.TaskUtil
import jp.evvetro.android.logger.validation.ValidationDispatcher
import jp.evvetro.android.logger.validation.factory.AlphaValidatorFactory
import jp.evvetro.android.logger.validation.factory.PipeValidatorFactory

/**
 * The constructor is private, so callers obtain the object only through getInstance or getLogger.
 */
class PPLogger private constructor(context: Context) {
    /**
     * Replaced by getInstance on each later call, so every method works with the Context passed
     * most recently.
     */
    private var context: Context

    // アプリ認証キーを返す
    val appAuthKey: String?
        get() = synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).getAppAuthKey()
        }

    // データ取得間隔を返す
    fun getCfgInterval(dataGettingIntervalKey: String?): Int {
        // A null key returns 0 without touching the configuration.
        if (dataGettingIntervalKey == null) {
            return 0
        }
        return synchronized(syncObj) {
            var key = dataGettingIntervalKey
            // The suffix is added only when missing: "gps" becomes "gps_interval", while
            // "gps_interval" is used as is, so both spellings reach the same entry.
            if (!dataGettingIntervalKey.endsWith("_interval")) {
                key = "${dataGettingIntervalKey}_interval"
            }
            PPLoggerCfgManager.getInstance(context).getCfgInterval(key)
        }
    }

    // データソースごとの取得有無を返す
    fun getDataSource(dataSourceKey: String): Boolean {
        return synchronized(syncObj) {
            val v: ValidationDispatcher = ValidationDispatcher()
            val f: PipeValidatorFactory = PipeValidatorFactory()
            // Only a key the pipe validator factory accepts is looked up; any other key yields
            // false.
            val result: Boolean = ValidationDispatcher.validate(context, f, dataSourceKey)
            if (result) {
                // Because synchronized is inline, this return leaves getDataSource itself with the
                // stored value.
                return PPLoggerCfgManager.getInstance(context).getSysValue(dataSourceKey)
            }
            false
        }
    }

    // データ保持有無を返す
    fun getStartFlag(): Boolean {
        return synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).getSysValue("logger_enable")
        }
    }

    // ユーザーデータを取得する
    fun getUserData(key: String): String? {
        return synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).getUserData(key)
        }
    }

    // ユーザーデータを返す
    fun getUserDataHash(): HashMap<String, String>? {
        return synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).getUserDataHash()
        }
    }

    // アプリ認証キーを設定
    fun setAppAuthKey(appAuthKey: String) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).setAppAuthKey(appAuthKey)
        }
    }

    // エリア更新有無を設定
    fun setAreaUpdate(bValid: Boolean) {
        synchronized(syncObj) { PPLoggerCfgManager.getInstance(context).setCfgAreaUpdate(bValid) }
    }

    // データ取得間隔を設定
    fun setCfgInterval(dataGettingIntervalKey: String?, intervalValue: Long) {
        // A null key is ignored, and no intent is sent.
        if (dataGettingIntervalKey == null) {
            return
        }
        synchronized(syncObj) {
            var key = dataGettingIntervalKey
            if (!dataGettingIntervalKey.endsWith("_interval")) {
                key = "${dataGettingIntervalKey}_interval"
            }
            PPLoggerCfgManager.getInstance(context).setCfgInterval(key, intervalValue)
            // The intent is sent right after storing so the new interval takes effect without
            // waiting for the next scheduled run.
            PPLoggerReceiverControl.sendIntentNow(context)
        }
    }

    // データソースごとの取得有無を設定
    fun setDataSource(dataSourceKey: String, value: Boolean) {
        synchronized(syncObj) {
            val v: ValidationDispatcher = ValidationDispatcher()
            val f: AlphaValidatorFactory = AlphaValidatorFactory()
            // Writing checks the key with the alpha factory, not the pipe factory used by
            // getDataSource.
            val result: Boolean = ValidationDispatcher.validate(context, f, dataSourceKey)
            if (result) {
                // A failure while storing is caught here, so the intent below is still sent.
                try {
                    PPLoggerCfgManager.getInstance(context).setSysValue(dataSourceKey, value)
                } catch (e: Exception) {
                    e.message
                }
                PPLoggerReceiverControl.sendIntentNow(context)
            }
        }
    }

    // エラーログ停止フラグを設定
    fun setStopFlagOfErrorLog(bValid: Boolean) {
        synchronized(syncObj) {
            try {
                ErrorLogPrefs(context).setErrorLog(bValid)
            } catch (e: Exception) {
                e.message
            }
        }
    }

    // ユーザーデータを設定する
    fun setUserData(key: String, value: String) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).setUserData(key, value)
        }
    }

    // データ取得・送信の開始
    fun start() {
        synchronized(syncObj) {
            try {
                PPLoggerCfgManager.getInstance(context).setSysValue("logger_enable", true)
            } catch (e: Exception) {
                e.message
            }
            // Sent even when storing the flag threw, because the catch above absorbs the failure.
            PPLoggerReceiverControl.sendIntentNow(context)
        }
    }

    // データ取得・送信の終了
    fun stop() {
        synchronized(syncObj) {
            // Cancelled first and outside the try, so the intent is stopped even if a later step
            // throws.
            PPLoggerReceiverControl.cancelSendIntent(context)
            try {
                PPLoggerCfgManager.getInstance(context).setSysValue("logger_enable", false)
                val context = context
                // 登録済みタスクを解除
                TaskUtil.cancelJob(context, 2432)
                TaskUtil.cancelJob(context, 2433)
                val locationManager: PpLocationManager = PpLocationManager.getInstance(
                    context = context
                )
                // quitSafely lets messages that are already due be handled before the looper ends;
                // the looper and handler references are then cleared.
                locationManager.looper?.quitSafely()
                locationManager.looper = null
                locationManager.handler = null
            } catch (e: Exception) {
                e.message
            }
        }
    }

    companion object {
        /**
         * One lock shared by instance creation and every instance method, so none of them run at
         * the same time.
         */
        private val syncObj = Any()

        /**
         * The single instance keeps a Context in a static field, and this lint warning is
         * suppressed for it.
         */
        @SuppressLint("StaticFieldLeak")
        private var logger: PPLogger? = null

        /**
         * JvmStatic lets Java call PPLogger.getLogger(context) directly; it returns the same
         * object as getInstance.
         */
        @JvmStatic
        fun getLogger(context: Context): PPLogger {
            return getInstance(context)
        }

        fun getInstance(context: Context): PPLogger {
            synchronized(syncObj) {
                // On the first call the instance is created; for example, if "logger_enable" was
                // left true by an earlier run, collection restarts here without an explicit start
                // call.
                if (logger == null) {
                    // PPLoggerのインスタンスを生成
                    logger = PPLogger(context)

                    // データ取得中フラグが立っていた場合、データ取得・送信を再開
                    if (PPLoggerCfgManager.getInstance(context)
                            .getSysValue("logger_enable")
                    ) {
                        PPLoggerReceiverControl.sendIntentNow(context)
                    }
                } else {
                    // Later calls keep the existing instance and only replace its Context.
                    logger!!.context = context
                }
                return logger as PPLogger
            }
        }
    }

    init {
        this.context = context
    }
}
