/*
 * Base class for the SDK's SQLite helpers. It places each database at a path under the app files
 * directory, and it supplies the shared SQL fragments and the directory check that subclasses use
 * before building a helper.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public abstract class PpSqliteHelper extends SQLiteOpenHelper {

    public static final SqlHelpers sql = new SqlHelpers();

    public PpSqliteHelper(Context context, String dbName, int version) {
        // The name passed to SQLiteOpenHelper is the files directory path plus dbName, for example
        // the files directory followed by /ppsdk2/db/beacon.ppdb. No cursor factory is used.
        super(context, context.getFilesDir().toString() + dbName, (SQLiteDatabase.CursorFactory) null, version);
    }

    public static final class SqlHelpers {

        private SqlHelpers() {}

        /**
         * Ends with a comma and a space, so more columns must follow it.
         */
        public static String idColumn() {
            return "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        }

        /**
         * Has no trailing comma, so it must be the last text before the closing parenthesis.
         */
        public static String metaColumns() {
            return "_ng_flag INTEGER NOT NULL DEFAULT '0', _update_class TEXT NOT NULL, _created TEXT NOT NULL, _modified TEXT NOT NULL ";
        }

        // Creates the parent directory of the database file if it does not exist yet
        public static boolean ensureDirectory(Context context, String dbName) {
            // Returns true when the parent directory already exists. Otherwise it returns the
            // result of mkdirs, which is false if creation fails.
            boolean result = true;
            File parentFile = new File(context.getFilesDir().toString() + dbName).getParentFile();
            if (!parentFile.exists()) {
                result = parentFile.mkdirs();
            }
            return result;
        }
    }
}
