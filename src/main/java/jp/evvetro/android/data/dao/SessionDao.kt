package jp.evvetro.android.data.dao

import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.ApiResult
import java.util.Arrays

class SessionDao(dbArg: SQLiteDatabase): SqliteTable(dbArg, "session_data") {

    // 全データを取得して返す
    fun getAllSessions(): List<ApiResult> {
        val sessions = ArrayList<ApiResult>()
        val column = null // すべてのカラムを指定
        val where = null // WHERE句はなし
        val args = null // 引数はなし
        val groupBy = null // GROUP BY句なし
        val having = null // HAVING句なし
        val orderBy = null // ORDER BY句
        // All-null arguments select every column and row, in no set order.
        val cursor = db.query(tableName, column, where, args, groupBy, having, orderBy)
        try {
            if (cursor.moveToFirst()) {
                do {
                    val item = ApiResult()
                    item.sessionId = cursor.getString(cursor.getColumnIndex("_session_id"))
                    item.type = cursor.getInt(cursor.getColumnIndex("_type"))
                    item.typeKey = cursor.getString(cursor.getColumnIndex("_type_key"))
                    // Only a stored 1 counts as a tag session; any other value gives false.
                    item.tagFlag = cursor.getInt(cursor.getColumnIndex("_tag_flag")) == 1
                    item.startTime = cursor.getString(cursor.getColumnIndex("_start_time"))
                    item.lastUpdateTime = cursor.getString(cursor.getColumnIndex("_last_update_time"))
                    val langRel = cursor.getString(cursor.getColumnIndex("_relat_type_key_list"))
                    // A null or empty value leaves relatTypeKeyList untouched. Trailing empty elements are
                    // dropped but inner ones are kept, so "a,,b," becomes [a, "", b].
                    if (langRel != null && "" != langRel) {
                        // カンマ区切りで分割し、末尾の空要素は除く
                        val to = langRel.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        item.relatTypeKeyList = ArrayList<String>(Arrays.asList(*to))
                    }
                    sessions.add(item)
                } while (cursor.moveToNext())
            }
            return sessions
        } finally {
            cursor.close()
        }
    }
}
