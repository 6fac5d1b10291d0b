/*
 * Defines the SQLite helper for location.ppdb, whose single table, location_data, holds location
 * text and a timezone per row plus the shared meta columns. No static instance is kept:
 * factory.open makes the db directory if needed and returns a new helper object on each call, so
 * each caller holds its own.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class LocationDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    public static final class Factory {

        private Factory() {}

        // Unlike the other databases, a new helper is created on every call
        public final synchronized LocationDatabase open(Context context) {
            // When the parent directory can neither be found nor created, the caller gets null
            // instead of a helper and must check for it.
            if (!PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/location.ppdb")) {
                return null;
            }
            return new LocationDatabase(context);
        }
    }

    private LocationDatabase(Context context) {
        super(context, "/ppsdk2/db/location.ppdb", 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("location_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        sb.append("_loc_data");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_timezone");
        sb.append(" TEXT NOT NULL, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(" ); ");
        String sql = sb.toString();
        db.execSQL(sql);
    }

    /**
     * Both overrides are empty. The schema stays at version 1, and a higher stored version does
     * not throw.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
