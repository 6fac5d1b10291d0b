/*
 * Reads and writes rows of the geo_area_location_data table, mapping each row onto a GeoPoint. The
 * private queries build SQL strings, read every cursor row through fromCursor and close the cursor
 * in a finally block. Static access bridges let the nested LockRetry tasks, and the anonymous one
 * in getByGeoAreaId, call those private queries. insertAll takes rows that are already strings and
 * must list them in its column order.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.GeoPoint;
import kotlin.text.StringsKt;

public final class GeoAreaLocationDao extends SqliteTable {
   /**
    * A single shared instance, built through the public byte constructor, which ignores its
    * argument and delegates to the private one.
    */
   public static final Sentinel SENTINEL = new Sentinel((byte) 0);

   public GeoAreaLocationDao(SQLiteDatabase dbArg) {
      super(dbArg, "geo_area_location_data");
   }

   // Points with a radius inside a fixed latitude/longitude box around the given position.
   private final List<GeoPoint> queryNearby(double latitude, double longitude) {
      StringBuilder sql = new StringBuilder(this.selectAllQuery());
      StringsKt.append(sql, " WHERE ", "_geo_area_radius", " > 0", " AND ");
      // The box is the position plus or minus a fixed latitude offset and a fixed longitude
      // offset, with strict bounds. For example, a latitude of 35.0 admits stored latitudes
      // between about 34.8355 and 35.1645, exclusive. Rows with a radius of 0 or less are left out
      // by the clause above.
      sql.append("_geo_area_latitude").append(" < ").append(latitude + 0.1644960707323709)
         .append(" AND ").append("_geo_area_longitude").append(" < ").append(longitude + 0.135200594618643)
         .append(" AND ").append("_geo_area_latitude").append(" > ").append(latitude - 0.1644960707323709)
         .append(" AND ").append("_geo_area_longitude").append(" > ").append(longitude - 0.135200594618643).append(" ;");
      ArrayList<GeoPoint> resultList = new ArrayList<>();
      Cursor c = null;

      try {
         c = this.rawQuery(sql.toString());
         if (c.moveToFirst()) {
            int count = c.getCount();

            for (int i = 0; i < count; ++i) {
               GeoPoint galdEntity = fromCursor(c);
               resultList.add(galdEntity);
               c.moveToNext();
            }
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }

      resultList.size();
      return resultList;
   }

   public static final List accessQueryWithRadius(GeoAreaLocationDao dao) {
      return dao.queryWithRadius();
   }

   public static final List accessQueryNearby(GeoAreaLocationDao dao, double latitude, double longitude) {
      return dao.queryNearby(latitude, longitude);
   }

   public static final List accessFindByGeoAreaId(GeoAreaLocationDao dao, int geoAreaId) {
      return dao.findByGeoAreaId(geoAreaId);
   }

   /**
    * The geo area id is stored in tileX and the radius in level. The ng flag goes into score, and
    * the created, modified and update class columns go into subtitle, summary and title.
    */
   private static GeoPoint fromCursor(Cursor cursor) {
      GeoPoint galdEntity = new GeoPoint();
      galdEntity.rank = cursor.getInt(cursor.getColumnIndex("_id"));
      galdEntity.tileX = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
      // The location number column is stored in tileY.
      galdEntity.tileY = cursor.getInt(cursor.getColumnIndex("_geo_area_location_num"));
      galdEntity.pointLatitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_latitude"));
      galdEntity.pointLongitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_longitude"));
      galdEntity.level = cursor.getInt(cursor.getColumnIndex("_geo_area_radius"));
      galdEntity.setSubtitle(cursor.getString(cursor.getColumnIndex("_created")));
      galdEntity.setSummary(cursor.getString(cursor.getColumnIndex("_modified")));
      galdEntity.score = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
      galdEntity.setTitle(cursor.getString(cursor.getColumnIndex("_update_class")));
      return galdEntity;
   }

   /**
    * Unlike the area lookup, this returns every location row with the id, in cursor order. It
    * returns an empty list, not null, when nothing matches.
    */
   private final List<GeoPoint> findByGeoAreaId(int geoAreaId) {
      StringBuilder sql = new StringBuilder(this.selectAllQuery()).append(" WHERE ").append("_geo_area_id").append(" = ")
         .append(DatabaseUtils.sqlEscapeString(String.valueOf(geoAreaId))).append(";");
      ArrayList<GeoPoint> resultList = new ArrayList<>();
      Cursor c = null;

      try {
         c = this.rawQuery(sql.toString());
         if (c.moveToFirst()) {
            int count = c.getCount();

            for (int i = 0; i < count; ++i) {
               resultList.add(fromCursor(c));
               c.moveToNext();
            }
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }

      return resultList;
   }

   /**
    * Same row reading as queryNearby, but with no position filter: every row with a positive
    * radius is returned.
    */
   private final List<GeoPoint> queryWithRadius() {
      StringBuilder sql = new StringBuilder(this.selectAllQuery()).append(" WHERE ").append("_geo_area_radius").append(" > 0;");
      ArrayList<GeoPoint> resultList = new ArrayList<>();
      Cursor c = null;

      try {
         c = this.rawQuery(sql.toString());
         if (c.moveToFirst()) {
            int count = c.getCount();

            for (int i = 0; i < count; ++i) {
               resultList.add(fromCursor(c));
               c.moveToNext();
            }
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }

      return resultList;
   }

   /**
    * The lookup runs through LockRetry.runWithRetry. The result is null only when that call yields
    * something other than a List; a lookup with no rows gives an empty list.
    */
   public final List<GeoPoint> getByGeoAreaId(final int geoAreaId) {
      Object result = new LockRetry() {
         @Override
         public final Object execute() {
            try {
               return GeoAreaLocationDao.accessFindByGeoAreaId(GeoAreaLocationDao.this, geoAreaId);
            } catch (Exception e) {
               e.getMessage();
               throw e;
            }
         }
      }.runWithRetry();
      return result instanceof List ? (List<GeoPoint>) result : null;
   }

   /**
    * Each inner list must hold nine strings in the column order built below: geo area id, location
    * number, latitude, longitude, radius, ng flag, created, update class, modified.
    */
   public final void insertAll(List<? extends List<String>> galdEntityList) {
      StringBuilder sql = new StringBuilder(this.insertQuery());
      StringsKt.append(sql, " (", "_geo_area_id", ",", "_geo_area_location_num");
      StringsKt.append(sql, ",", "_geo_area_latitude", ",", "_geo_area_longitude");
      StringsKt.append(sql, ",", "_geo_area_radius", ",", "_ng_flag");
      StringsKt.append(sql, ",", "_created", ",", "_update_class");
      // The closing column and the nine placeholders are appended in one chain, completing the
      // statement in the same order as the row values.
      String insertSql = sql.append(",").append("_modified").append(") VALUES(?,?,?,?,?,?,?,?,?);").toString();
      this.executeInserts(insertSql, galdEntityList, GeoAreaLocationDao.class.getCanonicalName());
   }

   public static final class Sentinel {
      private Sentinel() {
      }

      public Sentinel(byte marker) {
         this();
      }
   }

   /**
    * Passes null to delete and returns Boolean.TRUE once delete returns without throwing.
    */
   public static final class ClearAllTask extends LockRetry {
      public final GeoAreaLocationDao dao;

      public ClearAllTask(GeoAreaLocationDao dao) {
         this.dao = dao;
      }

      @Override
      public final Object execute() {
         try {
            this.dao.delete((String) null);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
         return Boolean.TRUE;
      }
   }

   /**
    * Despite the name, it returns only rows with a positive radius, via queryWithRadius.
    */
   public static final class FindAllTask extends LockRetry {
      public final GeoAreaLocationDao dao;

      public FindAllTask(GeoAreaLocationDao dao) {
         this.dao = dao;
      }

      @Override
      public final Object execute() {
         List list;
         try {
            list = GeoAreaLocationDao.accessQueryWithRadius(this.dao);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
         list.size();
         return list;
      }
   }

   /**
    * Holds the position until execute runs, then returns the list from queryNearby for that box.
    */
   public static final class FindNearbyTask extends LockRetry {
      public final GeoAreaLocationDao dao;
      public final double latitude;
      public final double longitude;

      public FindNearbyTask(GeoAreaLocationDao dao, double latitude, double longitude) {
         this.dao = dao;
         this.latitude = latitude;
         this.longitude = longitude;
      }

      @Override
      public final Object execute() {
         List list;
         try {
            list = GeoAreaLocationDao.accessQueryNearby(this.dao, this.latitude, this.longitude);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
         list.size();
         return list;
      }
   }
}
