/*
 * Reads and writes beacon records and their tags in the database opened by
 * BeaconDatabase.factory.open. Each public static method wraps its database work in an anonymous
 * LockRetry whose execute opens the helper, builds a DAO on a readable or writable database and
 * returns a plain Object. The method then narrows that Object with instanceof, so a missing
 * helper, a null result or a value of the wrong type becomes null for lookups and false for
 * Boolean results. findBeacon builds on findBeaconData, which in turn combines BeaconDataDao and
 * BeaconTagDao results. Exceptions from execute are rethrown to runWithRetry.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.session2.BeaconVisitFactory;
import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.dao.BeaconDataDao;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.data.dao.SqliteTable;
import jp.evvetro.android.data.entity.Shop;
import jp.evvetro.android.data.entity.ShopItem;
import jp.evvetro.android.data.provider.BeaconDatabase;
import kotlin.jvm.internal.Intrinsics;

public final class BeaconRepository {
   /**
    * Every method is static, so this instance holds no state.
    */
   public static final BeaconRepository instance = new BeaconRepository();

   private BeaconRepository() {
   }

   /**
    * Returns the ShopItem rows whose _beacon_tag_id equals the given id, or null when the database
    * cannot be opened or the result is not a List.
    */
   public static List<ShopItem> findTags(final Context context, final String beaconTagId) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(beaconTagId, "beaconTagId");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return null;
               } else {
                  SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                  Intrinsics.checkNotNullExpressionValue(readableDatabase, "db");
                  BeaconTagDao tagDao = new BeaconTagDao(readableDatabase);
                  return tagDao.findByColumn("_beacon_tag_id", beaconTagId);
               }
            } catch (Exception e) {
               e.getMessage();
               throw e;
            }
         }
      }).runWithRetry();
      // Narrowing runWithRetry's Object result: anything other than a List, including null,
      // becomes null.
      if (!(result instanceof List)) {
         result = null;
      }

      return (List)result;
   }

   /**
    * Builds a beacon from its UUID and string major and minor; when stored data matches, the
    * beacon also carries the stored address and tags.
    */
   public static PPiBeacon findBeacon(final Context context, final String beaconUUID, String major, String minor) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(beaconUUID, "beaconUUID");
      Intrinsics.checkNotNullParameter(major, "major");
      Intrinsics.checkNotNullParameter(minor, "minor");

      int majorValue;
      int minorValue;
      // Integer.valueOf throws for text such as "abc" or for values beyond int range, such as
      // "4294967296", and that case returns null before the UUID is checked.
      try {
         Integer majorInteger = Integer.valueOf(major);
         Intrinsics.checkNotNullExpressionValue(majorInteger, "Integer.valueOf(major)");
         majorValue = majorInteger;
         Integer minorInteger = Integer.valueOf(minor);
         Intrinsics.checkNotNullExpressionValue(minorInteger, "Integer.valueOf(minor)");
         minorValue = minorInteger;
      } catch (Exception e) {
         return null;
      }

      if (TextUtils.isEmpty(beaconUUID)) {
         return null;
      } else {
         // A bare beacon is built first so its getBeaconID can be used as the key for tag lookup;
         // if no stored data matches, this bare beacon with null address and tags is returned.
         PPAppleiBeacon beacon = new PPAppleiBeacon(beaconUUID, majorValue, minorValue, null, null);
         // The original strings, not the parsed ints, are passed on, so matching uses the caller's
         // exact text for major and minor.
         Shop beaconData = findBeaconData(context, beaconUUID, major, minor, beacon.getBeaconID());
         if (beaconData != null) {
            BeaconVisitFactory.VisitFactoryHelpers helpers = BeaconVisitFactory.helpers;
            List<PPiBeaconTag> tags = BeaconVisitFactory.VisitFactoryHelpers.toBeaconTags(beaconData.items);
            beacon = new PPAppleiBeacon(beaconUUID, majorValue, minorValue, beaconData.address, tags);
         }

         return beacon;
      }
   }

   /**
    * Looks up one beacon row by UUID, major and minor, then fills its items with the tags whose
    * _beacon_data_id equals the given beaconId; returns null when the helper is missing, nothing
    * matches or the result is not a Shop.
    */
   public static Shop findBeaconData(final Context context, final String beaconUUID, final String major, final String minor, final String beaconId) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(beaconUUID, "beaconUUID");
      Intrinsics.checkNotNullParameter(major, "major");
      Intrinsics.checkNotNullParameter(minor, "minor");
      Intrinsics.checkNotNullParameter(beaconId, "beaconId");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return null;
               }

               SQLiteDatabase readableDatabase = helper.getReadableDatabase();
               Intrinsics.checkNotNullExpressionValue(readableDatabase, "db");
               Shop beaconData = (new BeaconDataDao(readableDatabase)).findBeacon(beaconUUID, major, minor);
               if (beaconData != null) {
                  BeaconTagDao tagDao = new BeaconTagDao(readableDatabase);
                  // Tags are matched by the beaconId argument, not by a value read from the found
                  // row, so the caller must pass the id that belongs to this beacon.
                  beaconData.items = tagDao.findByColumn("_beacon_data_id", beaconId);
               }

               return beaconData;
            } catch (Exception e) {
               e.getMessage();
               throw e;
            }
         }
      }).runWithRetry();
      if (!(result instanceof Shop)) {
         result = null;
      }

      return (Shop)result;
   }

   /**
    * Reports what BeaconDataDao.isEnabled returns; a missing helper, a null result or a
    * non-Boolean result all give false.
    */
   public static boolean hasBeaconData(final Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return Boolean.FALSE;
               } else {
                  SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                  Intrinsics.checkNotNullExpressionValue(readableDatabase, "db");
                  BeaconDataDao dataDao = new BeaconDataDao(readableDatabase);
                  return dataDao.isEnabled();
               }
            } catch (Exception e) {
               e.getMessage();
               throw e;
            }
         }
      }).runWithRetry();
      if (!(result instanceof Boolean)) {
         result = null;
      }

      Boolean value = (Boolean)result;
      return value != null ? value : false;
   }

   /**
    * Inserts every Shop and then the items of each Shop whose item list is non-null, all inside
    * one transaction, and returns true once that transaction is marked successful.
    */
   public static boolean replaceAll(final Context context, final List<Shop> bdEntityList) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(bdEntityList, "bdEntityList");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            // Kept outside the try so the finally block ends the transaction only after a database
            // was actually obtained.
            SQLiteDatabase database = null;
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return Boolean.FALSE;
               }

               database = helper.getWritableDatabase();
               // All inserts share this transaction: if any insert throws,
               // setTransactionSuccessful is skipped and endTransaction rolls back every row
               // written in this call.
               database.beginTransaction();
               Intrinsics.checkNotNullExpressionValue(database, "db");
               BeaconDataDao dataDao = new BeaconDataDao(database);
               dataDao.insertBeacons(bdEntityList);
               // An empty list commits an empty transaction and still returns true.
               for (Shop beaconData : bdEntityList) {
                  if (beaconData.items != null) {
                     BeaconTagDao tagDao = new BeaconTagDao(database);
                     List<ShopItem> items = beaconData.items;
                     if (items == null) {
                        Intrinsics.throwNpe();
                        throw null;
                     }

                     tagDao.insertTags(items);
                  }
               }

               database.setTransactionSuccessful();
            } catch (Exception e) {
               e.getMessage();
               throw e;
            } finally {
               if (database != null) {
                  database.endTransaction();
               }
            }

            return Boolean.TRUE;
         }
      }).runWithRetry();
      if (!(result instanceof Boolean)) {
         result = null;
      }

      Boolean value = (Boolean)result;
      boolean succeeded;
      if (value != null) {
         succeeded = value;
      } else {
         succeeded = false;
      }

      return succeeded;
   }

   /**
    * Runs the DAO's delete query with no WHERE clause against BeaconDataDao's table, removing all
    * of its rows; tags in BeaconTagDao's table are not deleted by this statement.
    */
   public static boolean deleteAll(final Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return Boolean.FALSE;
               }

               SQLiteDatabase writableDatabase = helper.getWritableDatabase();
               Intrinsics.checkNotNullExpressionValue(writableDatabase, "db");
               SqliteTable dao = new BeaconDataDao(writableDatabase);
               StringBuilder builder = (new StringBuilder()).append(dao.deleteQuery()).append(";");
               SQLiteStatement statement = null;
               try {
                  statement = dao.db.compileStatement(builder.toString());
                  if (statement == null) {
                     Intrinsics.throwNpe();
                     throw null;
                  }

                  statement.execute();
               } finally {
                  if (statement != null) {
                     statement.close();
                  }
               }
            } catch (SQLException e) {
               e.getMessage();
               throw e;
            } catch (Exception e) {
               e.getMessage();
               throw e;
            }

            return Boolean.TRUE;
         }
      }).runWithRetry();
      if (!(result instanceof Boolean)) {
         result = null;
      }

      Boolean value = (Boolean)result;
      boolean succeeded;
      if (value != null) {
         succeeded = value;
      } else {
         succeeded = false;
      }

      return succeeded;
   }

   /**
    * Deletes tag rows whose _beacon_kind equals the given kind, using BeaconTagDao's delete query
    * plus " WHERE _beacon_kind=?;", and returns true after the statement runs.
    */
   public static boolean deleteByKind(final Context context, final String beaconKind) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(beaconKind, "beaconKind");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return Boolean.FALSE;
               }

               SQLiteDatabase writableDatabase = helper.getWritableDatabase();
               Intrinsics.checkNotNullExpressionValue(writableDatabase, "db");
               SqliteTable dao = new BeaconTagDao(writableDatabase);
               String kind = beaconKind;
               Intrinsics.checkNotNullParameter(kind, "beaconKind");
               String deleteQuery = dao.deleteQuery();
               StringBuilder builder = (new StringBuilder(deleteQuery)).append(" WHERE ").append("_beacon_kind")
                       .append("=?;");
               SQLiteStatement statement = null;
               try {
                  statement = dao.db.compileStatement(builder.toString());
                  if (statement == null) {
                     Intrinsics.throwNpe();
                     throw null;
                  }

                  // The kind is bound as a parameter rather than written into the SQL text.
                  statement.bindString(1, kind);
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
      }).runWithRetry();
      if (!(result instanceof Boolean)) {
         result = null;
      }

      Boolean value = (Boolean)result;
      boolean succeeded;
      if (value != null) {
         succeeded = value;
      } else {
         succeeded = false;
      }

      return succeeded;
   }

   /**
    * Returns all beacon rows from getAllBeacons without tags, or null when the helper is missing
    * or the result is not a List; a writable database is opened here although only a read follows.
    */
   public static List<Shop> findAllBeaconData(final Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Object result = (new LockRetry() {
         @Override
         public final Object execute() {
            try {
               SQLiteOpenHelper helper = BeaconDatabase.factory.open(context);
               if (helper == null) {
                  return null;
               } else {
                  SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                  Intrinsics.checkNotNullExpressionValue(writableDatabase, "db");
                  BeaconDataDao dataDao = new BeaconDataDao(writableDatabase);
                  return dataDao.getAllBeacons();
               }
            } catch (Exception e) {
               e.getMessage();
               throw e;
            }
         }
      }).runWithRetry();
      if (!(result instanceof List)) {
         result = null;
      }

      return (List)result;
   }
}
