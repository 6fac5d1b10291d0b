/*
 * Maps pp_beacon_data rows to and from Contact objects, whose fields hold the beacon columns under
 * other names. fromCursor is the one row-to-object mapping shared by both lookups; each lookup
 * builds a quoted equality query, maps at most the first row and returns null when nothing
 * matches. Writes go through the SqliteTable helpers, and both writers uppercase the product
 * number in the English locale, so lookups by product number need the uppercased form.
 */
package jp.evvetro.android.data.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.Contact
import java.util.Locale

class PpBeaconDao(dbArg: SQLiteDatabase): SqliteTable(dbArg, "pp_beacon_data") {

    // 以下のカラムを対応するデータクラスに流し込む
    private fun fromCursor(cursor: Cursor): Contact {
        // The cursor must already sit on a row. Each getColumnIndex resolves its column by name,
        // so the column order of the query does not affect the mapping.
        val beacon = Contact()

        beacon.name =  cursor.getString(cursor.getColumnIndex("_product_no"))
        beacon.email = cursor.getString(cursor.getColumnIndex("_name"))
        beacon.latitude =  cursor.getDouble(cursor.getColumnIndex("_latitude"))
        beacon.longitude =  cursor.getDouble(cursor.getColumnIndex("_longitude"))
        beacon.phone =  cursor.getString(cursor.getColumnIndex("_property"))
        beacon.address =  cursor.getString(cursor.getColumnIndex("_beaconkey"))
        beacon.zip =  cursor.getString(cursor.getColumnIndex("_hashkey"))
        beacon.country =  cursor.getString(cursor.getColumnIndex("_beacon_date"))
        beacon.memo =  cursor.getString(cursor.getColumnIndex("_server_date"))
        beacon.rank = cursor.getInt(cursor.getColumnIndex("_id"))

        beacon.subtitle = cursor.getString(cursor.getColumnIndex("_created"))

        beacon.summary = cursor.getString(cursor.getColumnIndex("_modified"))

        beacon.score = cursor.getInt(cursor.getColumnIndex("_ng_flag"))

        beacon.title = cursor.getString(cursor.getColumnIndex("_update_class"))

        return beacon
    }

    fun insert(bdEntity: Contact): Long {
        val content = ContentValues()
        content.put("_product_no", bdEntity.name.uppercase(Locale.ENGLISH))
        content.put("_beacon_date",  bdEntity.country)
        content.put("_server_date",  bdEntity.memo)

        // The row is picked by the same uppercased name that is written into _product_no, so a
        // name of "ab12" targets the row stored as "AB12". The last argument passes this class's
        // canonical name.
        return update(content, "_product_no = ?", arrayOf(bdEntity.name.uppercase(Locale.ENGLISH)), PpBeaconDao::class.java.canonicalName!!)
    }

    fun insertAll(bdEntityList: List<Contact>) {

        val sql = StringBuilder(insertQuery())
                .append(" (").append("_product_no").append(",").append("_name")
                .append(",").append("_latitude").append(",").append("_longitude")
                .append(",").append("_property").append(",").append("_beaconkey")
                .append(",").append("_hashkey").append(",").append("_beacon_date")
                .append(",").append("_server_date").append(",").append("_ng_flag")
                .append(",").append("_created").append(",").append("_update_class")
                .append(",").append("_modified")
                .append(")")
                .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);") // 値
                .toString()

        // Values follow the column list in order. Coordinates are sent as Double.toString text, so
        // 35.6 becomes "35.6", and _ng_flag is fixed at "1".
        val insertInputList = bdEntityList.map {
            arrayListOf(it.name.uppercase(Locale.ENGLISH),
                    it.email,
                    it.latitude.toString(),
                    it.longitude.toString(),
                    it.phone,
                    it.address,
                    it.zip,
                    it.country,
                    it.memo,
                    "1"
            )
        }

        executeInserts(sql, insertInputList, PpBeaconDao::class.java.canonicalName!!)
    }

    // プロダクトNoから全データ取得
    fun findByProductNo(ppBeaconId: String): Contact? {
        val sql = StringBuilder() // SQL文
                .append(selectAllQuery()) // 以下の文字をSQL文に追加
                .append(" WHERE ").append("_product_no") // プロダクトID
                .append(" = '").append(ppBeaconId.replace("'", "''")) // 値
                .append("';").toString()

        // Unlike the BeaconTagDao lookup, no case folding is applied here, so the argument must
        // match the stored uppercase product number exactly. A single quote is doubled, so O'K is
        // sent as 'O''K'.
        val cursor = rawQuery(sql) // SQLを実行
        try {
            var contact: Contact? = null
            if (cursor.moveToFirst()) {
                if (cursor.count != 0) {
                    // 以下のカラムを対応するデータクラスに流し込む
                    contact = fromCursor(cursor)
                }
            }
            return contact // 結果を返す
        } finally {
            cursor.close()
        }
    }

    // ビーコンキーから全データ取得
    fun findByBeaconKey(beaconKey: String): Contact? {
        val sql = StringBuilder() // SQL文
                .append(selectAllQuery()) // 以下の文字をSQL文に追加
                .append(" WHERE ").append("_beaconkey") // ビーコンキー
                .append(" = '").append(beaconKey.replace("'", "''")) // 値
                .append("';").toString()

        val cursor = rawQuery(sql) // SQLを実行
        try {
            var contact: Contact? = null
            // Only the first matching row is mapped; any further rows with the same key are
            // ignored.
            if (cursor.moveToFirst()) {
                if (cursor.count != 0) {
                    // 以下のカラムを対応するデータクラスに流し込む
                    contact = fromCursor(cursor)
                }
            }

            contact?.let { it.address }

            return contact // 結果を返す
        } finally {
            cursor.close()
        }
    }


    fun hasDefaultFlag(): Boolean {
        var cursor: Cursor? = null
        var flag = "1"
        try {
            // This reads the first column of the first row returned by tableExistsQuery. The flag
            // stays "1" when there is no row or the query throws, so both of those cases return
            // true. Any other value that is read returns false.
            cursor = rawQuery(tableExistsQuery())
            if (cursor.moveToFirst()) {
                if (cursor.count > 0) {
                    flag = cursor.getString(0)
                }
            }
        } catch (e: Exception) {
            e.message
        } finally {
            cursor?.close()
        }
        return flag == "1"
    }

    fun count(): Int {
        var cursor: Cursor? = null
        try {
            // Counts by loading every row and reading cursor.count; an empty table gives 0.
            cursor = rawQuery(selectAllQuery())
            if (cursor.moveToFirst()) {
                return cursor.count
            }
        } finally {
            cursor?.close()
        }
        return 0
    }

}
