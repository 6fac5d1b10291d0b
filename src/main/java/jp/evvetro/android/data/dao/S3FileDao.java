package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.Banner;
import text.ColumnBuilder;

public final class S3FileDao extends SqliteTable {
    public S3FileDao(SQLiteDatabase dbArg) {
        super(dbArg, "s3_file_data");
        v.d_2.g(dbArg, "dbArg");
    }

    /**
     * True only when the first column of the first row from tableExistsQuery equals "1". No row,
     * or any exception, also gives true.
     */
    public final boolean isEnabled() {
        Cursor cursor = null;
        // Counts as enabled unless a stored value says otherwise
        String flag = "1";
        try {
            try {
                String tableExistsQuery = tableExistsQuery();
                cursor = rawQuery(tableExistsQuery);
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    flag = cursor.getString(0);
                    v.d_2.c(flag, "cursor.getString(0)");
                }
            } catch (Exception ex) {
                ex.getMessage();
                flag = "1";
            }
            return v.d_2.b(flag, "1");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns all rows and never null; the cursor starts before the first row, so moveToNext
     * visits each one. Mapping: _s3_key to imageUrl, _file_last_modified to linkUrl, _file_size to
     * caption.
     */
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
                while (cursor.moveToNext()) {
                    Banner banner = new Banner();
                    String s3Key = cursor.getString(cursor.getColumnIndex("_s3_key"));
                    v.d_2.c(s3Key, "cursor.getString(cursor.…umnIndex(Columns.S3_KEY))");
                    banner.imageUrl = s3Key;
                    String lastModified = cursor.getString(cursor.getColumnIndex("_file_last_modified"));
                    v.d_2.c(lastModified, "cursor.getString(cursor.…umns.FILE_LAST_MODIFIED))");
                    banner.linkUrl = lastModified;
                    String fileSize = cursor.getString(cursor.getColumnIndex("_file_size"));
                    v.d_2.c(fileSize, "cursor.getString(cursor.…Index(Columns.FILE_SIZE))");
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

    /**
     * Inserts all banners in one executeInsertsInTransaction call. Each row lists imageUrl,
     * linkUrl and caption, then the constant "1" in the _ng_flag position.
     */
    public final void insertAll(List<Banner> banners) {
        v.d_2.g(banners, "bdEntityList");
        StringBuilder sb = new StringBuilder(insertQuery());
        ColumnBuilder.appendAll(sb, " (", "_s3_key", ",", "_file_last_modified");
        ColumnBuilder.appendAll(sb, ",", "_file_size", ",", "_ng_flag");
        ColumnBuilder.appendAll(sb, ",", "_update_class", ",", "_created");
        sb.append(",");
        sb.append("_modified");
        sb.append(")");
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
        v.d_2.c(sql, "sql.toString()");
        // getCanonicalName is null for local and anonymous classes. This top-level class has one,
        // so the insert branch is taken.
        Class<?> cls = getClass();
        String canonicalName = cls.getCanonicalName();
        if (canonicalName != null) {
            executeInsertsInTransaction(sql, rows, canonicalName);
            return;
        }
        v.d_2.m();
        throw null;
    }
}
