/*
 * Holds the logging switch and tag used by the billing code; both are plain mutable fields, read
 * anew on each call.
 */
package app.billing

import android.util.Log

object DebugLog {
    @JvmField
    var tag = "tag"

    @JvmField
    var debug = false

    /** Logs the text with the caller's position, only while debug is enabled. */
    @JvmStatic
    fun logDebug(text: String) {
        if (debug) {
            // Index 3 is the frame of the code that called this method directly; calling it
            // through another helper would log the helper's position instead.
            val element = Thread.currentThread().stackTrace[3]
            Log.d(tag, element.className + ':' + element.methodName + ':' + element.lineNumber + ' ' + text)
        }
    }

    /** Logs the text with the caller's position regardless of the debug flag. */
    @JvmStatic
    fun logAlways(text: String) {
        val element = Thread.currentThread().stackTrace[3]
        Log.e(tag, element.className + ':' + element.methodName + ':' + element.lineNumber + ' ' + text)
    }

}
