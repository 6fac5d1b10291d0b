/*
 * Opens the version-1 SQLite file pplogger_location.ppdb under the app's files directory, creating
 * it on first use with one tn_location table of position fixes that LocationStore reads and
 * writes. Each store call constructs a new helper, and the database opens lazily when a readable
 * or writable handle is requested.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class LocationDbHelper extends SQLiteOpenHelper {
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

    public LocationDbHelper(Context context) {
        super(context, context.getFilesDir().toString() + "/db/profilepassportlogger/pplogger_location.ppdb", null, 1);
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().toString());
        sb.append("/db/profilepassportlogger/pplogger_location.ppdb");
        // Uses the same db/profilepassportlogger folder as the other logger databases. If a plain
        // file occupies that path, it is deleted and replaced with a directory before SQLite
        // creates the file.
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
        db.execSQL("CREATE TABLE tn_location ( id integer primary key autoincrement, latitude real, longitude real, accuracy real, provider text, created text ); ");
    }
}
