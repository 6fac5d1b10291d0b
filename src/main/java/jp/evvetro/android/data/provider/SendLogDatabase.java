/*
 * Defines the SQLite helper for the send-log store at /ppsdk2/db/sendLog.ppdb, schema version 1,
 * with the single table send_log_data. One shared instance is kept in a static field, and callers
 * reach it through factory.getOrCreate, which builds it on the first call that passes the
 * directory check. onCreate assembles the table from the shared id column, two required text
 * columns, a fault counter and the shared meta columns from SqlHelpers. The upgrade and downgrade
 * hooks only check their argument, so version changes leave the schema untouched.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

public final class SendLogDatabase extends PpSqliteHelper {
   /**
    * Shared helper, set through getOrCreate or the public setInstance; it stays null until a
    * directory check succeeds.
    */
   private static SendLogDatabase instance;
   public static final Factory factory = new Factory((byte)0);

   private SendLogDatabase(Context context) {
      super(context, "/ppsdk2/db/sendLog.ppdb", 1);
   }

   /**
    * Public route to the private constructor; the byte argument is ignored and only lets Factory
    * create instances.
    */
   public SendLogDatabase(Context context, byte marker) {
      this(context);
   }

   public static final SendLogDatabase getInstance() {
      return instance;
   }

   public static final void setInstance(SendLogDatabase value) {
      instance = value;
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      Intrinsics.checkNotNullParameter(db, "db");
      StringBuilder builder = new StringBuilder("CREATE TABLE ");
      builder.append("send_log_data");
      builder.append(" ( ");
      builder.append(SqlHelpers.idColumn());
      builder.append("_send_log");
      builder.append(" TEXT NOT NULL, ");
      builder.append("_send_log_type");
      builder.append(" TEXT NOT NULL, ");
      builder.append("_send_log_fault_count");
      // The fault count defaults to 0, so an insert may omit it and start a row at zero.
      builder.append(" INTEGER NOT NULL DEFAULT '0', ");
      builder.append(SqlHelpers.metaColumns());
      builder.append(" ); ");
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
      public final synchronized SendLogDatabase getOrCreate(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         if (SendLogDatabase.getInstance() == null) {
            SqlHelpers sqlHelpers = PpSqliteHelper.sql;
            if (SqlHelpers.ensureDirectory(context, "/ppsdk2/db/sendLog.ppdb")) {
               SendLogDatabase.setInstance(new SendLogDatabase(context, (byte)0));
            }
         }

         // Returns null when no instance exists yet and the directory check failed; the next call
         // repeats the check.
         return SendLogDatabase.getInstance();
      }
   }
}
