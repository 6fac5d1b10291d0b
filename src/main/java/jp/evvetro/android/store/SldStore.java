/*
 * Stores and reads send-log Message records in a SQLite database whose helper comes from
 * SendLogDatabase's factory, with every operation run as a LockRetry execute body through
 * runWithRetry. Inserts and lookups go through SendLogDao, while the two deletes compile a
 * statement from the table's deleteQuery() plus a WHERE clause and bind one argument. Each public
 * method type-checks the Object returned by runWithRetry and maps anything else to -1, null or
 * false. When the factory yields no helper, reads return null and writes return false or -1.
 * Exceptions caught inside execute are rethrown unchanged.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.SendLogDao;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.data.provider.SendLogDatabase;

public final class SldStore {

    public static final SldStore INSTANCE = new SldStore();

    private SldStore() {
    }

    /**
     * SLDを登録する
     *
     * @return 登録結果。DBを開けない場合は-1
     */
    public static long insertSld(final Context context, final Message sldEntity) {
        // The execute body returns a Long, or null when no helper is available, and that null is
        // what turns into -1 at the return.
        final Object doInsert = new LockRetry() {
            @Override
            public Long execute() {
                SQLiteOpenHelper helper = null;
                Long insertResult = null;
                try {
                    helper = SendLogDatabase.factory.getOrCreate(context);
                    if (helper != null) {
                        SQLiteDatabase db = helper.getWritableDatabase();
                        jp.evvetro.android.data.dao.SendLogDao table =
                                new SendLogDao(db);
                        // Whatever SendLogDao.insert returns is passed back unchanged as the
                        // result.
                        insertResult = table.insert(sldEntity);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return insertResult;
            }
        }.runWithRetry();
        // The boxed Long is unboxed; any non-Long result, including null, gives -1.
        return doInsert instanceof Long ? (long) doInsert : -1;
    }

    /**
     * Returns every record via SendLogDao.findAll, or null when no helper was available or the
     * result is not a List.
     */
    public static List<Message> getAllSlds(final Context context) {
        final Object doSelect = new LockRetry() {
            @Override
            public List<Message> execute() {
                SQLiteOpenHelper helper = null;
                try {
                    helper = SendLogDatabase.factory.getOrCreate(context);
                    if (helper != null) {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        jp.evvetro.android.data.dao.SendLogDao table =
                                new SendLogDao(db);
                        return table.findAll();
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return null;
            }
        }.runWithRetry();
        return doSelect instanceof List ? (List<Message>) doSelect : null;
    }

    /**
     * Returns the records that SendLogDao.findBySendLogType selects for sendLogType; the value is
     * passed through without any null or empty check.
     */
    public static List<Message> getSldsByType(final Context context, final String sendLogType) {
        final Object doSelect = new LockRetry() {
            @Override
            public List<Message> execute() {
                SQLiteOpenHelper helper = null;
                try {
                    helper = SendLogDatabase.factory.getOrCreate(context);
                    if (helper != null) {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        jp.evvetro.android.data.dao.SendLogDao table =
                                new SendLogDao(db);
                        return table.findBySendLogType(sendLogType);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return null;
            }
        }.runWithRetry();
        return doSelect instanceof List ? (List<Message>) doSelect : null;
    }

    /**
     * Looks up one record by id through SendLogDao.findById; anything other than a Message,
     * including null, reaches the caller as null.
     */
    public static Message getSld(final Context context, final long id) {
        final Object doSelect = new LockRetry() {
            @Override
            public Message execute() {
                SQLiteOpenHelper helper = null;
                try {
                    helper = SendLogDatabase.factory.getOrCreate(context);
                    if (helper != null) {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        jp.evvetro.android.data.dao.SendLogDao table =
                                new SendLogDao(db);
                        return table.findById(id);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return null;
            }
        }.runWithRetry();
        return doSelect instanceof Message ? (Message) doSelect : null;
    }

    /**
     * 指定日時以前に作成されたレコードを削除する
     *
     * @param date 削除対象となる作成日時
     */
    public static boolean deleteSldsBefore(final Context context, final String date) {
        // A null or empty date returns false without opening the database or running any delete.
        if (TextUtils.isEmpty(date)) {
            return false;
        }
        final Object doDelete = new LockRetry() {
            @Override
            public Boolean execute() {
                SQLiteOpenHelper helper = null;
                try {
                    helper = SendLogDatabase.factory.getOrCreate(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    SqliteTable table = new SendLogDao(db);
                    // The condition is appended to the DAO's own delete statement, giving
                    // deleteQuery() followed by " WHERE _created <= ?;", and the placeholder keeps
                    // the date value out of the SQL text.
                    StringBuilder builder = new StringBuilder(table.deleteQuery()).append(" WHERE ")
                            .append("_created").append(" <= ?;");
                    SQLiteStatement statement = null;
                    try {
                        statement = table.db.compileStatement(builder.toString());
                        // The date is bound as text to the one placeholder, and <= also removes
                        // records whose _created equals it.
                        statement.bindString(1, date);
                        statement.execute();
                    } finally {
                        if (statement != null) {
                            statement.close();
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                // True means the statement ran; it is returned even if no row matched, since
                // execute reports no count.
                return Boolean.TRUE;
            }
        }.runWithRetry();
        return doDelete instanceof Boolean ? (boolean) doDelete : false;
    }

    /**
     * Deletes the row whose _id equals id in the same way as deleteSldsBefore and returns true
     * even when no such row exists.
     */
    public static boolean deleteSld(final Context context, final long id) {
        final Object doDelete = new LockRetry() {
            @Override
            public Boolean execute() {
                SQLiteOpenHelper helper = null;
                try {
                    helper = SendLogDatabase.factory.getOrCreate(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    SqliteTable table = new SendLogDao(db);
                    StringBuilder builder = new StringBuilder(table.deleteQuery()).append(" WHERE ")
                            .append("_id").append(" = ?;");
                    SQLiteStatement statement = null;
                    try {
                        statement = table.db.compileStatement(builder.toString());
                        // The id is bound as a long to the single placeholder at index 1.
                        statement.bindLong(1, id);
                        statement.execute();
                    } finally {
                        if (statement != null) {
                            statement.close();
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return Boolean.TRUE;
            }
        }.runWithRetry();
        return doDelete instanceof Boolean ? (boolean) doDelete : false;
    }
}
