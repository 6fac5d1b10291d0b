/*
 * Defines the SQLite helper for errorLog.ppdb, whose single table, error_log_data, holds one row
 * per recorded error, with device and SDK state stored as text. factory.open creates the helper
 * once, keeps it in the static instance and returns it on every later call. It returns null if no
 * helper exists and the db directory cannot be made. The table is created lazily, when
 * SQLiteOpenHelper first opens a missing file.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ErrorLogDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    private static ErrorLogDatabase instance;

    public static final class Factory {

        private Factory() {}

        /**
         * Synchronized on the single factory object, so two threads calling open at once cannot
         * both construct a helper. getInstance and setInstance themselves take no lock.
         */
        public final synchronized ErrorLogDatabase open(Context context) {
            if (getInstance() == null && PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/errorLog.ppdb")) {
                setInstance(new ErrorLogDatabase(context));
            }
            return getInstance();
        }
    }

    private ErrorLogDatabase(Context context) {
        super(context, "/ppsdk2/db/errorLog.ppdb", 1);
    }

    public static final ErrorLogDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(ErrorLogDatabase errorLogDatabase) {
        instance = errorLogDatabase;
    }

    /**
     * The twenty-three data columns after the two counters, plus _update_class, _created and
     * _modified from metaColumns, are NOT NULL with no default. An insert that leaves out any of
     * them is rejected by SQLite.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("error_log_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        // The default is written as the string '0'. INTEGER affinity stores it as the integer 0,
        // so both counters on a new row start at zero.
        sb.append("_send_log_fault_count");
        sb.append(" INTEGER NOT NULL DEFAULT '0', ");
        sb.append("_duplicate_log_count");
        sb.append(" INTEGER NOT NULL DEFAULT '0', ");
        sb.append("_sdk_version");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_random");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_app_key");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_pp_uuid");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_package_name");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_log_create_time");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_log_create_date");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_sdk_version_code");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_location_state");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_sdk_push_state");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_bluetooth_state");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_wifi_state");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_network_state");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_sdk_started");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_beacon_started");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_geo_started");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_wifi_started");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_total_storage");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_free_storage");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_stack_trace");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_error_code");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_error_name");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_error_message");
        sb.append(" TEXT NOT NULL, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(" ); ");
        String sql = sb.toString();
        db.execSQL(sql);
    }

    /**
     * The version is fixed at 1. With no onDowngrade override, the SQLiteOpenHelper default
     * applies if a file reports a higher version.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
