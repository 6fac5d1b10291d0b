/*
 * Reads and writes rows of the geo_area_tag_data table, mapping each row onto a Waypoint.
 * loadByAreaId runs the private selectByAreaId inside an anonymous LockRetry through runWithRetry,
 * and keeps the outcome only when it is a List. insertAll builds a seven-placeholder INSERT and
 * hands caller-built string rows to the inherited executeInserts.
 */
package jp.evvetro.android.data.dao;

import kotlin.jvm.internal.Intrinsics;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.Waypoint;
import kotlin.text.StringsKt;

public final class GeoAreaTagDao extends SqliteTable {
    public GeoAreaTagDao(SQLiteDatabase dbArg) {
        super(dbArg, "geo_area_tag_data");
        Intrinsics.checkNotNullParameter(dbArg, "dbArg");
    }

    private final List<Waypoint> selectByAreaId(int geoAreaId) {
        StringBuilder sb = new StringBuilder(selectAllQuery());
        sb.append(" WHERE ");
        sb.append("_geo_area_id");
        sb.append(" = ");
        // The id is turned into text and quoted, so 7 yields WHERE _geo_area_id = '7';.
        sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(geoAreaId)));
        sb.append(";");
        ArrayList<Waypoint> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            try {
                String sql = sb.toString();
                Intrinsics.checkNotNullExpressionValue(sql, "sb.toString()");
                cursor = rawQuery(sql);
                // An empty result makes moveToFirst false, so this method hands back an empty
                // list, not null.
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (count == 0) {
                        return list;
                    }
                    // The first pass reads the row moveToFirst positioned; moveToNext at the end
                    // of each pass advances, so exactly count rows are read.
                    for (int i = 0; i < count; i++) {
                        Waypoint waypoint = new Waypoint();
                        // Columns land in reused Waypoint fields: _id in rank, _geo_area_id in
                        // order, tag id in title2, tag name in memo, created in subtitle, modified
                        // in summary, _ng_flag in score, update class in title.
                        waypoint.rank = cursor.getInt(cursor.getColumnIndex("_id"));
                        waypoint.order = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
                        waypoint.title2 = cursor.getString(cursor.getColumnIndex("_geo_area_tag_id"));
                        String tagName = cursor.getString(cursor.getColumnIndex("_geo_area_tag_name"));
                        // A SQL NULL in this or the other checked text columns makes the check
                        // throw, which aborts the whole load.
                        Intrinsics.checkNotNullExpressionValue(tagName, "cursor.getString(cursor.…lumns.GEO_AREA_TAG_NAME))");
                        waypoint.setMemo(tagName);
                        String created = cursor.getString(cursor.getColumnIndex("_created"));
                        Intrinsics.checkNotNullExpressionValue(created, "cursor.getString(cursor.…BaseDAO.Columns.CREATED))");
                        waypoint.setSubtitle(created);
                        String modified = cursor.getString(cursor.getColumnIndex("_modified"));
                        Intrinsics.checkNotNullExpressionValue(modified, "cursor.getString(cursor.…aseDAO.Columns.MODIFIED))");
                        waypoint.setSummary(modified);
                        waypoint.score = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                        String updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
                        Intrinsics.checkNotNullExpressionValue(updateClass, "cursor.getString(cursor.…AO.Columns.UPDATE_CLASS))");
                        waypoint.setTitle(updateClass);
                        list.add(waypoint);
                        cursor.moveToNext();
                    }
                    return list;
                }
                return list;
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            // Closing here covers every exit, including the early returns and a rethrown
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * geoAreaId is final so the anonymous LockRetry subclass can capture it for its execute.
     */
    public final List<Waypoint> loadByAreaId(final int geoAreaId) {
        Object result = new LockRetry() {
            @Override // jp.evvetro.android.data.LockRetry
            public final Object execute() {
                try {
                    return selectByAreaId(geoAreaId);
                } catch (Exception ex) {
                    ex.getMessage();
                    throw ex;
                }
            }
        }.runWithRetry();
        // Anything other than a List, including null, is mapped to null, so callers must check for
        // null besides an empty list.
        if (!(result instanceof List)) {
            result = null;
        }
        return (List) result;
    }

    /**
     * Each inner list is passed unchanged to executeInserts, so its values must follow the column
     * order below: area id, tag id, tag name, _ng_flag, created, update class, modified.
     */
    public final void insertAll(List<List<String>> insertList) {
        Intrinsics.checkNotNullParameter(insertList, "insertList");
        StringBuilder sb = new StringBuilder(insertQuery());
        StringsKt.append(sb, " (", "_geo_area_id", ",", "_geo_area_tag_id");
        StringsKt.append(sb, ",", "_geo_area_tag_name", ",", "_ng_flag");
        StringsKt.append(sb, ",", "_created", ",", "_update_class");
        sb.append(",");
        sb.append("_modified");
        sb.append(") VALUES(?,?,?,?,?,?,?);");
        String sql = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sql, "sql.toString()");
        // The canonical name is the tag handed to the base-class write helpers; for this top-level
        // class it is never null, so the throwNpe branch below is not taken.
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            executeInserts(sql, insertList, canonicalName);
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
