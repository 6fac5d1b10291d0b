/*
 * Defines the SQLite helper for geoArea.ppdb, which has three tables: geo_area_data with one row
 * per area, geo_area_tag_data and geo_area_location_data. The two child tables refer to an area
 * only through a _geo_area_id INTEGER column. No FOREIGN KEY or index is declared, so keeping
 * those links in step, including on delete, is left to the code that writes the rows. factory.open
 * builds the single helper lazily and caches it in the static instance, and it returns null while
 * the db directory cannot be made.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class GeoAreaDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    private static GeoAreaDatabase instance;

    public static final class Factory {

        private Factory() {}

        /**
         * Later calls get the cached helper even when they pass a different Context, because the
         * path was fixed from the first caller's Context.
         */
        public final synchronized GeoAreaDatabase open(Context context) {
            if (getInstance() == null && PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/geoArea.ppdb")) {
                setInstance(new GeoAreaDatabase(context));
            }
            return getInstance();
        }
    }

    private GeoAreaDatabase(Context context) {
        super(context, "/ppsdk2/db/geoArea.ppdb", 1);
    }

    public static final GeoAreaDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(GeoAreaDatabase geoAreaDatabase) {
        instance = geoAreaDatabase;
    }

    /**
     * Builds and runs the three CREATE TABLE statements in turn. SQLiteOpenHelper runs onCreate
     * inside a transaction, so if one statement fails, none of the tables remain and the next open
     * tries again.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("geo_area_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        sb.append("_geo_area_id");
        sb.append(" INTEGER NOT NULL, ");
        sb.append("_geo_area_name");
        sb.append(" TEXT NOT NULL, ");
        // Each area row stores two points, named south-west and north-east, each as a REAL
        // latitude and longitude pair.
        sb.append("_geo_area_south_west_lat");
        sb.append(" REAL NOT NULL, ");
        sb.append("_geo_area_south_west_lon");
        sb.append(" REAL NOT NULL, ");
        sb.append("_geo_area_north_east_lat");
        sb.append(" REAL NOT NULL, ");
        sb.append("_geo_area_north_east_lon");
        sb.append(" REAL NOT NULL, ");
        // Shape type and area type are stored as INTEGER codes, and this schema does not constrain
        // their values.
        sb.append("_geo_area_shape_type");
        sb.append(" INTEGER NOT NULL, ");
        sb.append("_geo_area_type");
        sb.append(" INTEGER NOT NULL, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(");");
        String areaSql = sb.toString();
        db.execSQL(areaSql);
        StringBuilder tagSb = new StringBuilder();
        tagSb.append("CREATE TABLE ");
        tagSb.append("geo_area_tag_data");
        tagSb.append(" ( ");
        tagSb.append(PpSqliteHelper.sql.idColumn());
        tagSb.append("_geo_area_id");
        tagSb.append(" INTEGER NOT NULL, ");
        tagSb.append("_geo_area_tag_id");
        tagSb.append(" TEXT NOT NULL, ");
        tagSb.append("_geo_area_tag_name");
        tagSb.append(" TEXT NOT NULL, ");
        tagSb.append(PpSqliteHelper.sql.metaColumns());
        tagSb.append(");");
        String tagSql = tagSb.toString();
        db.execSQL(tagSql);
        StringBuilder locationSb = new StringBuilder();
        locationSb.append("CREATE TABLE ");
        locationSb.append("geo_area_location_data");
        locationSb.append(" ( ");
        locationSb.append(PpSqliteHelper.sql.idColumn());
        locationSb.append("_geo_area_id");
        locationSb.append(" INTEGER NOT NULL, ");
        // _geo_area_location_num has no uniqueness constraint, so nothing here stops two points of
        // the same area from sharing a number.
        locationSb.append("_geo_area_location_num");
        locationSb.append(" INTEGER NOT NULL, ");
        locationSb.append("_geo_area_latitude");
        locationSb.append(" REAL NOT NULL, ");
        locationSb.append("_geo_area_longitude");
        locationSb.append(" REAL NOT NULL, ");
        locationSb.append("_geo_area_radius");
        locationSb.append(" INTEGER NOT NULL, ");
        locationSb.append(PpSqliteHelper.sql.metaColumns());
        locationSb.append(" );");
        String locationSql = locationSb.toString();
        db.execSQL(locationSql);
    }

    /**
     * The empty override stops the SQLiteOpenHelper default from throwing when the stored version
     * is higher than 1.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
