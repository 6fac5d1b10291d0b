/*
 * Hands out partial wake locks keyed by caller-supplied objects, with at most one held per key.
 * The key set is shared across calls, so all three methods synchronize on the object. A caller
 * passes its key to acquireWakeLock, then later passes the same key and the returned lock to
 * releaseWakeLock. A key already in the set gets null instead of a second lock.
 */
package jp.evvetro.android.util

import android.content.Context
import android.os.PowerManager
import org.json.JSONArray
import java.util.HashSet

internal object WakeLockManager {
    // Keys that currently hold a wake lock
    private val requestKeys: HashSet<Any?> = HashSet()
    @Synchronized
    @JvmStatic
    fun acquireWakeLock(context: Context?, key: Any?): PowerManager.WakeLock? {
        if (context != null && key != null) {
            key.toString()
            JSONArray(
                requestKeys
            ).toString()
            // A duplicate key is refused, so the first holder's lock stays the only one for that
            // key.
            if (requestKeys.contains(key)) {
                key.toString()
                JSONArray(
                    requestKeys
                ).toString()
                return null
            }
            requestKeys.add(key)
            val wakeLockObj = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP:WakeLock")
            // acquire() is called without a timeout, so the lock stays held until releaseWakeLock
            // releases it.
            wakeLockObj.acquire()
            wakeLockObj.toString()
            key.toString()
            JSONArray(
                requestKeys
            ).toString()
            return wakeLockObj
        }
        return null
    }

    @Synchronized
    @JvmStatic
    fun clearLocks() {
        // Forgets every key without releasing any lock already acquired.
        requestKeys.clear()
    }

    @Synchronized
    @JvmStatic
    fun releaseWakeLock(key: Any?, wakeLockObj: PowerManager.WakeLock?) {
        if (key == null) {
            return
        }
        key.toString()
        JSONArray(requestKeys).toString()
        wakeLockObj.toString()
        // An unknown key returns without releasing, so a lock passed with the wrong key stays
        // held.
        if (!requestKeys.contains(key)) {
            key.toString()
            wakeLockObj.toString()
            return
        }
        requestKeys.remove(key)
        // The key is removed even when no lock object is given.
        if (wakeLockObj == null) {
            return
        }
        key.toString()
        wakeLockObj.toString()
        wakeLockObj.release()
    }
}
