/*
 * Defines the SQLite helper for ppbeacon.ppdb, which holds pp_beacon_data and a beacon_tag_data
 * table built from the same SQL used in beacon.ppdb. factory.open creates the helper once, caches
 * it in the static instance and returns that object on later calls. It returns null if no helper
 * exists yet and the db directory cannot be made.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class PpBeaconDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    private static PpBeaconDatabase instance;

    public static final class Factory {

        private Factory() {}

        public final synchronized PpBeaconDatabase open(Context context) {
            if (getInstance() == null && PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/ppbeacon.ppdb")) {
                setInstance(new PpBeaconDatabase(context));
            }
            return getInstance();
        }
    }

    private PpBeaconDatabase(Context context) {
        super(context, "/ppsdk2/db/ppbeacon.ppdb", 1);
    }

    public static final PpBeaconDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(PpBeaconDatabase ppBeaconDatabase) {
        instance = ppBeaconDatabase;
    }

    /**
     * Creates pp_beacon_data first and then runs BeaconDatabase.Factory.beaconTagTableSql. Editing
     * that method therefore also changes the tag table in newly created ppbeacon.ppdb files.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("pp_beacon_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        // COLLATE nocase makes lookups and ordering on _product_no ignore ASCII letter case.
        // Unlike beacon_data, every data column here is NOT NULL, including _property.
        sb.append("_product_no");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");
        sb.append("_name");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_latitude");
        sb.append(" REAL NOT NULL, ");
        sb.append("_longitude");
        sb.append(" REAL NOT NULL, ");
        sb.append("_property");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_beaconkey");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_hashkey");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_beacon_date");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_server_date");
        sb.append(" TEXT NOT NULL, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(" ); ");
        String sql = sb.toString();
        db.execSQL(sql);
        db.execSQL(BeaconDatabase.Factory.beaconTagTableSql());
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
