/*
 * Defines the SQLite helper for notification.ppdb at schema version 3, with one table,
 * notification_data, that holds per-notification counters and times. factory.open creates the
 * helper once and caches it in the static instance. onCreate builds the full version-3 table,
 * while onUpgrade brings older files forward by adding the columns that later versions introduced.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class NotificationDatabase extends PpSqliteHelper {

    public static final Factory factory = new Factory();

    private static NotificationDatabase instance;

    public static final class Factory {

        private Factory() {}

        public final synchronized NotificationDatabase open(Context context) {
            if (getInstance() == null && PpSqliteHelper.sql.ensureDirectory(context, "/ppsdk2/db/notification.ppdb")) {
                setInstance(new NotificationDatabase(context));
            }
            return getInstance();
        }
    }

    private NotificationDatabase(Context context) {
        // SQLiteOpenHelper compares 3 with the file's stored version to choose between onCreate,
        // onUpgrade and onDowngrade, so raising this number needs a matching branch in onUpgrade.
        super(context, "/ppsdk2/db/notification.ppdb", 3);
    }

    public static final NotificationDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(NotificationDatabase notificationDatabase) {
        instance = notificationDatabase;
    }

    /**
     * Creates the version-3 layout directly, so a new file never passes through onUpgrade.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("notification_data");
        sb.append(" ( ");
        sb.append(PpSqliteHelper.sql.idColumn());
        sb.append("_notification_id");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_notified_count");
        sb.append(" INTEGER NOT NULL, ");
        sb.append("_tag_id");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_notified_time");
        sb.append(" TEXT, ");
        sb.append("_reset_time");
        sb.append(" TEXT, ");
        sb.append("_opened_count");
        sb.append(" INTEGER NOT NULL, ");
        sb.append(PpSqliteHelper.sql.metaColumns());
        sb.append(" );");
        String sql = sb.toString();
        db.execSQL(sql);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one branch runs per upgrade. From 1 to 3, the first branch adds _notified_time,
        // _reset_time and _opened_count, and the else-if, which would add _opened_count again, is
        // skipped. From 2 to 3, only _opened_count is added.
        if (oldVersion == 1 && newVersion >= 2) {
            StringBuilder sb = new StringBuilder();
            // SQLite refuses ADD COLUMN for a NOT NULL column that has no non-null default.
            // DEFAULT 0 meets that rule and fills existing rows with 0.
            sb.append("ALTER TABLE ");
            sb.append("notification_data");
            sb.append(" ADD COLUMN ");
            sb.append("_opened_count");
            sb.append(" INTEGER NOT NULL DEFAULT 0; ");
            String addNotifiedTime = "ALTER TABLE notification_data ADD COLUMN _notified_time TEXT; ";
            String addResetTime = "ALTER TABLE notification_data ADD COLUMN _reset_time TEXT; ";
            // The three statements run in order. If one throws, the rest are skipped and the
            // exception is not rethrown, so onUpgrade returns normally and SQLiteOpenHelper still
            // records the new version.
            try {
                db.execSQL(addNotifiedTime);
                db.execSQL(addResetTime);
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.getMessage();
            }
        } else if (oldVersion == 2 && newVersion >= 3) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append("notification_data");
            sb.append(" ADD COLUMN ");
            sb.append("_opened_count");
            sb.append(" INTEGER NOT NULL DEFAULT 0; ");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
