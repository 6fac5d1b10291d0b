/*
 * Defines the SQLite helper for the session store at /ppsdk2/db/session.ppdb, schema version 1,
 * with the single table session_data. One shared instance is kept in a static field, and callers
 * reach it through factory.getOrCreate, which builds it on the first call that passes the
 * directory check. Unlike its sibling stores, the table has no shared id or meta columns and is
 * keyed by three columns. The upgrade and downgrade hooks only check their argument, so version
 * changes leave the schema untouched.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

public final class SessionDatabase extends PpSqliteHelper {
   private static SessionDatabase instance;
   public static final Factory factory = new Factory((byte)0);

   private SessionDatabase(Context context) {
      super(context, "/ppsdk2/db/session.ppdb", 1);
   }

   /**
    * Public route to the private constructor; the byte argument is ignored and only lets Factory
    * create instances.
    */
   public SessionDatabase(Context context, byte marker) {
      this(context);
   }

   public static final SessionDatabase getInstance() {
      return instance;
   }

   public static final void setInstance(SessionDatabase value) {
      instance = value;
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      Intrinsics.checkNotNullParameter(db, "db");
      StringBuilder builder = new StringBuilder("CREATE TABLE ");
      builder.append("session_data");
      builder.append(" ( ");
      builder.append("_tag_flag INTEGER NOT NULL, ");
      builder.append("_type INTEGER NOT NULL, ");
      builder.append("_type_key TEXT NOT NULL, ");
      builder.append("_session_id TEXT NOT NULL, ");
      // From here on the columns allow NULL, so a session row can exist before its times or
      // related key list are known.
      builder.append("_start_time TEXT , ");
      builder.append("_last_update_time TEXT, ");
      builder.append("_relat_type_key_list TEXT, ");
      // Rows are identified by the triple of tag flag, type and type key: a second insert of, say,
      // (1, 2, "a") breaks the primary key unless it replaces the first row.
      builder.append(" PRIMARY KEY ( _tag_flag,_type,_type_key ) ");
      builder.append("); ");
      String createTable = builder.toString();
      Intrinsics.checkNotNullExpressionValue(createTable, "sb.toString()");
      db.execSQL(createTable);
   }

   @Override
   public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Intrinsics.checkNotNullParameter(db, "db");
   }

   @Override
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Intrinsics.checkNotNullParameter(db, "db");
   }

   public static final class Factory {
      private Factory() {
      }

      public Factory(byte marker) {
         this();
      }

      // Creates the shared instance only once its database directory is available.
      public final synchronized SessionDatabase getOrCreate(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         if (SessionDatabase.getInstance() == null) {
            SqlHelpers sqlHelpers = PpSqliteHelper.sql;
            if (SqlHelpers.ensureDirectory(context, "/ppsdk2/db/session.ppdb")) {
               SessionDatabase.setInstance(new SessionDatabase(context, (byte)0));
            }
         }

         // Returns null when no instance exists yet and the directory check failed, so callers
         // must handle null; the next call repeats the check.
         return SessionDatabase.getInstance();
      }
   }
}
