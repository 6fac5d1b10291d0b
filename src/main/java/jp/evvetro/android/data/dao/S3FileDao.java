/*
 * Reads and writes s3_file_data rows as Banner objects, reusing Banner fields: imageUrl holds the
 * S3 key, linkUrl the last-modified value and caption the file size. selectAll reads every row,
 * insertAll sends a batch to the inherited executeInsertsInTransaction, and isEnabled reads one
 * text value through tableExistsQuery and compares it with "1".
 */
package jp.evvetro.android.data.dao;

import kotlin.jvm.internal.Intrinsics;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.Banner;
import kotlin.text.StringsKt;

public final class S3FileDao extends SqliteTable {
    public S3FileDao(SQLiteDatabase dbArg) {
        super(dbArg, "s3_file_data");
        Intrinsics.checkNotNullParameter(dbArg, "dbArg");
    }

    public final boolean isEnabled() {
        Cursor cursor = null;
        // Counts as enabled unless a stored value says otherwise
        String flag = "1";
        try {
            try {
                String tableExistsQuery = tableExistsQuery();
                cursor = rawQuery(tableExistsQuery);
                // The first column of the first row decides; an empty result keeps "1", so the
                // method returns true.
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    flag = cursor.getString(0);
                    Intrinsics.checkNotNullExpressionValue(flag, "cursor.getString(0)");
                }
            } catch (Exception ex) {
                ex.getMessage();
                // Any failure, including the not-null check throwing on a SQL NULL value, resets
                // the flag, so errors also report enabled; only a stored value other than "1",
                // such as "0", returns false.
                flag = "1";
            }
            return Intrinsics.areEqual(flag, "1");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final List<Banner> selectAll() {
        String selectAllQuery = selectAllQuery();
        ArrayList<Banner> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            try {
                cursor = rawQuery(selectAllQuery);
                if (cursor.getCount() == 0) {
                    return list;
                }
                // An empty table already returned above; the cursor starts before the first row,
                // so moveToNext here visits each row once, the first included.
                while (cursor.moveToNext()) {
                    Banner banner = new Banner();
                    String s3Key = cursor.getString(cursor.getColumnIndex("_s3_key"));
                    // A SQL NULL in any of these three columns makes the check throw; the
                    // exception is rethrown after the cursor closes, so one bad row fails the
                    // whole read.
                    Intrinsics.checkNotNullExpressionValue(s3Key, "cursor.getString(cursor.…umnIndex(Columns.S3_KEY))");
                    banner.imageUrl = s3Key;
                    String lastModified = cursor.getString(cursor.getColumnIndex("_file_last_modified"));
                    Intrinsics.checkNotNullExpressionValue(lastModified, "cursor.getString(cursor.…umns.FILE_LAST_MODIFIED))");
                    banner.linkUrl = lastModified;
                    String fileSize = cursor.getString(cursor.getColumnIndex("_file_size"));
                    Intrinsics.checkNotNullExpressionValue(fileSize, "cursor.getString(cursor.…Index(Columns.FILE_SIZE))");
                    banner.caption = fileSize;
                    list.add(banner);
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

    public final void insertAll(List<Banner> banners) {
        Intrinsics.checkNotNullParameter(banners, "bdEntityList");
        StringBuilder sb = new StringBuilder(insertQuery());
        StringsKt.append(sb, " (", "_s3_key", ",", "_file_last_modified");
        StringsKt.append(sb, ",", "_file_size", ",", "_ng_flag");
        StringsKt.append(sb, ",", "_created", ",", "_update_class");
        sb.append(",");
        sb.append("_modified");
        sb.append(")");
        // Seven placeholders are named, but each row below carries four values, for the first four
        // columns in order: key, last modified, size and _ng_flag, always "1".
        sb.append(" VALUES(?,?,?,?,?,?,?);");
        ArrayList rows = new ArrayList();
        for (Banner banner : banners) {
            ArrayList row = new ArrayList();
            row.add(banner.imageUrl);
            row.add(banner.linkUrl);
            row.add(banner.caption);
            row.add("1");
            rows.add(row);
        }
        String sql = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sql, "sql.toString()");
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            executeInsertsInTransaction(sql, rows, canonicalName);
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
