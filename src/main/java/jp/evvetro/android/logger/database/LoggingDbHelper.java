/*
 * Opens the version-1 SQLite file loging.ppdb under the app's files directory, creating it on
 * first use with one tn_logging table. Its rows hold an autoincrement id plus detail, sended and
 * created text columns. The constructor prepares the folder so SQLiteOpenHelper can create the
 * file later.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class LoggingDbHelper extends SQLiteOpenHelper {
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

    public LoggingDbHelper(Context context) {
        super(context, context.getFilesDir().toString() + "/db/profilepassportlogger/loging.ppdb", null, 1);
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().toString());
        sb.append("/db/profilepassportlogger/loging.ppdb");
        // The shared db/profilepassportlogger folder is created if absent. If a plain file has
        // that name, it is deleted and a directory is made in its place.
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
        db.execSQL("CREATE TABLE tn_logging ( id integer primary key autoincrement, detail text, sended text, created text );");
    }
}
