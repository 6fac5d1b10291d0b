package jp.evvetro.android.util

import android.util.Log

/**
 * Debug log of the heap in use, written around steps that may use much memory.
 */
internal object MemoryLogger {
    fun logMemoryUsage(label: String) {
        val rt = Runtime.getRuntime()
        val usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024
        Log.d("PPSDK", label + " used=" + usedKb + "KB max=" + rt.maxMemory() / 1024 + "KB")
    }
}
