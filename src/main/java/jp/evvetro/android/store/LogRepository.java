/*
 * Static helpers over the error-log SQLite table: look up an id by message text, list rows,
 * insert, count, raise a duplicate counter, and delete rows by id, by creation cutoff or oldest
 * first. Every method follows the same path: an anonymous LockRetry whose execute() opens the
 * helper from ErrorLogDatabase.factory, wraps the database in an ErrorLogTable and runs one query.
 * The method then calls runWithRetry() and narrows its Object result with instanceof. A null
 * helper ends execute() early with a neutral value, and a result of the wrong type falls back to
 * the method's default of -1, 0, null or false. Exceptions inside execute() are rethrown unchanged
 * to runWithRetry.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.ErrorLogTable;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.ErrorLogEntity;
import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.data.provider.ErrorLogDatabase;

public final class LogRepository {

    /**
     * Sole instance, since the constructor is private; every operation is static, so callers can
     * also use the class directly.
     */
    public static final LogRepository INSTANCE = new LogRepository();

    private LogRepository() {
        // nothing
    }

    /**
     * Returns the id of a stored row whose message equals errorMsg, found through
     * findIdByErrorMessage on a readable database; it inserts nothing. An empty or null message
     * returns -1 without touching the database.
     */
    public static final int addErrorLog(@NotNull final Context context,
                                        @NotNull final String errorMsg) {

        int id = -1;

        if (TextUtils.isEmpty(errorMsg)) {
            return id;
        }

        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    // factory.open may return null, and every task checks for that before asking
                    // for a database.
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        // No helper: null, which the Integer check below turns into -1.
                        return null;
                    } else {
                        final SQLiteDatabase db =
                                repository.getReadableDatabase();
                        // The lookup binds the raw text, as the writer stores it, so it's
                        // matches it's.
                        return new ErrorLogTable(db).findIdByErrorMessage(errorMsg);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        };

        final Object obj = task.runWithRetry();

        // Only an Integer result is taken as the id; null or any other type becomes -1, so a
        // missing helper also gives -1.
        final Integer result = (obj instanceof Integer) ? (int) obj : id;

        return result == null ? id : result;
    }

    /**
     * Returns the rows from selectAll, or null when the helper cannot be opened or the task result
     * is not a List; the List cast is unchecked, so the elements are whatever selectAll produced.
     */
    @Nullable
    public static final List<Message> getLogs(@NotNull final Context context) {
        final LockRetry task =
                new LockRetry() {
                    @Nullable
                    @Override
                    public final Object execute() {
                        try {
                            SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                            if (repository == null) {
                                return null;
                            } else {
                                final SQLiteDatabase db =
                                        repository.getReadableDatabase();
                                return new ErrorLogTable(db).selectAll();
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            throw e;
                        }
                    }
                };

        final Object obj = task.runWithRetry();

        return (obj instanceof List) ? (List) obj : null;
    }

    /**
     * Inserts entity through insertEntry on a writable database. The task result is discarded, so
     * a missing helper ends silently and the caller gets neither an id nor a status.
     */
    public static final void saveLog(@NotNull final Context context,
                                     @NotNull final ErrorLogEntity entity) {
        new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        return null;
                    } else {
                        final SQLiteDatabase db = repository.getWritableDatabase();
                        new ErrorLogTable(db).insertEntry(entity);
                        return null;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        }.runWithRetry();
    }

    /**
     * Adds one to _duplicate_log_count for the row with _id logId in a single UPDATE, so SQLite
     * does the increment and no prior read is needed. Returns true only when the task yields
     * Boolean true, and a missing helper yields false. An id that matches no row still returns
     * true, because execute() does not check how many rows changed.
     */
    public static final boolean incrementDuplicateCount(@NotNull final Context context,
                                                        final int logId) {
        boolean result = true;

        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        return false;
                    } else {
                        final SQLiteDatabase db = repository.getWritableDatabase();
                        final SqliteTable table = new ErrorLogTable(db);
                        // UPDATE ... SET _duplicate_log_count=_duplicate_log_count+ 1 WHERE _id = '<logId>';
                        final StringBuilder sql = new StringBuilder(table.updateQuery())
                                .append(" SET ").append("_duplicate_log_count")
                                .append("=").append("_duplicate_log_count").append("+ 1")
                                .append(" WHERE ").append("_id").append(" = '").append(logId).append("';");
                        // Declared outside the try so the finally block can close the compiled
                        // statement whether execute() succeeds or throws.
                        SQLiteStatement statement = null;
                        try {
                            statement = table.db.compileStatement(sql.toString());
                            statement.execute();
                        } catch (Exception e) {
                            e.getMessage();
                            throw e;
                        } finally {
                            if (statement != null) {
                                statement.close();
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        };

        final Object obj = task.runWithRetry();

        // Only a Boolean true from the task gives true; null or any other type gives false.
        final Boolean bResult = (obj instanceof Boolean) ? (boolean) obj : false;

        if (bResult != null) {
            result = bResult;
        }

        return result;
    }

    /**
     * Deletes the row whose _id equals id, which is bound as a long parameter rather than written
     * into the SQL text. Returns true once the statement runs, even when no row has that id, and
     * false when the helper is missing or the task result is not a Boolean.
     */
    public static final boolean deleteLog(@NotNull final Context context, final long id) {
        boolean result = true;

        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        return false;
                    } else {
                        final SQLiteDatabase db = repository.getWritableDatabase();
                        final SqliteTable table = new ErrorLogTable(db);
                        final StringBuilder sql = new StringBuilder(table.deleteQuery())
                                .append(" WHERE ").append("_id").append(" = ?;");
                        SQLiteStatement statement = null;
                        try {
                            statement = table.db.compileStatement(sql.toString());
                            // Index 1 is the single ? placeholder in the WHERE clause built above.
                            statement.bindLong(1, id);
                            statement.execute();
                        } finally {
                            if (statement != null) {
                                statement.close();
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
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

    /**
     * Returns count() from ErrorLogTable, or 0 when the helper is missing or the result is not an
     * Integer, so callers cannot tell an empty table from a database that could not be opened.
     */
    public static int getLogCount(@NotNull final Context context) {
        int size = 0;

        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        return 0;
                    } else {
                        final SQLiteDatabase db = repository.getReadableDatabase();
                        return new ErrorLogTable(db).count();
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        };

        final Object obj = task.runWithRetry();

        final Integer result = (obj instanceof Integer) ? (int) obj : size;

        return result == null ? size : result;
    }

    /**
     * Deletes all rows whose _created is less than or equal to date, so a row created exactly at
     * date is removed too. An empty or null date returns false without any database access.
     */
    public static boolean deleteLogsBefore(@NotNull final Context context,
                                           @NotNull final String date) {
        boolean result = false;

        if (TextUtils.isEmpty(date)) {
            return result;
        }

        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        return false;
                    } else {
                        final SQLiteDatabase db = repository.getWritableDatabase();
                        final SqliteTable table = new ErrorLogTable(db);
                        final StringBuilder sql = new StringBuilder(table.deleteQuery())
                                .append(" WHERE ").append("_created").append(" <= ?;");
                        SQLiteStatement statement = null;
                        try {
                            statement = table.db.compileStatement(sql.toString());
                            // date is bound as text, so it has to be in the same form as the
                            // stored _created values for the <= comparison to pick the intended
                            // rows.
                            statement.bindString(1, date);
                            statement.execute();
                        } catch (Exception e) {
                            e.getMessage();
                            throw e;
                        } finally {
                            if (statement != null) {
                                statement.close();
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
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

    /**
     * Delete the oldest log from the database.
     *
     * @param context Context
     * @return true if delete successfully, otherwise false
     */
    public static boolean deleteOldestLog(@NotNull final Context context) {
        boolean result = false;
        final LockRetry task = new LockRetry() {
            @Nullable
            @Override
            public final Object execute() {
                try {
                    SQLiteOpenHelper repository = ErrorLogDatabase.factory.open(context);
                    if (repository == null) {
                        return false;
                    } else {
                        final SQLiteDatabase db = repository.getWritableDatabase();
                        final SqliteTable table = new ErrorLogTable(db);
                        // removes the single row with the earliest _created value
                        final StringBuilder sql = new StringBuilder(table.deleteQuery())
                                .append(" WHERE ").append("_id").append(" IN (SELECT ")
                                .append("_id").append(" FROM ").append(table.tableName)
                                .append(" ORDER BY ").append("_created").append(" ASC LIMIT 1);");
                        try {
                            // execSQL runs the statement without a compiled statement to close. It
                            // returns normally on an empty table, where the subquery selects
                            // nothing and no row is deleted, so true is still returned. When
                            // several rows share the earliest _created value, LIMIT 1 removes one
                            // of them, and ORDER BY alone does not fix which one.
                            table.db.execSQL(sql.toString());
                        } catch (Exception e) {
                            throw e;
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    throw e;
                }
            }
        };

        final Object obj = task.runWithRetry();

        // A true result only comes from a completed delete; a missing helper returns false.
        final Boolean bResult = (obj instanceof Boolean) ? (boolean) obj : false;

        if (bResult != null) {
            result = bResult;
        }

        return result;
    }

}
