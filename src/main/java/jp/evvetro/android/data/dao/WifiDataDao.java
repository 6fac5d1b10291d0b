/*
 * Stores and reads Wi-Fi access-point rows in the wifi_data table, carrying each one in a Coupon
 * whose general-purpose fields hold Wi-Fi values. insertEntities writes Coupons as rows with
 * _ng_flag set to 1, and the count and find queries match only rows with that flag. The two
 * finders share one LEFT JOIN against wifi_tag_data and fold its one-row-per-tag result into one
 * Coupon per wifi id, with each tag stored as a CouponDetail. All statements run on the db handle
 * and table inherited from SqliteTable, and every cursor or compiled statement is closed in a
 * finally block before the method returns.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import jp.evvetro.android.data.entity.Coupon;
import jp.evvetro.android.data.entity.CouponDetail;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class WifiDataDao extends SqliteTable {
    public WifiDataDao(SQLiteDatabase dbArg) {
        super(dbArg, "wifi_data");
    }

    /**
     * Builds one parameterised INSERT naming eleven columns and hands it to executeInserts, along
     * with one value list per Coupon and this class's canonical name. The fields map by position:
     * code goes to _wifi_id, title4 to _wifi_uuid, description to _bssid, startDate to _wifi_name,
     * endDate to _latitude, terms to _longitude and imageUrl to _visibility.
     */
    public final void insertEntities(List<Coupon> bdEntityList) {
        StringBuilder sb = new StringBuilder(insertQuery());
        StringsKt.append(sb, " (", "_wifi_id", ",", "_wifi_uuid");
        StringsKt.append(sb, ",", "_bssid", ",", "_wifi_name");
        StringsKt.append(sb, ",", "_latitude", ",", "_longitude");
        StringsKt.append(sb, ",", "_visibility", ",", "_ng_flag");
        StringsKt.append(sb, ",", "_created", ",", "_update_class");
        sb.append(",").append("_modified").append(")");
        sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);");
        ArrayList rows = new ArrayList();
        for (Coupon entity : bdEntityList) {
            // Values are added in the statement's column order, so the position in this list
            // decides which column each field lands in, and the eighth value lines up with
            // _ng_flag.
            List values = new ArrayList();
            values.add(entity.code);
            values.add(entity.title4);
            values.add(entity.description);
            values.add(entity.startDate);
            values.add(entity.endDate);
            values.add(entity.terms);
            values.add(entity.imageUrl);
            // _ng_flag
            values.add("1");
            rows.add(values);
        }
        String sql = sb.toString();
        String canonicalName = WifiDataDao.class.getCanonicalName();
        executeInserts(sql, rows, canonicalName);
    }

    /**
     * Reads the first column of the first row returned by tableExistsQuery and reports true when
     * it is the string "1". An empty result or any exception is treated as "1", so the method
     * returns true in those cases. A first value of "0", or a null, returns false.
     */
    public final boolean isFlagged() {
        Cursor cursor = null;
        String string;
        try {
            cursor = rawQuery(tableExistsQuery());
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                string = cursor.getString(0);
            } else {
                string = "1";
            }
        } catch (Exception e) {
            e.getMessage();
            string = "1";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "1".equals(string);
    }

    /**
     * Counts rows with _ng_flag = 1 in a single-value query, and the compiled statement is closed
     * in finally even if simpleQueryForLong throws.
     */
    public final long countFlagged() {
        StringBuilder sb = new StringBuilder("SELECT COUNT(1) FROM ");
        StringsKt.append(sb, tableName, " WHERE ", "_ng_flag", " = 1");
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(sb.toString());
            return statement.simpleQueryForLong();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Counts flagged rows whose latitude falls in any of the given latitude ranges and whose
     * longitude falls in any of the given longitude ranges. Each Pair is (min, max) for the
     * inclusive BETWEEN, which matches nothing when first is greater than second. Example:
     * latitude pairs (35.0, 35.5) and (36.0, 36.2) with longitude pair (139.0, 139.8) give
     * "(_latitude BETWEEN 35.0 AND 35.5 OR _latitude BETWEEN 36.0 AND 36.2) AND (_longitude
     * BETWEEN 139.0 AND 139.8)".
     */
    public final long countInBounds(List<? extends Pair<Double, Double>> minMaxLatPair,
            List<? extends Pair<Double, Double>> minMaxLonPair) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(" count(1)");
        sb.append(" FROM ");
        sb.append("wifi_data");
        sb.append(" WHERE ");
        sb.append("_ng_flag");
        sb.append(" = 1");
        sb.append(" AND (");
        ArrayList latConditions = new ArrayList();
        for (Pair<Double, Double> latPair : minMaxLatPair) {
            // The doubles are concatenated into the SQL text in Java's decimal string form rather
            // than bound as parameters.
            latConditions.add("_latitude BETWEEN " + latPair.first + " AND " + latPair.second);
        }
        // Each list needs at least one pair, or the parentheses around its OR group are left
        // empty.
        sb.append(TextUtils.join(" OR ", latConditions));
        sb.append(" ) AND ( ");
        ArrayList lonConditions = new ArrayList();
        for (Pair<Double, Double> lonPair : minMaxLonPair) {
            lonConditions.add("_longitude BETWEEN " + lonPair.first + " AND " + lonPair.second);
        }
        sb.append(TextUtils.join(" OR ", lonConditions));
        sb.append(" )");
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(sb.toString());
            return statement.simpleQueryForLong();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns flagged wifi rows whose _wifi_id is in wifiIdList, keyed by wifi id, with their tags
     * attached. The LEFT JOIN yields one row per wifi and tag pair, so a wifi with two tags
     * arrives as two rows and ends up as one Coupon with two CouponDetails. An id with no matching
     * flagged row is absent from the map.
     */
    public final HashMap<String, Coupon> findByWifiIds(List<String> wifiIdList) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append("wifi_data");
        sb.append(".");
        sb.append("_wifi_id");
        sb.append(" as wifi_id,");
        StringsKt.append(sb, "_bssid", " as bssid,", "_wifi_uuid", " as ssid,");
        StringsKt.append(sb, "_wifi_name", " as wifi_name,", "_latitude", " as latitude,");
        StringsKt.append(sb, "_longitude", " as longitude,", "_wifi_tag_id", " as wifi_tag_id,");
        StringsKt.append(sb, "_wifi_tag_name", " as wifi_tag_name", " FROM ", "wifi_data");
        StringsKt.append(sb, " LEFT JOIN ", "wifi_tag_data", " on ", "wifi_data");
        StringsKt.append(sb, ".", "_wifi_id", "=", "wifi_tag_data");
        StringsKt.append(sb, ".", "_wifi_id", " WHERE ", "wifi_data");
        StringsKt.append(sb, ".", "_ng_flag", " = 1", " AND ");
        sb.append("wifi_data");
        sb.append(".");
        sb.append("_wifi_id");
        sb.append(" IN (");
        // Each id is quoted and escaped by sqlEscapeString before being joined into the IN list,
        // so an id containing a quote stays a literal string.
        ArrayList escapedIds = new ArrayList(wifiIdList.size());
        for (String next : wifiIdList) {
            escapedIds.add(DatabaseUtils.sqlEscapeString(next));
        }
        sb.append(TextUtils.join(",", escapedIds));
        sb.append(" )");
        Cursor cursor = null;
        try {
            HashMap<String, Coupon> result = new HashMap<>();
            cursor = db.rawQuery(sb.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    String wifiId = cursor.getString(cursor.getColumnIndex("wifi_id"));
                    Coupon coupon = result.get(wifiId);
                    // Only the first row for a wifi id fills the Coupon, and later rows for the
                    // same id only add tags. The Coupon fields are reused: description holds the
                    // BSSID, title3 the _wifi_uuid column and startDate the name. endDate and
                    // terms hold the latitude and longitude as strings, and score is fixed at 1.
                    if (coupon == null) {
                        coupon = new Coupon();
                        coupon.setCode(wifiId);
                        String bssid = cursor.getString(cursor.getColumnIndex("bssid"));
                        coupon.setDescription(bssid);
                        String wifiUuid = cursor.getString(cursor.getColumnIndex("ssid"));
                        coupon.setTitle3(wifiUuid);
                        String wifiName = cursor.getString(cursor.getColumnIndex("wifi_name"));
                        coupon.setStartDate(wifiName);
                        String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                        coupon.setEndDate(latitude);
                        String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                        coupon.setTerms(longitude);
                        coupon.score = 1;
                        result.put(wifiId, coupon);
                    }
                    // Setting an empty list here means a wifi without tags still gets a non-null
                    // details list.
                    if (coupon.details == null) {
                        coupon.details = new ArrayList();
                    }
                    String tagId = cursor.getString(cursor.getColumnIndex("wifi_tag_id"));
                    // LEFT JOIN: a wifi without tags yields a row with no tag id
                    if (tagId != null) {
                        // Each tag becomes a CouponDetail whose label is the wifi id, value the
                        // tag id and unit the tag name, the same layout WifiTagDao.insertTags
                        // writes from.
                        CouponDetail couponDetail = new CouponDetail();
                        couponDetail.setLabel(wifiId);
                        couponDetail.setValue(tagId);
                        String tagName = cursor.getString(cursor.getColumnIndex("wifi_tag_name"));
                        couponDetail.setUnit(tagName);
                        List<CouponDetail> tagList = coupon.details;
                        tagList.add(couponDetail);
                    }
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same join, mapping and grouping as findByWifiIds but filters on _bssid. The map is
     * still keyed by wifi id, so several wifi ids sharing one BSSID each get their own entry, and
     * the BSSID is found in each Coupon's description.
     */
    public final HashMap<String, Coupon> findByBssids(List<String> bssidList) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append("wifi_data");
        sb.append(".");
        sb.append("_wifi_id");
        sb.append(" as wifi_id,");
        StringsKt.append(sb, "_bssid", " as bssid,", "_wifi_uuid", " as ssid,");
        StringsKt.append(sb, "_wifi_name", " as wifi_name,", "_latitude", " as latitude,");
        StringsKt.append(sb, "_longitude", " as longitude,", "_wifi_tag_id", " as wifi_tag_id,");
        StringsKt.append(sb, "_wifi_tag_name", " as wifi_tag_name", " FROM ", "wifi_data");
        StringsKt.append(sb, " LEFT JOIN ", "wifi_tag_data", " on ", "wifi_data");
        StringsKt.append(sb, ".", "_wifi_id", "=", "wifi_tag_data");
        StringsKt.append(sb, ".", "_wifi_id", " WHERE ", "wifi_data");
        StringsKt.append(sb, ".", "_ng_flag", " = 1", " AND ");
        sb.append("wifi_data");
        sb.append(".");
        sb.append("_bssid");
        sb.append(" IN (");
        // BSSIDs are escaped the same way as the ids in findByWifiIds.
        ArrayList escapedBssids = new ArrayList(bssidList.size());
        for (String next : bssidList) {
            escapedBssids.add(DatabaseUtils.sqlEscapeString(next));
        }
        sb.append(TextUtils.join(",", escapedBssids));
        sb.append(" )");
        Cursor cursor = null;
        try {
            HashMap<String, Coupon> result = new HashMap<>();
            cursor = db.rawQuery(sb.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    String wifiId = cursor.getString(cursor.getColumnIndex("wifi_id"));
                    Coupon coupon = result.get(wifiId);
                    if (coupon == null) {
                        coupon = new Coupon();
                        coupon.setCode(wifiId);
                        String bssid = cursor.getString(cursor.getColumnIndex("bssid"));
                        coupon.setDescription(bssid);
                        String wifiUuid = cursor.getString(cursor.getColumnIndex("ssid"));
                        coupon.setTitle3(wifiUuid);
                        String wifiName = cursor.getString(cursor.getColumnIndex("wifi_name"));
                        coupon.setStartDate(wifiName);
                        String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                        coupon.setEndDate(latitude);
                        String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                        coupon.setTerms(longitude);
                        coupon.score = 1;
                        result.put(wifiId, coupon);
                    }
                    if (coupon.details == null) {
                        coupon.details = new ArrayList();
                    }
                    String tagId = cursor.getString(cursor.getColumnIndex("wifi_tag_id"));
                    if (tagId != null) {
                        CouponDetail couponDetail = new CouponDetail();
                        couponDetail.setLabel(wifiId);
                        couponDetail.setValue(tagId);
                        String tagName = cursor.getString(cursor.getColumnIndex("wifi_tag_name"));
                        couponDetail.setUnit(tagName);
                        List<CouponDetail> tagList = coupon.details;
                        tagList.add(couponDetail);
                    }
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
