/*
 * Inserts, lists and deletes location rows in LocationDatabase, each as one LockRetry task run
 * with runWithRetry. Every task here closes the helper it opened in a finally block, on success
 * and on failure. Insert yields the long from insertLocation or -1, the list comes from
 * SldListTask or is null, and deletion by ids reports true or false.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.LocationDao;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.Attachment;
import jp.evvetro.android.data.provider.LocationDatabase;

public final class SldRepository {

    public static final SldRepository INSTANCE = new SldRepository();

    private SldRepository() {
        // nothing
    }

    /**
     * Returns the long from insertLocation on a writable database, or -1 when the helper is
     * missing or the result is not a Long.
     */
    public static final long insertSld(@NotNull final Context context,
                                       @NotNull final Attachment sldEntity) {

        long insertResult = -1;

        final LockRetry task = new LockRetry() {

            @Nullable
            @Override
            public final Object execute() {
                SQLiteOpenHelper repository = null;
                try {
                    repository = LocationDatabase.factory.open(context);
                    if (repository == null) {
                        return null;
                    } else {
                        final SQLiteDatabase db =
                                repository.getWritableDatabase();
                        return new LocationDao(db).insertLocation(sldEntity);
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (repository != null) {
                        repository.close();
                    }
                }
            }
        };

        final Object obj = task.runWithRetry();

        final Long result = (obj instanceof Long) ? (long) obj : insertResult;

        return result == null ? insertResult : result;
    }

    /**
     * Delegates to SldListTask; a null or non-List result becomes null, and the List cast is
     * unchecked.
     */
    @Nullable
    public static final List<Attachment> getSldList(@NotNull final Context context) {

        final LockRetry task = new SldListTask(context);

        final Object obj = task.runWithRetry();

        return (obj instanceof List) ? (List) obj : null;
    }

    /**
     * Deletes every row whose _id is in idList with one statement and returns true once it runs; a
     * missing helper or a non-Boolean result gives false.
     */
    public static final boolean deleteSldByIds(@NotNull final Context context,
                                               @NotNull final ArrayList<Integer> idList) {

        boolean result = false;

        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                SQLiteOpenHelper repository = null;
                try {
                    repository = LocationDatabase.factory.open(context);
                    if (repository == null) {
                        return false;
                    } else {
                        final SQLiteDatabase db =
                                repository.getWritableDatabase();
                        final SqliteTable table = new LocationDao(db);
                        // comma separated list of the ids to delete
                        final StringBuilder ids = new StringBuilder();
                        for (Integer id : idList) {
                            // The separator goes only before the second and later ids, so the list
                            // has no leading or trailing comma.
                            if (ids.length() > 0) {
                                ids.append(", ");
                            }
                            ids.append(id.intValue());
                        }
                        // For [3, 5, 8] the loop yields 3, 5, 8, and the statement ends with WHERE
                        // _id IN(3, 5, 8);. An empty idList gives _id IN(), and a null element
                        // throws NullPointerException at intValue(), which execute() rethrows.
                        final StringBuilder sql = new StringBuilder(table.deleteQuery())
                                .append(" WHERE ").append("_id IN(")
                                .append(ids).append(")").append(";");
                        SQLiteStatement statement = null;
                        try {
                            statement = table.db.compileStatement(sql.toString());
                            statement.execute();
                        } finally {
                            if (statement != null) {
                                statement.close();
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    // Closes the helper on both the return and exception paths.
                    if (repository != null) {
                        repository.close();
                    }
                }
            }
        };

        final Object obj = task.runWithRetry();

        final Boolean bResult = (obj instanceof Boolean) ? (boolean) obj : false;

        if (bResult != null) {
            result = bResult;
        }

        return result;
    }

}
