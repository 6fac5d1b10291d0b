/*
 * Opens the version-1 SQLite file pplogger_cfg.ppdb under the app's files directory, creating it
 * on first use with one pp_logger_cfg table of type/key/value strings. ConfigStore builds a new
 * helper for each call, and SQLiteOpenHelper opens the file only when a database handle is
 * requested.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class ConfigDbHelper extends SQLiteOpenHelper {
    public static final Companion companion = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to migrate.
    }

    public ConfigDbHelper(Context context) {
        super(context, context.getFilesDir().toString() + "/db/profilepassportlogger/pplogger_cfg.ppdb", null, 1);
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().toString());
        sb.append("/db/profilepassportlogger/pplogger_cfg.ppdb");
        // The folder is db/profilepassportlogger inside the files directory. If a plain file has
        // that name, it is deleted and replaced by a directory so the database can be created
        // there.
        File parentFile = new File(sb.toString()).getParentFile();
        // Make sure the database folder exists and is a directory.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        } else if (parentFile.isFile()) {
            parentFile.delete();
            parentFile.mkdirs();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pp_logger_cfg ( type text, key text, value text, PRIMARY KEY ( type,key )) ");
    }
}
