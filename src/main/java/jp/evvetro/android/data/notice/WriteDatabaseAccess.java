/*
 * Opens NotificationDatabase through its factory and wraps the writable handle in a
 * NotificationDao, returning null when the helper cannot be opened. Like the read counterpart it
 * keeps no state, and the INSTANCE singleton adds nothing to the static methods.
 */
package jp.evvetro.android.data.notice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.data.dao.NotificationDao;
import jp.evvetro.android.data.provider.NotificationDatabase;
import kotlin.jvm.internal.Intrinsics;

/**
 * Creates DAOs on a writable database.
 */
public final class WriteDatabaseAccess {

        public static final WriteDatabaseAccess INSTANCE = new WriteDatabaseAccess();

        private WriteDatabaseAccess() {
        }

        /**
         * Returns the database helper, or null when it cannot be created.
         */
        public static SQLiteOpenHelper getWriteHelper(Context context) {
                // Any exception during open is caught and mapped to null.
                try {
                        return NotificationDatabase.factory.open(context);
                } catch (Exception e) {
                        e.getMessage();
                        return null;
                }
        }

        public static NotificationDao getNotificationStore(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                SQLiteOpenHelper dh = getWriteHelper(context);
                // A null helper is returned as a null DAO, so callers must check before use.
                if (dh == null) return null;
                // Needs write access and can throw when the database cannot be opened for writing;
                // that exception is not caught here.
                final SQLiteDatabase db = dh.getWritableDatabase();
                Intrinsics.checkNotNullExpressionValue(db, "dh.writableDatabase");
                return new NotificationDao(db);
        }
}
