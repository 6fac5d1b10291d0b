/*
 * Stores and reads location_data rows as Attachment objects: selectLocations returns up to limit
 * rows with no filter or ordering, and insertLocation writes the attachment's url together with
 * the value of DateUtils2.getTimeZoneOffset().
 */
package jp.evvetro.android.data.dao;

import kotlin.jvm.internal.Intrinsics;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.evvetro.android.data.entity.Attachment;
import jp.evvetro.android.util.DateUtils2;

public final class LocationDao extends SqliteTable {
    public LocationDao(SQLiteDatabase db) {
        super(db, "location_data");
        Intrinsics.checkNotNullParameter(db, "db");
    }

    public final ArrayList<Attachment> selectLocations(int limit) {
        // The query names tableName directly; limit 20 gives SELECT * FROM location_data LIMIT
        // 20;, and SQLite treats a negative limit as no limit.
        StringBuilder sb = new StringBuilder("SELECT *").append(" FROM ");
        sb.append(this.tableName);
        sb.append(" LIMIT ");
        sb.append(limit);
        sb.append(";");
        ArrayList<Attachment> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            try {
                String sql = sb.toString();
                Intrinsics.checkNotNullExpressionValue(sql, "sb.toString()");
                cursor = rawQuery(sql);
                // With no rows moveToFirst is false and an empty list is returned.
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (count == 0) {
                        return null;
                    }
                    for (int i = 0; i < count; i++) {
                        Attachment attachment = new Attachment();
                        // Reused fields: _id goes to rank, _loc_data to url, _timezone to
                        // mimeType.
                        attachment.rank = cursor.getInt(cursor.getColumnIndex("_id"));
                        attachment.url = cursor.getString(cursor.getColumnIndex("_loc_data"));
                        attachment.mimeType = cursor.getString(cursor.getColumnIndex("_timezone"));
                        list.add(attachment);
                        cursor.moveToNext();
                    }
                    return list;
                }
                return list;
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only _loc_data and _timezone are set; the offset is taken at insert time rather than from
     * the entity, and the method returns whatever the inherited insert returns.
     */
    public final long insertLocation(Attachment sldEntity) {
        Intrinsics.checkNotNullParameter(sldEntity, "sldEntity");
        ContentValues contentValues = new ContentValues();
        contentValues.put("_loc_data", sldEntity.url);
        contentValues.put("_timezone", DateUtils2.getTimeZoneOffset());
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            return insert(contentValues, canonicalName);
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
