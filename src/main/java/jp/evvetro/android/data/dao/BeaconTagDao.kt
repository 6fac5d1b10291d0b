/*
 * Stores shop items as rows of the beacon_tag_data table and reads them back, with each ShopItem
 * field carried in a beacon column. insertTags turns each item into a list of strings and hands
 * the built INSERT statement to executeInserts from SqliteTable. findByColumn builds a SELECT with
 * a single equality filter and copies every returned row into a new ShopItem. The uppercased first
 * value written on insert pairs with the case-insensitive comparison used on lookup.
 */
package jp.evvetro.android.data.dao

import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.ShopItem
import java.util.Locale

class BeaconTagDao(dbArg: SQLiteDatabase): SqliteTable(dbArg, "beacon_tag_data") {

    fun insertTags(tags: List<ShopItem>) {

        val insertInputList = tags.map {
            // Locale.ENGLISH keeps the uppercasing independent of the device locale, so a name
            // such as "abc1" is stored as "ABC1" on any device.
            arrayListOf(it.itemName.uppercase(Locale.ENGLISH),  // ビーコンデータID
                    it.itemCode,  // ビーコンタグID
                    it.itemPrice,  // ビーコンタグ名
                    it.itemImageUrl,  // ビーコン種別
                    "1")  // NGフラグ
        }

        val sql = StringBuilder(insertQuery())
                .append(" (").append("_beacon_data_id").append(",").append("_beacon_tag_id")
                .append(",").append("_beacon_tag_name").append(",").append("_beacon_kind")
                .append(",").append("_ng_flag").append(",").append("_created")
                .append(",").append("_update_class").append(",").append("_modified")
                .append(") ")
                .append(" VALUES(?,?,?,?,?,?,?,?);") // 値
                .toString()
        executeInserts(sql, insertInputList, BeaconTagDao::class.java.canonicalName!!) // すべてを実行
    }

    // 任意カラムからデータを取得
    fun findByColumn(whereColumn: String, id: String): List<ShopItem>? {
        // The value is quoted inline with each single quote doubled, so an id of O'K is sent as
        // 'O''K'. COLLATE nocase lets an argument of "abc1" match a stored "ABC1".
        val sql = StringBuilder(selectAllQuery())  // 以下の文字をSQL文に追加
                .append(" WHERE ").append(whereColumn).append(" = '").append(id.replace("'", "''"))  // 値
                .append("' COLLATE nocase;").toString()  // 大文字小文字区別しない

        val beaconTags = ArrayList<ShopItem>()
        val cursor = rawQuery(sql)  // SQLを実行
        try {
            if (cursor.moveToFirst()) {
                val count = cursor.count  // 取得したデータの個数
                if(count == 0) return null
                // The cursor already sits on the first row, so each pass reads the current row and
                // then advances. An empty result skips the loop and returns an empty list.
                for (i in 0 until count) {  // 個数分処理を続ける
                    var item = ShopItem()
                    // カラムのString値
                    item.itemName = cursor.getString(cursor.getColumnIndex("_beacon_data_id")) // ビーコンデータID
                    item.itemCode =  cursor.getString(cursor.getColumnIndex("_beacon_tag_id"))// ビーコンタグID
                    item.itemPrice = cursor.getString(cursor.getColumnIndex("_beacon_tag_name"))// ビーコンタグ名
                    item.itemImageUrl = cursor.getString(cursor.getColumnIndex("_beacon_kind")) // ビーコン種別

                    // カラムのInt値
                    item.rank = cursor.getInt(cursor.getColumnIndex("_id"))

                    // カラムのString値
                    item.subtitle = cursor.getString(cursor.getColumnIndex("_created"))

                    // カラムのString値
                    item.summary =  cursor.getString(cursor.getColumnIndex("_modified"))

                    // カラムのInt値
                    item.score = cursor.getInt(cursor.getColumnIndex("_ng_flag"))

                    // カラムのString値
                    item.title = cursor.getString(cursor.getColumnIndex("_update_class"))

                    beaconTags.add(item)  // リストに追加

                    cursor.moveToNext()  // 次へ
                }
            }
            return beaconTags  // 結果を返す
        } finally {
            cursor.close()
        }
    }

}
