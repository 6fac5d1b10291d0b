/*
 * Defines the SQLite helper for s3list.ppdb, which has two tables and one index. s3_file_data
 * holds a key, last-modified text and a size per file, and s3_file_local holds a file type, a key
 * and last-modified text, with an index on the local table's file type. factory.open builds the
 * helper once and caches it in the static instance for later calls. Every data column is TEXT with
 * COLLATE nocase, so comparisons on them ignore ASCII letter case.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class S3ListDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    private static S3ListDatabase instance;

    public static final class Factory {

        private Factory() {}

        public final synchronized S3ListDatabase open(Context context) {
            if (getInstance() == null && PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/s3list.ppdb")) {
                setInstance(new S3ListDatabase(context));
            }
            return getInstance();
        }
    }

    private S3ListDatabase(Context context) {
        super(context, "/ppsdk2/db/s3list.ppdb", 1);
    }

    public static final S3ListDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(S3ListDatabase s3ListDatabase) {
        instance = s3ListDatabase;
    }

    /**
     * Creates both tables before the index. CREATE INDEX needs s3_file_local to exist, so moving
     * the index step earlier would make onCreate fail.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.toString();
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("s3_file_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        sb.append("_s3_key");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");
        sb.append("_file_last_modified");
        // Last-modified values and sizes are stored as TEXT, so they sort character by character,
        // not as numbers: a size of '9' sorts after '10'.
        sb.append(" TEXT NOT NULL COLLATE nocase, ");
        sb.append("_file_size");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(" ); ");
        String dataSql = sb.toString();
        db.execSQL(dataSql);
        StringBuilder localSb = new StringBuilder();
        localSb.append("CREATE TABLE ");
        localSb.append("s3_file_local");
        localSb.append(" ( ");
        localSb.append(PpSqliteHelper.sql.idColumn());
        localSb.append("_file_type");
        localSb.append(" TEXT NOT NULL COLLATE nocase, ");
        localSb.append("_s3_key");
        localSb.append(" TEXT NOT NULL COLLATE nocase, ");
        localSb.append("_file_last_modified");
        localSb.append(" TEXT NOT NULL COLLATE nocase, ");
        localSb.append(PpSqliteHelper.sql.metaColumns());
        localSb.append(" ); ");
        String localSql = localSb.toString();
        db.execSQL(localSql);
        StringBuilder indexSb = new StringBuilder();
        // TYPE_INDEX speeds up queries that filter s3_file_local on _file_type. Index names must
        // be unique within a database, so a second index named TYPE_INDEX in this file would fail
        // to create.
        indexSb.append("CREATE INDEX TYPE_INDEX ON ");
        indexSb.append("s3_file_local");
        indexSb.append(" (");
        indexSb.append("_file_type");
        indexSb.append(");");
        String indexSql = indexSb.toString();
        db.execSQL(indexSql);
    }

    /**
     * The version is fixed at 1. With no onDowngrade override, the SQLiteOpenHelper default
     * applies if the stored version is higher.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
