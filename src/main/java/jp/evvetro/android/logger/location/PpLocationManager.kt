/*
 * Holds one process-wide instance with the context and shared location state: handler, looper,
 * current GPS operator and a timestamp. getInstance is synchronized, so concurrent first calls
 * create a single instance. Only the context from the first call is kept; later calls ignore their
 * argument.
 */
package jp.evvetro.android.logger.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Date

class PpLocationManager private constructor(val context: Context) {

    var handler: Handler? = null
    var looper: Looper? = null
    var operator: GpsLocationOperator? = null
    var timestamp: Date? = null

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PpLocationManager? = null

        @Synchronized
        fun getInstance(context: Context): PpLocationManager {
            if (instance == null) {
                instance = PpLocationManager(context)
            }
            return instance as PpLocationManager
        }
    }
}
