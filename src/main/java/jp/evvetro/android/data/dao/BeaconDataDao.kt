/*
 * Reads and writes beacon records in the "beacon_data" SQLite table through the SqliteTable base,
 * carrying each beacon in a Shop object. Lookups build SQL strings from selectAllQuery, and
 * results are mapped column by column onto Shop fields. findBeacon and getAllBeacons use the same
 * column-to-field mapping, which is reversed on insert. Inserts go through a parameterized
 * statement filled row by row from the given list. Every cursor is closed in a finally block, even
 * when the query or mapping throws.
 */
package jp.evvetro.android.data.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.Shop
import java.util.Locale

class BeaconDataDao(dbArg: SQLiteDatabase) : SqliteTable(dbArg, "beacon_data") {

    /**
     * ビーコンデータ取得
     *
     * @param beaconUUID 　Uuid
     * @param major   メジャーID
     * @param minor   マイナーID
     * @return Beaconの情報
     */
    fun findBeacon(beaconUUID: String, major: String, minor: String): Shop? {
        // Stays null when no row matches, which is what callers receive on a miss.
        var shop: Shop? = null

        // 値はシングルクォートをエスケープして埋め込む
        val builder = StringBuilder(selectAllQuery())
                .append(" WHERE ", "_beacon_uuid", " = '", beaconUUID.replace("'", "''"))
                .append("' AND ", "_major", " = '", major.replace("'", "''"))
                .append("' AND ", "_minor", " = '", minor.replace("'", "''"))
                .append("';")

        // The existing escaping doubles each quote, so a value such as O'Hara becomes 'O''Hara'
        // inside the literal.
        var beacon: Cursor? = null
        try {
            beacon = rawQuery(builder.toString())
            // moveToFirst returns false for an empty result, so an empty table or a miss skips the
            // mapping; only the first matching row is read.
            if (beacon.moveToFirst() && beacon.count != 0) {
                shop = Shop()
                // Shop fields are reused for beacon columns: uuid to name, major to rowCount,
                // minor to columnCount, name to address, property to phone, id to rank, created to
                // subtitle, modified to summary, ng_flag to score and update_class to title.
                with(shop) {
                    name = beacon.getString(beacon.getColumnIndex("_beacon_uuid"))
                    rowCount = beacon.getInt(beacon.getColumnIndex("_major"))
                    columnCount = beacon.getInt(beacon.getColumnIndex("_minor"))
                    address = beacon.getString(beacon.getColumnIndex("_beacon_name"))
                    latitude = beacon.getDouble(beacon.getColumnIndex("_latitude"))
                    longitude = beacon.getDouble(beacon.getColumnIndex("_longitude"))
                    phone = beacon.getString(beacon.getColumnIndex("_beacon_property"))
                    rank = beacon.getInt(beacon.getColumnIndex("_id"))
                    subtitle = beacon.getString(beacon.getColumnIndex("_created"))
                    summary = beacon.getString(beacon.getColumnIndex("_modified"))
                    score = beacon.getInt(beacon.getColumnIndex("_ng_flag"))
                    title = beacon.getString(beacon.getColumnIndex("_update_class"))
                }
            }
        } finally {
            beacon?.close()
        }
        return shop
    }

    /**
     * ビーコンデータ追加
     *
     * @param bdEntityList  　Beacon Data
     */
    fun insertBeacons(bdEntityList: List<Shop>) {
        val builder = StringBuilder(insertQuery())
                .append(" (", "_beacon_uuid", ",", "_major")
                .append(",", "_minor", ",", "_beacon_name")
                .append(",", "_latitude", ",", "_longitude")
                .append(",", "_beacon_property", ",", "_ng_flag")
                .append(",", "_created", ",", "_update_class")
                .append(",").append("_modified")
                .append(")").append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);")

        // One inner list per Shop, with values in the same order as the column list above.
        val informationDataList: MutableList<List<String>> = ArrayList()

        for (shop in bdEntityList) {
            val informationData: MutableList<String> = ArrayList()
            // The UUID is stored upper-cased with a fixed English locale, so findBeacon matches
            // only when its caller passes the UUID in the same case.
            informationData.add(shop.name.uppercase(Locale.ENGLISH))
            informationData.add(shop.rowCount.toString())
            informationData.add(shop.columnCount.toString())
            informationData.add(shop.address)
            informationData.add(shop.latitude.toString())
            informationData.add(shop.longitude.toString())
            informationData.add(shop.phone)
            // Every inserted row gets the constant "1" as its eighth value.
            informationData.add("1")
            informationDataList.add(informationData)
        }
        // The class's canonical name is passed along with the statement and the rows.
        executeInserts(builder.toString(), informationDataList, BeaconDataDao::class.java.canonicalName!!)
    }

    /**
     *  Beaconの情報の有効化
     *
     * @return boolean true:有効化　false:無効
     */
    fun isEnabled(): Boolean {
        var enabled: String?

        var cursor: Cursor? = null

        try {
            // Reads the first column of the first row returned by tableExistsQuery.
            cursor = rawQuery(tableExistsQuery())

            // With no row returned, the value defaults to "1", so the method reports enabled.
            enabled = if (cursor.moveToFirst() && cursor.count > 0) {
                cursor.getString(0)
            } else {
                "1"
            }
        } finally {
            cursor?.close()
        }
        // Only the exact string "1" counts as enabled; any other value, including a null column,
        // gives false.
        return enabled == "1"
    }

    /**
     * Beaconの情報取得
     *
     * @return List<Beacon>
     */
    fun getAllBeacons(): List<Shop?> {
        val beaconList: MutableList<Shop?> = ArrayList<Shop?>()

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(selectAllQuery())
            if (cursor.count != 0) {
                // moveToNext starts from before the first row, so every row is visited once; each
                // row becomes its own new Shop.
                while (cursor.moveToNext()) {
                    with(Shop()) {
                        name = cursor.getString(cursor.getColumnIndex("_beacon_uuid"))
                        rowCount = cursor.getInt(cursor.getColumnIndex("_major"))
                        columnCount = cursor.getInt(cursor.getColumnIndex("_minor"))
                        address = cursor.getString(cursor.getColumnIndex("_beacon_name"))
                        latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"))
                        longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"))
                        phone = cursor.getString(cursor.getColumnIndex("_beacon_property"))
                        rank = cursor.getInt(cursor.getColumnIndex("_id"))
                        subtitle = cursor.getString(cursor.getColumnIndex("_created"))
                        summary = cursor.getString(cursor.getColumnIndex("_modified"))
                        score = cursor.getInt(cursor.getColumnIndex("_ng_flag"))
                        title = cursor.getString(cursor.getColumnIndex("_update_class"))

                        beaconList.add(this)
                    }
                }
            }
        } finally {
            cursor?.close()
        }
        return beaconList
    }
}
