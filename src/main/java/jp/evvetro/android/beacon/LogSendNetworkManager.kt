/*
 * Sends tracking URLs one at a time on a single-thread executor held in the companion object and
 * blocks the caller until each send finishes. getInstance returns one shared manager and replaces
 * its context on every call, so later sends and log writes use the most recently supplied context.
 * sendRequest hands the URL to sendAndWait, which recreates the executor if it is missing or shut
 * down and then submits a SendTask. The task checks connectivity and then sends through
 * SendFeedbackTask. The caller gets "REQUEST_OK", "REQUEST_NG", a JSON error string when there is
 * no network, or "" when the wait itself fails.
 */
package jp.evvetro.android.beacon

import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.tasks.SendFeedbackTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.NetworkUtils
import jp.evvetro.android.notification.store.LogDataStore
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * LogSendNetworkManager
 * ::
 * ビーコン・GPS用トラッキングリクエスト送信ネットワーク処理用クラス
 * ＊インスタンスはiBeacon・ジオエリア共通のため、送信処理精製時にコンテキストを設定する必要がある。(送信ログ保存のため必須)
 */
class LogSendNetworkManager private constructor(var context: Context) {

    /**
     * 新しい固定スレッドプール (1 スレッド) を作成
     */
    init {
        // The executor lives in the companion object, so building an instance replaces the shared
        // pool. The private constructor is only called from getInstance, and only when no instance
        // exists yet.
        executor = Executors.newFixedThreadPool(1)
    }

    /**
     * 送信タスク(スレッド実行)
     * @param url String 送信URL
     * @param key String 送信するデータ
     */
    private inner class SendTask (private val url: String?, private val key: String?) : Callable<Any?> {

        /**
         * Fixed at -1, so call() always takes the sendDefault branch.
         */
        private val interval = -1L

        @Throws(JSONException::class)
        override fun call(): Any {
            var result = "REQUEST_NG"
            // The task reads context when it runs rather than when it is created, so it sees
            // whatever getInstance last set.
            if (!NetworkUtils.isNetworkConnected(context)) {
                // ネットワークが接続されていない場合は処理を抜ける
                val jsonObj = JSONObject()
                // With no connection, nothing is sent and the caller gets
                // {"status_code":"10001","message":"network is disconnected"} as a JSON string.
                jsonObj.put("status_code", "10001")
                jsonObj.put("message", "network is disconnected")
                result = jsonObj.toString()
                // Only in debug-history mode is the skipped send recorded, with zero sizes and
                // flagged as an unknown HTTP failure.
                if (AppMeta.isDebugSendLogHistory(context)) {
                    LogDataStore.appendSendLogSize(context, 0, 0, url,
                        isHttpFailed = true,
                        isHttpErrorUnKnown = true,
                        isSplitLog = false,
                    )
                }
                return result
            }
            val feedbackTask = SendFeedbackTask()
            val sendResult = if (interval >= 0L) {
                feedbackTask.send(context, url, interval, key)
            } else {
                SendFeedbackTask.sendDefault(feedbackTask, context, url)
            }
            if (sendResult) {
                // Anything other than a true send result leaves "REQUEST_NG".
                result = "REQUEST_OK"
            }
            return result
        }
    }

    /**
     * 送信結果を取得します。
     * @param url String 送信URL
     * @param key String 送信キー
     * @return 結果メッセージ
     */
    private fun sendAndWait(url: String?, key: String?): String {
        // Makes sure a live single-thread pool exists before submitting, because a shut-down or
        // missing executor would reject the task.
        if (executor != null) {
            if (executor!!.isShutdown) {
                executor = Executors.newFixedThreadPool(1)
            }
        } else {
            executor = Executors.newFixedThreadPool(1)
        }

        val future = executor!!.submit(SendTask(url, key))
        try {
            // future.get blocks the calling thread until the send finishes, so this method is
            // synchronous even though the work runs on the pool thread.
            return future.get() as String
        } catch (e: InterruptedException) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        } catch (e: ExecutionException) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }
        // Reached only after one of the handlers above has reported the failure, so the caller
        // gets "" instead of an exception.
        return ""
    }

    companion object {

        /** 排他ロック用オブジェクト(インスタンス作成時のみ使用する) */
        private val lock = Any()

        /** 新しい固定スレッドプール (1 スレッド) を作成 */
        private var executor: ExecutorService? = null

        /**
         * リクエスト送信処理
         * @param logSendNetworkManager LogSendNetworkManager
         * @param url String 送信URL
         */
        @JvmStatic
        fun sendRequest(logSendNetworkManager: LogSendNetworkManager, url: String?): String {
            // Goes through the given instance, whose context is the one used for the send.
            return logSendNetworkManager.sendAndWait(url, null)
        }

        /**
         * 変数(instance)のアクセサ(set)
         * @param c LogSendNetworkManager
         */
        fun setInstance(c: LogSendNetworkManager) {
            instance = c
        }

        /**
         * 変数(instance)のアクセサ(get)
         * @return LogSendNetworkManager
         */
        private fun getInstance(): LogSendNetworkManager? {
            return instance
        }

        /** 送信ネットワーク処理 LogSendNetworkManagerのインスタンス */
        @SuppressLint("StaticFieldLeak")
        private var instance: LogSendNetworkManager? = null

        /**
         * インスタンスが生成されている場合は返し、
         * なければインスタンスを生成して返す処理
         * @param context Context アプリケーションのコンテキスト
         * @return LogSendNetworkManager まだインスタンスが生成されていなければインスタンスを生成して返す
         * 既存のインスタンスにはコンテキストを設定し直す
         */
        fun getInstance(context: Context): LogSendNetworkManager {
            // Create-or-update happens under lock, so two concurrent first calls build only one
            // instance.
            synchronized(lock) {
                if (getInstance() == null) {
                    setInstance(LogSendNetworkManager(context))
                } else {
                    // An existing instance keeps its executor, but its context is replaced by the
                    // caller's context.
                    getInstance()!!.context = context
                }
                return getInstance() as LogSendNetworkManager
            }
        }
    }
}
