/*
 * Defines the SQLite helper for the Wi-Fi store at /ppsdk2/db/wifi.ppdb, schema version 1. One
 * shared instance is kept in a static field, and callers reach it through factory.getOrCreate,
 * which builds it on the first call that passes the directory check. onCreate creates two tables,
 * wifi_data for access points and wifi_tag_data for tags that point back to an access point
 * through _wifi_id, then creates an index on that link column. onUpgrade only checks its argument,
 * so version changes leave the schema untouched.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WifiDatabase extends PpSqliteHelper {
   private static WifiDatabase instance;
   public static final Factory factory = new Factory((byte)0);

   private WifiDatabase(Context context) {
      super(context, "/ppsdk2/db/wifi.ppdb", 1);
   }

   /**
    * Public route to the private constructor; the byte argument is ignored and only lets Factory
    * create instances.
    */
   public WifiDatabase(Context context, byte marker) {
      this(context);
   }

   public static final WifiDatabase getInstance() {
      return instance;
   }

   public static final void setInstance(WifiDatabase value) {
      instance = value;
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      Intrinsics.checkNotNullParameter(db, "db");
      StringBuilder builder = new StringBuilder("CREATE TABLE ");
      builder.append("wifi_data");
      builder.append(" ( ");
      builder.append(SqlHelpers.idColumn());
      builder.append("_wifi_id");
      // COLLATE nocase makes comparisons on this column ignore ASCII case, so "AB12" and "ab12"
      // match in queries and indexes.
      builder.append(" TEXT NOT NULL COLLATE nocase, ");
      builder.append("_wifi_uuid");
      builder.append(" TEXT NOT NULL COLLATE nocase, ");
      // The Kotlin vararg append adds each string in order, here producing "_bssid TEXT NOT NULL
      // COLLATE nocase, _wifi_name TEXT NOT NULL, ".
      StringsKt.append(builder, "_bssid", " TEXT NOT NULL COLLATE nocase, ", "_wifi_name", " TEXT NOT NULL, ");
      StringsKt.append(builder, "_latitude", " REAL NOT NULL, ", "_longitude", " REAL NOT NULL, ");
      builder.append("_visibility");
      builder.append(" TEXT NOT NULL, ");
      builder.append(SqlHelpers.metaColumns());
      builder.append(" ); ");
      String createDataTable = builder.toString();
      Intrinsics.checkNotNullExpressionValue(createDataTable, "sb.toString()");
      db.execSQL(createDataTable);
      StringBuilder tagBuilder = new StringBuilder("CREATE TABLE ");
      tagBuilder.append("wifi_tag_data");
      tagBuilder.append(" ( ");
      tagBuilder.append(SqlHelpers.idColumn());
      tagBuilder.append("_wifi_id");
      // The link column uses the same nocase collation as wifi_data._wifi_id, so a tag row matches
      // its access point whatever the letter case.
      tagBuilder.append(" TEXT NOT NULL COLLATE nocase, ");
      tagBuilder.append("_wifi_tag_id");
      tagBuilder.append(" TEXT NOT NULL, ");
      tagBuilder.append("_wifi_tag_name");
      tagBuilder.append(" TEXT, ");
      tagBuilder.append(SqlHelpers.metaColumns());
      tagBuilder.append(" ); ");
      String createTagTable = tagBuilder.toString();
      Intrinsics.checkNotNullExpressionValue(createTagTable, "sb.toString()");
      db.execSQL(createTagTable);
      // The index can only be created after wifi_tag_data exists; it speeds lookups of all tags
      // for one _wifi_id.
      StringBuilder indexBuilder = new StringBuilder();
      indexBuilder.append("CREATE INDEX TAG_INDEX ON ");
      indexBuilder.append("wifi_tag_data");
      indexBuilder.append(" (_wifi_id);");
      String createIndex = indexBuilder.toString();
      Intrinsics.checkNotNullExpressionValue(createIndex, "sb.toString()");
      db.execSQL(createIndex);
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
      public final synchronized WifiDatabase getOrCreate(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         if (WifiDatabase.getInstance() == null) {
            SqlHelpers sqlHelpers = PpSqliteHelper.sql;
            if (SqlHelpers.ensureDirectory(context, "/ppsdk2/db/wifi.ppdb")) {
               WifiDatabase.setInstance(new WifiDatabase(context, (byte)0));
            }
         }

         // Returns null when no instance exists yet and the directory check failed, so callers
         // must handle null; the next call repeats the check.
         return WifiDatabase.getInstance();
      }
   }
}
