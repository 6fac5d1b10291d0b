/*
 * Stores log entries in table tn_logging and reads or deletes them by creation time or by id.
 * Every database operation runs inside the shared lock, opens its own LoggingDbHelper and closes
 * it in finally, so calls within the process never overlap and no connection outlives a call.
 * Failures are not thrown to callers but passed to EventSender.reportError. Timestamps are written
 * and compared as "yyyy-MM-dd HH:mm:ss" strings in the default time zone, and their fixed,
 * zero-padded width makes text order match time order.
 */
package jp.evvetro.android.logger.database

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * ログ用DB のSQL 操作
 */
internal object LoggingDBUtil {
    /**
     * ログDBを操作するため、このインスタンスを同期オブジェクトとする。
     */
    private val lock = Any()

    /**
     * list の要素を max サイズずつで分割
     *
     * @param list 分割対象リスト
     * @param <T> リストの型
     * @return 分割されたリスト
     */
    @JvmStatic
    private fun <T> splitList(list: List<T>): ArrayList<ArrayList<T>> {
        val max = 999
        val result = ArrayList<ArrayList<T>>()
        // Ceiling division: 2500 ids give ceil(2.52)=3 chunks, the slices [0,999), [999,1998) and
        // [1998,2500) of sizes 999, 999 and 502, while an empty list gives no chunks.
        val times = Math.ceil(list.size.toDouble() / max).toInt()
        for (i in 0 until times) {
            result.add(
                    ArrayList(list.subList(i * max, Math.min((i + 1) * max, list.size))))
        }
        return result
    }

    /**
     * 指定時刻以前のログを取得
     *
     * @param context      Context
     * @param time 対象時刻
     * @return 取得結果
     */
    @JvmStatic
    fun getLogsBefore(context: Context, time: Date): List<Pair<Long, String>>? {
        synchronized(lock) {
            // Stays null if opening the database or running the query throws, so callers must tell
            // null (failure) apart from an empty list (no matching rows).
            var list: MutableList<Pair<Long, String>>? = null
            var c: Cursor? = null
            var dbHelper: LoggingDbHelper? = null
            try {
                dbHelper = LoggingDbHelper(context)
                val db = dbHelper.readableDatabase
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val tartgetDate = sdf.format(time)
                // The comparison is strict, so entries created in the same second as time are not
                // returned.
                c = db.rawQuery("SELECT id,detail FROM tn_logging WHERE created < ?", arrayOf(tartgetDate))
                // The list is created before the loop, so an exception while reading rows returns
                // the rows collected so far instead of null.
                list = ArrayList()
                if (c.moveToFirst()) {
                    do {
                        val tmp_id = c.getLong(c.getColumnIndex("id"))
                        val tmp_detail = c.getString(c.getColumnIndex("detail"))

                        list.add(Pair(tmp_id, tmp_detail))
                    } while (c.moveToNext())
                }
            } catch (e: Exception) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e))
            } finally {
                // クローズ時の例外は無視
                try {
                    c?.close()
                    dbHelper?.close()
                } catch (ignored: Exception) {
                }
            }
            return list
        }
    }

    /**
     * ログの登録
     *
     * @param context Context
     * @param detail  詳細情報
     */
    @JvmStatic
    fun insertLog(context: Context, detail: String) {
        synchronized(lock) {
            var dbHelper: LoggingDbHelper? = null
            try {
                dbHelper = LoggingDbHelper(context)
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val nowDate = Date()
                val created = sdf.format(nowDate)
                dbHelper.writableDatabase.execSQL("INSERT INTO tn_logging (detail,created) values (?,?)", arrayOf(detail, created))
            } catch (e: Exception) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e))
            } finally {
                // クローズ時の例外は無視
                try {
                    dbHelper?.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * ログの削除 (ID指定)
     *
     * @param context Context
     * @param idList 削除するログID
     */
    @JvmStatic
    fun deleteLogsByIds(context: Context, idList: List<Long>) {
        // Lists over 999 ids are deleted chunk by chunk, and each chunk takes the lock separately,
        // so other calls may run between chunks and earlier chunks stay deleted if a later one
        // fails.
        if (999 < idList.size) {
            val logsList = splitList(idList)
            for (list in logsList) {
                deleteLogsByLimitedIds(context, list)
            }
        } else {
            deleteLogsByLimitedIds(context, idList)
        }
    }

    /**
     * ログの削除 (時刻指定)
     *
     * @param context   Context
     * @param time 対象時刻
     */
    @JvmStatic
    fun deleteLogsBefore(context: Context, time: Date) {
        synchronized(lock) {
            var dbHelper: LoggingDbHelper? = null
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            try {
                dbHelper = LoggingDbHelper(context)
                val tartgetDate = sdf.format(time)
                // Uses the same format and the same strict comparison as getLogsBefore, so passing
                // the same time covers the same range of rows that query read.
                dbHelper.writableDatabase.execSQL("DELETE  FROM tn_logging WHERE created <  ?", arrayOf(tartgetDate))
            } catch (e: Exception) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e))
            } finally {
                // クローズ時の例外は無視
                try {
                    dbHelper?.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * ログの削除
     * 999件以下で実行
     *
     * @param context           Context
     * @param limitedDeleteIds 削除するログID
     */
    @JvmStatic
    private fun deleteLogsByLimitedIds(context: Context, limitedDeleteIds: List<Long>) {
        // Nothing to delete, and returning here also avoids building an empty "in ()" clause.
        if (limitedDeleteIds.size == 0) {
            return
        }

        // Builds one "?" per id, so three ids give "?,?,?" and every id is bound as a parameter,
        // keeping each statement within the 999 bound parameters that SQLite has traditionally
        // allowed by default.
        val idList = Arrays.asList(*arrayOfNulls<String>(limitedDeleteIds.size))
        Collections.fill<String>(idList, "?")
        val idVal = TextUtils.join(",", idList)
        synchronized(lock) {
            var dbHelper: LoggingDbHelper? = null
            try {
                dbHelper = LoggingDbHelper(context)
                // idVal holds only question marks and commas, so String.format puts no caller data
                // into the SQL text itself.
                dbHelper.writableDatabase.execSQL(String.format("DELETE  FROM tn_logging WHERE id in  (%s)", idVal), limitedDeleteIds.toTypedArray())
            } catch (e: Exception) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e))
            } finally {
                // クローズ時の例外は無視
                try {
                    dbHelper?.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
