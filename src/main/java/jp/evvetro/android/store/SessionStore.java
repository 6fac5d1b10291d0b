/*
 * Reads and writes session records in a SQLite database whose helper comes from SessionDatabase's
 * factory, running each operation as the execute body of a LockRetry passed through runWithRetry.
 * getAllSessions opens a readable database and hands the query to SessionDao, while saveSessions
 * opens a writable one and applies a batch of replacing inserts and deletes inside a single
 * transaction. runWithRetry yields an Object that is type-checked before the cast, so any other
 * result becomes null or false. Exceptions caught inside execute are rethrown unchanged.
 */
package jp.evvetro.android.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.SessionDao;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.ApiResult;
import jp.evvetro.android.data.provider.SessionDatabase;

public final class SessionStore {

    public static final SessionStore INSTANCE = new SessionStore();

    private SessionStore() {
    }

    /**
     * DataBaseからsessionを取り出す
     */
    public static List<ApiResult> getAllSessions(final Context context) {
        // runWithRetry returns Object, so the result is held untyped here and narrowed at the
        // return statement.
        final Object get = new LockRetry() {
            @Override
            public List<ApiResult> execute() {
                List<ApiResult> result = null;
                SQLiteOpenHelper helper = null;
                try {
                    // getOrCreate may return null, in which case no query runs and result stays
                    // null.
                    helper = SessionDatabase.factory.getOrCreate(context);
                    if (helper != null) {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        jp.evvetro.android.data.dao.SessionDao table =
                                new SessionDao(db);
                        result = table.getAllSessions();

                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return result;
            }
        }.runWithRetry();
        // Any non-List result, including the null left when no helper was available, becomes null
        // for the caller.
        return get instanceof List ? (List<ApiResult>) get : null;
    }

    /**
     * sessionをまとめて保存する
     *
     * @param dataList first が true なら登録（置換）、false なら削除する session の一覧
     */
    public static boolean saveSessions(final Context context, final List<? extends Pair<Boolean,
            ApiResult>> dataList) {

        // An empty batch reports success without opening the database.
        if (dataList.isEmpty()) {
            return true;
        }
        final Object save = new LockRetry() {
            @Override
            public Boolean execute() {
                SQLiteOpenHelper helper = null;
                try {
                    helper = SessionDatabase.factory.getOrCreate(context);
                    // Without a helper nothing is written and the caller receives false.
                    if (helper == null) {
                        return Boolean.FALSE;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    SqliteTable table = new SessionDao(db);
                    // All inserts and deletes in the list are applied in one transaction, so they
                    // commit together or not at all.
                    table.db.beginTransaction();
                    try {
                        for (Pair<Boolean, ApiResult> pair : dataList) {
                            // Entries with a null flag or session are skipped, as are sessions
                            // with a null typeKey, because typeKey is part of the key the delete
                            // branch matches on.
                            if (pair.first == null || pair.second == null) {
                                continue;
                            }
                            ApiResult session = pair.second;
                            if (session.typeKey == null) {
                                continue;
                            }
                            // A true flag inserts the row, and CONFLICT_REPLACE makes SQLite drop
                            // any existing row that clashes on a unique or primary key before
                            // inserting this one.
                            if (pair.first) {
                                ContentValues values = new ContentValues();
                                values.put("_tag_flag", session.tagFlag ? 1 : 0);
                                values.put("_type", session.type);
                                values.put("_type_key", session.typeKey);
                                // A null sessionId is stored as an empty string rather than SQL
                                // NULL.
                                values.put("_session_id", session.sessionId != null ? session.sessionId : "");
                                values.put("_start_time", session.startTime);
                                values.put("_last_update_time", session.lastUpdateTime);
                                String relatTypeKeys = "";
                                if (session.relatTypeKeyList != null) {
                                    // The related keys are stored as one comma-joined string, e.g.
                                    // ["a","b"] becomes "a,b"; a null list is stored as "".
                                    relatTypeKeys = TextUtils.join(",", session.relatTypeKeyList);
                                }
                                values.put("_relat_type_key_list", relatTypeKeys);
                                table.db.insertWithOnConflict(table.tableName, null, values,
                                        SQLiteDatabase.CONFLICT_REPLACE);
                                continue;
                            }
                            // A false flag deletes rows matching tagFlag, type and typeKey, with
                            // the boolean written as "1" or "0" to match how the insert branch
                            // stores _tag_flag.
                            String[] args = {session.tagFlag ? "1" : "0", String.valueOf(session.type), session.typeKey};
                            table.db.delete(table.tableName, "_tag_flag = ? AND _type = ? AND _type_key = ?", args);
                        }
                        // Reached only after the whole loop finishes; if any step throws, this is
                        // skipped and endTransaction rolls the batch back.
                        table.db.setTransactionSuccessful();
                    } finally {
                        // The inTransaction guard ensures endTransaction is called only for a
                        // transaction that is still open.
                        if (table.db.inTransaction()) {
                            table.db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
                return Boolean.TRUE;
            }
        }.runWithRetry();
        return save instanceof Boolean ? (boolean) save : false;
    }
}
