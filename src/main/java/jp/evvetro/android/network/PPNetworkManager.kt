/*
 * Runs HTTP requests one at a time on a single-thread executor shared through one process-wide
 * instance, and blocks the caller until the response body comes back. getInstance creates or
 * reuses the instance under a lock. The pool is created in init, and sendRequest creates a new one
 * if shutdown was called, so requests still work after a shutdown. Failures while waiting are
 * reported through EventSender and give an empty string.
 */
package jp.evvetro.android.network

import android.annotation.SuppressLint
import android.content.Context
import android.util.Pair
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.NetworkUtils
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The constructor is private, so callers go through getInstance and every request shares one
 * executor.
 */
class PPNetworkManager private constructor(private var context: Context) {

    companion object{
        @SuppressLint("StaticFieldLeak")
        private var instance: PPNetworkManager? = null


        private val lock = Any()

        /**
         * Kept in the companion so shutdown can reach it without an instance; with one worker
         * thread, requests run in the order they are submitted.
         */
        private var executor: ExecutorService? = null

        @JvmStatic
        fun shutdown() {
            executor!!.apply {
                shutdown()
                shutdownNow()
            }
        }
        fun getInstance(context: Context): PPNetworkManager {
            synchronized(lock) {
                if (instance == null) {
                    instance = PPNetworkManager(context)
                } else {
                    // an existing instance always takes the most recent context
                    instance!!.context = context
                }
                return instance as PPNetworkManager
            }
        }
    }
    init {
        executor = Executors.newFixedThreadPool(1)
    }


    var lastUpdated: Long = 0
    /**
     * Blocks the calling thread until the fetch ends. A null jsonizedBody means a GET with the
     * parameters and user agent. Otherwise it sends a POST, and parameters and ppUserAgent are not
     * used.
     */
    fun sendRequest(parameters: ArrayList<Pair<String, String>>?, jsonizedBody: ArrayList<String>?, requestUrl: String, ppUserAgent: String?): String {
        executor?.run {
            if(isShutdown) {
                executor = Executors.newFixedThreadPool(1)
            }
        } ?: run {
            executor = Executors.newFixedThreadPool(1)
        }
        val returnValue = executor!!.submit(Callable {
            var returnValue2 = ""
            try {
                // When offline it returns a JSON error with status_code 10001 instead of throwing,
                // so callers still get a string they can parse.
                if (!NetworkUtils.isNetworkConnected(context)) {
                    val errorJson = JSONObject()

                    with(errorJson) {
                        put("status_code", "10001")
                        put("message","network is disconnected")
                    }
                    return@Callable errorJson.toString()
                }

                val fetcher = HttpFetcher()
                if (jsonizedBody == null) {
                    returnValue2 = fetcher.fetch(context, parameters, null, requestUrl, "GET", ppUserAgent)
                } else {
                    returnValue2 = fetcher.fetch(context, null, jsonizedBody, requestUrl, "POST", null)
                }

                // This line is reached only after a successful fetch, so a failed request leaves
                // the earlier value in place.
                lastUpdated = fetcher.serverTime
                DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss")
            } catch (e: Exception) {
                // errors keep whatever response was obtained so far
            }
            return@Callable returnValue2
        })

        try {
            // get() waits with no timeout.
            val result = returnValue.get() as String
            return result
        } catch (e: InterruptedException) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        } catch (e: ExecutionException) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }

        return ""
    }




}
