/*
 * Base for single-table access over a shared SQLiteDatabase, stamping every write with audit
 * columns: _created on insert only, _update_class from classObj.toString(), and _modified.
 * ContentValues writes get them through putAuditColumns. The batch methods compile one statement
 * and get them through Companion.prepareValues, which appends them after a row's own values.
 * Because binding is positional, batch SQL must list its data placeholders first, then _created
 * (inserts only), _update_class and _modified, then any WHERE placeholders.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.evvetro.android.util.DateUtils2;
import kotlin.jvm.internal.Intrinsics;

public abstract class SqliteTable {

    //=====================================================================================
    //    Public Variables
    //=====================================================================================

    public final SQLiteDatabase db;

    //=====================================================================================
    //    Table Name
    //=====================================================================================

    public final String tableName;

    //=====================================================================================
    //    Constructor
    //=====================================================================================

    public SqliteTable(SQLiteDatabase db, String dbTableName){

        this.db = db;
        this.tableName = dbTableName;
    }

    //=====================================================================================
    //    Insert and Update
    //=====================================================================================

    public final long insert(ContentValues values, Object classObj) {

        // Returns the row id from SQLiteDatabase.insert, which reports -1 on failure instead of
        // throwing.
        putAuditColumns(values, classObj, true);

        return this.db.insert(this.tableName, null, values);
    }

    /**
     * Leaves _created untouched so the row keeps its creation time, refreshing only _update_class
     * and _modified; returns the number of rows changed.
     */
    public final long update(ContentValues values, String where, String[] args, Object classObj) {

        putAuditColumns(values, classObj, false);
        values.toString();
        for (int i = 0; args != null && i < args.length && i <= 0; i++) {
            String arg = args[0];
        }

        return this.db.update(this.tableName, values, where, args);
    }

    public final long delete(String where) {

        // where is used with no arguments, so any values must already be in the string; a null
        // where deletes every row.
        return this.db.delete(this.tableName, where, null);
    }

    //=====================================================================================
    //    Processor
    //=====================================================================================

    private static void putAuditColumns(ContentValues values, Object classObj, boolean created) {

        //----- Create Date
        if (created) {

            // The two timestamps come from separate formatNow calls, so _created and _modified on
            // one insert can differ by a few milliseconds.
            values.put("_created", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }

        //----- Update Class Name
        values.put("_update_class", classObj.toString());

        //----- Update Date
        values.put("_modified", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
    }

    public final Cursor rawQuery(String sql) {

        // Runs sql with no bind arguments, so it fits only queries without ? placeholders.
        return this.db.rawQuery(sql, null);
    }

    public final String tableExistsQuery(){

        // The table name is placed inside quotes, and the query yields 1 when the table exists and
        // 0 otherwise.
        return "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + this.tableName + "';";
    }

    public final String selectAllQuery() {

        return "SELECT * FROM " + this.tableName;
    }

    /**
     * insertQuery, deleteQuery and updateQuery return prefixes only; the caller appends the
     * columns, SET or WHERE text.
     */
    public final String insertQuery(){

        return "INSERT INTO " + this.tableName;
    }

    public final String deleteQuery(){

        return "DELETE FROM " + this.tableName;
    }

    public final String updateQuery(){

        return "UPDATE " + this.tableName;
    }

    /**
     * Opens no transaction of its own, so unless the caller holds one, rows inserted before a
     * failure remain in the table.
     */
    public final void executeInserts(String sql
            , List<? extends List<String>> valuesList
            , Object classObj) {

        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(sql);

            for (List<String> values : valuesList) {

                int i = 1;

                // prepareValues appends to the caller's list, so each row list grows by three
                // entries and must be mutable; e.g. [a, b] becomes [a, b, created, class,
                // modified], bound to placeholders 1 to 5.
                List<String> prepared = Companion.prepareValues(values, classObj, true);
                int size = prepared.size();

                if (size > 0) {
                    for (; ; ) {
                        // Placeholders are 1-based while the list is 0-based; null entries are
                        // bound as empty strings because bindString rejects null.
                        stmt.bindString(i, prepared.get(i - 1) != null ? prepared.get(i - 1) : "");
                        if (i == size) break;
                        i++;
                    }
                }

                stmt.executeInsert();
            }
        } catch (Exception e) {
            e.getMessage();
            throw e;
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Binds exactly like executeInserts, but all rows commit together: a failure skips
     * setTransactionSuccessful, so endTransaction rolls every row back.
     */
    public final void executeInsertsInTransaction(String sql
            , List<? extends List<String>> valuesList
            , Object classObj) {

        this.db.beginTransaction();

        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(sql);

            for (List<String> values : valuesList) {

                int i = 1;

                List<String> prepared = Companion.prepareValues(values, classObj, true);
                int size = prepared.size();

                if (size > 0) {
                    for (; ; ) {
                        stmt.bindString(i, prepared.get(i - 1) != null ? prepared.get(i - 1) : "");
                        if (i == size) break;
                        i++;
                    }
                }

                stmt.executeInsert();
            }

            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.getMessage();
            throw e;
        } finally {
            if (stmt != null) stmt.close();
            this.db.endTransaction();
        }
    }

    public final void executeUpdates(String sql
            , List<? extends List<String>> valuesList
            , Object classObj
            , List<? extends List<String>> whereArgsList) {

        // whereArgsList must be empty or hold one list per row, since it is indexed with the same
        // n as valuesList.
        this.db.beginTransaction();

        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(sql);

            int count = valuesList.size();
            for (int n = 0; n < count; n++) {

                int i = 1;

                List<String> vals = valuesList.get(n);
                // Updates add only _update_class and _modified, and the WHERE arguments follow
                // them; e.g. values [x] with where [5] bind as x, class, modified, 5 to
                // placeholders 1 to 4.
                List<String> prepared   = Companion.prepareValues(vals, classObj, false);

                if (!whereArgsList.isEmpty()) {

                    List<String> whereArgs = whereArgsList.get(n);
                    prepared.addAll(whereArgs);
                }

                int size = prepared.size();
                if (size > 0) {

                    for (; ; ) {

                        stmt.bindString(i, prepared.get(i - 1) != null ? prepared.get(i - 1) : "");
                        if (i == size) break;
                        i++;
                    }
                }

                stmt.executeUpdateDelete();
            }

            this.db.setTransactionSuccessful();

        } catch (Exception e) {

            // Like the insert methods, this method rethrows. Without
            // setTransactionSuccessful, the whole batch is rolled back.
            e.getMessage();
            throw e;

        } finally {

            if (stmt != null) stmt.close();

            this.db.endTransaction();
        }
    }

    //=====================================================================================
    //    Processor companion object
    //=====================================================================================

    public static final Companion Companion = new Companion((byte) 0);

    public static final class Companion {

        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }

        /**
         * Appends in a fixed order: the created time (when created is true), classObj.toString(),
         * then the modified time. It returns the same list it was given.
         */
        public static List<String> prepareValues(List<String> valueList
                , Object classObj
                , boolean created) {

            if (created) {

                String created_ = DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS");
                if (created_ == null) Intrinsics.throwNpe();
                valueList.add(created_);
            }

            valueList.add(classObj.toString());

            String modified = DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS");
            if (modified == null) Intrinsics.throwNpe();

            valueList.add(modified);

            return valueList;
        }
    }
}
