/*
 * Writes and reads tag rows in wifi_tag_data, the table that WifiDataDao's finders LEFT JOIN on
 * _wifi_id. insertTags stores CouponDetails as flagged rows through the inherited executeInserts,
 * and findTagName looks up a single tag name among flagged rows.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.data.entity.CouponDetail;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class WifiTagDao extends SqliteTable {
    public WifiTagDao(SQLiteDatabase dbArg) {
        super(dbArg, "wifi_tag_data");
    }

    /**
     * Each CouponDetail's label, value and unit go to _wifi_id, _wifi_tag_id and _wifi_tag_name in
     * that order, followed by "1" for _ng_flag. This matches the detail layout that WifiDataDao
     * builds.
     */
    public final void insertTags(List<CouponDetail> tags) {
        ArrayList rows = new ArrayList();
        for (CouponDetail next : tags) {
            List values = new ArrayList();
            values.add(next.label);
            values.add(next.value);
            values.add(next.unit);
            // _ng_flag
            values.add("1");
            rows.add(values);
        }
        StringBuilder sb = new StringBuilder(insertQuery());
        StringsKt.append(sb, " (", "_wifi_id", ",", "_wifi_tag_id");
        StringsKt.append(sb, ",", "_wifi_tag_name", ",", "_ng_flag");
        StringsKt.append(sb, ",", "_created", ",", "_update_class");
        String sql = StringsKt.append(sb, ",", "_modified", ") ", " VALUES(?,?,?,?,?,?,?);").toString();
        String canonicalName = WifiTagDao.class.getCanonicalName();
        executeInserts(sql, rows, canonicalName);
    }

    /**
     * Returns the name from the first flagged row whose _wifi_tag_id equals tagId, which is
     * escaped as a quoted literal. It returns null when no row matches.
     */
    public final String findTagName(String tagId) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append("_wifi_tag_name");
        sb.append(" FROM ");
        StringsKt.append(sb, tableName, " WHERE ", "_ng_flag", " = 1");
        sb.append(" AND ");
        sb.append("_wifi_tag_id");
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(tagId));
        sb.append(" ;");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), null);
            String tagName = null;
            if (cursor.moveToFirst()) {
                tagName = cursor.getString(cursor.getColumnIndex("_wifi_tag_name"));
            }
            return tagName;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
