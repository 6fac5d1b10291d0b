/*
 * Defines the SQLite helper for the beacon.ppdb file under the app files directory, which holds a
 * beacon_data table and a beacon_tag_data table. Callers get the helper through factory.open,
 * which builds it once, stores it in the static instance and returns that same object on later
 * calls. The tag table's SQL comes from Factory.beaconTagTableSql, which PpBeaconDatabase also
 * runs, so both files share that schema.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class BeaconDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    /**
     * Changed only through setInstance; it stays null until open succeeds, so getInstance returns
     * null before then.
     */
    private static BeaconDatabase instance;

    public static final class Factory {

        private Factory() {}

        /**
         * Returns the CREATE TABLE text for beacon_tag_data. idColumn goes first because it ends
         * in a comma, and metaColumns goes last because it does not. A change here affects newly
         * created beacon.ppdb and ppbeacon.ppdb files alike.
         */
        public static String beaconTagTableSql() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ");
            sb.append("beacon_tag_data");
            sb.append(" ( ");
            sb.append(PpSqliteHelper.sql.idColumn());
            sb.append("_beacon_data_id");
            sb.append(" TEXT NOT NULL COLLATE nocase, ");
            sb.append("_beacon_tag_id");
            sb.append(" TEXT NOT NULL, ");
            sb.append("_beacon_tag_name");
            sb.append(" TEXT, ");
            sb.append("_beacon_kind");
            sb.append(" TEXT, ");
            sb.append(PpSqliteHelper.sql.metaColumns());
            sb.append(" ); ");
            return sb.toString();
        }

        public final synchronized BeaconDatabase open(Context context) {
            // The && short-circuits, so the directory is checked only while no helper exists; if
            // mkdirs fails, nothing is stored and null is returned.
            if (getInstance() == null && PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/beacon.ppdb")) {
                setInstance(new BeaconDatabase(context));
            }
            return getInstance();
        }
    }

    private BeaconDatabase(Context context) {
        super(context, "/ppsdk2/db/beacon.ppdb", 1);
    }

    public static final BeaconDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(BeaconDatabase beaconDatabase) {
        instance = beaconDatabase;
    }

    /**
     * Runs only when SQLiteOpenHelper first opens a file that does not exist yet, creating
     * beacon_data and then beacon_tag_data. COLLATE nocase makes equality and ordering on
     * _beacon_uuid ignore ASCII letter case.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("beacon_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        sb.append("_beacon_uuid");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");
        sb.append("_major");
        sb.append(" INTEGER NOT NULL, ");
        sb.append("_minor");
        sb.append(" INTEGER NOT NULL, ");
        sb.append("_beacon_name");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_latitude");
        sb.append(" REAL NOT NULL, ");
        sb.append("_longitude");
        sb.append(" REAL NOT NULL, ");
        sb.append("_beacon_property");
        sb.append(" TEXT, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(" ); ");
        String sql = sb.toString();
        db.execSQL(sql);
        db.execSQL(Factory.beaconTagTableSql());
    }

    /**
     * The empty override keeps the SQLiteOpenHelper default, which throws when the stored version
     * is higher than 1, from running.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
