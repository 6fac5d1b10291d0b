package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper

/**
 * Static holder of worker threads. Each post method starts its thread on first use and reuses it
 * on later calls.
 */
class HandlerThreads private constructor() {
    companion object {
        // 各種ハンドラスレッド
        private var mainThread: HandlerThread? = null
        private var beaconThread: HandlerThread? = null
        private var wifiThread: HandlerThread? = null
        private var notificationThread: HandlerThread? = null
        private var geoAreaThread: HandlerThread? = null
        private var logCreateThread: HandlerThread? = null

        @SuppressLint("StaticFieldLeak")
        private var instance: HandlerThreads? = null
        private fun setInstance(value : HandlerThreads) { instance = value}
        fun getInstance(): HandlerThreads? {
            return instance
        }

        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null
        private fun setAppContext(context: Context) {
            appContext = context
        }


        fun postMainThread(runnable: Runnable) {
            try {
                // Once set, the field is never reset here. A thread that has quit stays in place,
                // its looper comes back null, and later posts to it are dropped.
                if (mainThread == null) {
                    mainThread = HandlerThread("ppsdk_main_thread").apply { start() }
                }
                // スレッドの状態を参照
                mainThread!!.isAlive
                mainThread!!.state
                // getLooper() waits until the started thread has prepared its looper, and returns
                // null if the thread is not alive. In that case the runnable is not posted and
                // nothing is reported.
                val looper = (mainThread as HandlerThread).looper
                Handler(looper ?: return).post(runnable)
            } catch (e: Exception) {
                // Exceptions are reported with the thread's alive flag and state instead of
                // reaching the caller. appContext stays null until the provider has been given a
                // context.
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("MainHandlerThread", mainThread))
            }
        }

        // ビーコン処理用のスレッド
        fun postBeaconThread(runnable: Runnable) {
            try {
                if (beaconThread == null) {
                    beaconThread = HandlerThread("ppsdk_beacon_thread").apply { start() }
                }
                val looper = (beaconThread as HandlerThread).looper
                Handler(looper ?: return).post(runnable)
            } catch (e: Exception) {
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("BeaconHandlerThread", beaconThread))
            }
        }

        fun postWifiThread(runnable: Runnable) {
            try {
                if (wifiThread == null) {
                    wifiThread = HandlerThread("ppsdk_wifi_thread").apply { start() }
                }
                // スレッドの状態を参照
                wifiThread!!.isAlive
                wifiThread!!.state
                val looper = (wifiThread as HandlerThread).looper
                Handler(looper ?: return).post(runnable)
            } catch (e: Exception) {
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("WifiHandlerThread", wifiThread))
            }
        }

        fun postNotificationThread(runnable: Runnable) {
            try {
                if (notificationThread == null) {
                    notificationThread = HandlerThread("pp_notification").apply { start() }
                }
                // スレッドの状態を参照
                notificationThread!!.isAlive
                notificationThread!!.state
                val looper = (notificationThread as HandlerThread).looper
                Handler(looper ?: return).post(runnable)
            } catch (e: Exception) {
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("NotificationHandlerThread", notificationThread))
            }
        }

        fun postGeoAreaThread(runnable: Runnable) {
            try {
                if (geoAreaThread == null) {
                    geoAreaThread = HandlerThread("pp_geo_area_thread").apply { start() }
                }
                // スレッドの状態を参照
                geoAreaThread!!.isAlive
                geoAreaThread!!.state
                val looper = (geoAreaThread as HandlerThread).looper
                Handler(looper ?: return).post(runnable)
            } catch (e: Exception) {
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("GeoAreaHandlerThread", geoAreaThread))
            }
        }

        /**
         * Returns the result of Handler.post. It is false when the looper is null, the queue is
         * quitting, or an exception was reported.
         */
        fun postLogCreate(runnable: Runnable): Boolean {
            return try {
                val looper = logCreate.looper
                Handler(looper ?: return false).post(runnable)
            } catch (e: Exception) {
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("LogCreateHandlerThread", logCreateThread))
                false
            }
        }

        fun postLogCreateDelayed(runnable: Runnable): Boolean {
            return try {
                val looper = logCreate.looper
                // Runs the runnable 60 * 1000 ms, which is 60 seconds, later on the log-create
                // thread.
                Handler(looper ?: return false).postDelayed(runnable, 60 * 1000)
            } catch (e: Exception) {
                EventSender.reportErrorWithDetail(appContext, ExceptionWrapper.wrap(e), describeThread("LogCreateHandlerThread", logCreateThread))
                false
            }
        }

        private fun getLogCreateThread() {
            if (logCreateThread == null) {
                logCreateThread = HandlerThread("pp_log_create_thread").apply { start() }
            }
        }

        /**
         * Starts the log-create thread on first access and returns it.
         */
        private val logCreate: HandlerThread
            get() {
                getLogCreateThread()
                // スレッドの状態を参照
                logCreateThread!!.isAlive
                logCreateThread!!.state
                return logCreateThread as HandlerThread
            }

        /**
         * Returns null when the thread was never created. Otherwise it returns e.g.
         * "WifiHandlerThread isAlive:true, State:WAITING".
         */
        private fun describeThread(threadLabel: String, thread: HandlerThread?): String? {
            return thread?.run {
                "$threadLabel isAlive:$isAlive, State:$state"
            }
        }

        val provider = HandlerThreadsProvider()
        class HandlerThreadsProvider {
            @Synchronized
            fun getInstance(context: Context?): HandlerThreads {
                if (HandlerThreads.getInstance() == null) {
                    setInstance(HandlerThreads())
                }
                // Only the application context is stored, so the static field never holds an
                // Activity. A null context keeps the earlier one, and each non-null context
                // replaces it.
                context?.let { setAppContext(context.applicationContext) }
                return HandlerThreads.getInstance() as HandlerThreads
            }
        }
    }
}
