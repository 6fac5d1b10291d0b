/*
 * Reads and writes rows of the geo_area_data table, mapping each row onto a Route object whose
 * fields carry the area columns. Private query methods build SQL by concatenating strings, run it
 * through the inherited rawQuery, and close the cursor in a finally block. Each private query has
 * a public static access bridge so that the nested LockRetry subclasses, and the anonymous one in
 * getByGeoAreaId, can call it through runWithRetry. insertAll and fromCursor must agree on which
 * Route field holds which column, because insertAll reads back the same fields that fromCursor
 * fills.
 */
package jp.evvetro.android.data.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.Route;
import kotlin.text.StringsKt;

public final class GeoAreaDao extends SqliteTable {
   public GeoAreaDao(SQLiteDatabase dbArg) {
      super(dbArg, "geo_area_data");
   }

   // Rectangular areas (shape type 2) whose bounding box contains the location.
   private final List<Route> queryByLocation(Location location) {
      StringBuilder sql = new StringBuilder(this.selectAllQuery());
      // StringsKt.append adds each string argument in turn, so the clause so far reads "WHERE
      // _geo_area_shape_type = 2 AND _geo_area_south_west_lat" and the comparison follows below.
      StringsKt.append(sql, " WHERE ", "_geo_area_shape_type", " = 2 AND ", "_geo_area_south_west_lat");
      // Every bound is strict, so a location lying exactly on an edge is excluded. For example,
      // with a box from south-west (35.0, 139.0) to north-east (36.0, 140.0), location (35.5,
      // 139.5) matches but (35.0, 139.5) does not. The coordinates go into the SQL as Java's
      // default double text.
      sql.append(" < ").append(location.getLatitude()).append(" AND ")
         .append("_geo_area_south_west_lon").append(" < ").append(location.getLongitude()).append(" AND ")
         .append("_geo_area_north_east_lat").append(" > ").append(location.getLatitude()).append(" AND ")
         .append("_geo_area_north_east_lon").append(" > ").append(location.getLongitude()).append(";");
      ArrayList<Route> resultList = new ArrayList<>();
      Cursor c = null;

      try {
         c = this.rawQuery(sql.toString());
         // On an empty result moveToFirst is false and the list stays empty. Otherwise the loop
         // reads getCount rows in cursor order, advancing after each one.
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
    * This bridge exposes the private query to LocationQueryTask. The other access methods serve
    * the other tasks in the same way.
    */
   public static final List accessQueryByLocation(GeoAreaDao dao, Location location) {
      return dao.queryByLocation(location);
   }

   /**
    * Columns go into Route fields by position rather than by name: geo area id into stepCount,
    * shape type into transportMode, area type into totalSeconds, ng flag into score, and the
    * created, modified and update class columns into subtitle, summary and title. Any code that
    * reads these Routes must use the same mapping.
    */
   private static Route fromCursor(Cursor cursor) {
      Route gadEntity = new Route();
      gadEntity.rank = cursor.getInt(cursor.getColumnIndex("_id"));
      gadEntity.stepCount = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
      gadEntity.setName(cursor.getString(cursor.getColumnIndex("_geo_area_name")));
      gadEntity.startLatitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_south_west_lat"));
      gadEntity.startLongitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_south_west_lon"));
      gadEntity.endLatitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_north_east_lat"));
      gadEntity.endLongitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_north_east_lon"));
      gadEntity.transportMode = cursor.getInt(cursor.getColumnIndex("_geo_area_shape_type"));
      gadEntity.totalSeconds = cursor.getInt(cursor.getColumnIndex("_geo_area_type"));
      // No column of this table feeds waypoints or points, so both are set to null.
      gadEntity.waypoints = null;
      gadEntity.points = null;
      gadEntity.setSubtitle(cursor.getString(cursor.getColumnIndex("_created")));
      gadEntity.setSummary(cursor.getString(cursor.getColumnIndex("_modified")));
      gadEntity.score = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
      gadEntity.setTitle(cursor.getString(cursor.getColumnIndex("_update_class")));
      return gadEntity;
   }

   public static final Route accessFindByGeoAreaId(GeoAreaDao dao, int geoAreaId) {
      return dao.findByGeoAreaId(geoAreaId);
   }

   public static final boolean accessIsGeoAreaFlagSet(GeoAreaDao dao) {
      return dao.isGeoAreaFlagSet();
   }

   public static final int accessCountNgFlagged(GeoAreaDao dao) {
      return dao.countNgFlagged();
   }

   private final Route findByGeoAreaId(int geoAreaId) {
      StringBuilder sql = new StringBuilder(this.selectAllQuery()).append(" WHERE ").append("_geo_area_id").append(" = ")
         .append(DatabaseUtils.sqlEscapeString(String.valueOf(geoAreaId))).append(";");
      Route result = null;
      Cursor c = null;

      try {
         c = this.rawQuery(sql.toString());
         // Only the first matching row is mapped, and any duplicate rows for the same id are
         // ignored. The method returns null when nothing matches.
         if (c.moveToFirst() && c.getCount() != 0) {
            result = fromCursor(c);
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }

      return result;
   }

   public static final List accessGetAllIds(GeoAreaDao dao) {
      return dao.getAllIds();
   }

   // True unless the check query yields a first value other than "1".
   private final boolean isGeoAreaFlagSet() {
      String flag;
      Cursor c = null;

      try {
         // If the check query returns no row, flag falls back to "1", so the method returns true.
         c = this.rawQuery(this.tableExistsQuery());
         if (c.moveToFirst() && c.getCount() > 0) {
            flag = c.getString(0);
         } else {
            flag = "1";
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }

      return "1".equals(flag);
   }

   private final int countNgFlagged() {
      StringBuilder sql = new StringBuilder(this.selectAllQuery()).append(" WHERE ").append("_ng_flag").append(" = 1;");
      Cursor c = null;
      int count;

      try {
         c = this.rawQuery(sql.toString());
         // The count is the number of rows the full select returns. An empty result gives 0.
         count = c.moveToFirst() ? c.getCount() : 0;
      } finally {
         if (c != null) {
            c.close();
         }
      }

      return count;
   }

   private final List<Integer> getAllIds() {
      // Only the id column is selected, so each row yields one Integer. Duplicates are kept in
      // cursor order.
      StringBuilder sql = new StringBuilder().append("SELECT ").append("_geo_area_id").append(" FROM ").append(this.tableName)
         .append(";");
      ArrayList<Integer> resultList = new ArrayList<>();
      Cursor c = null;

      try {
         c = this.rawQuery(sql.toString());
         if (c.moveToFirst()) {
            int count = c.getCount();

            for (int i = 0; i < count; ++i) {
               resultList.add(Integer.valueOf(c.getInt(c.getColumnIndex("_geo_area_id"))));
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
    * The lookup runs inside LockRetry.runWithRetry, and this method returns whatever that call
    * yields.
    */
   public final Route getByGeoAreaId(final int geoAreaId) {
      Object result = new LockRetry() {
         @Override
         public final Object execute() {
            try {
               return GeoAreaDao.accessFindByGeoAreaId(GeoAreaDao.this, geoAreaId);
            } catch (Exception e) {
               // Rethrowing hands the failure on to runWithRetry instead of swallowing it.
               e.getMessage();
               throw e;
            }
         }
      }.runWithRetry();
      // When no row matched, or runWithRetry returns something other than a Route, the result is
      // null.
      return result instanceof Route ? (Route) result : null;
   }

   public final void insertAll(List<Route> gadEntityList) {
      StringBuilder sql = new StringBuilder(this.insertQuery());
      StringsKt.append(sql, " (", "_geo_area_id", ",", "_geo_area_name");
      StringsKt.append(sql, ",", "_geo_area_south_west_lat", ",", "_geo_area_south_west_lon");
      StringsKt.append(sql, ",", "_geo_area_north_east_lat", ",", "_geo_area_north_east_lon");
      StringsKt.append(sql, ",", "_geo_area_shape_type", ",", "_geo_area_type");
      StringsKt.append(sql, ",", "_ng_flag", ",", "_created");
      StringsKt.append(sql, ",", "_update_class", ",", "_modified");
      sql.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
      List<List<String>> contentValues = new ArrayList<>();

      for (Route gadEntity : gadEntityList) {
         List<String> values = new ArrayList<>();
         // Values are added in the same order as the column list above, reading the same Route
         // fields that fromCursor fills.
         values.add(String.valueOf(gadEntity.stepCount));
         values.add(gadEntity.name);
         values.add(String.valueOf(gadEntity.startLatitude));
         values.add(String.valueOf(gadEntity.startLongitude));
         values.add(String.valueOf(gadEntity.endLatitude));
         values.add(String.valueOf(gadEntity.endLongitude));
         values.add(String.valueOf(gadEntity.transportMode));
         values.add(String.valueOf(gadEntity.totalSeconds));
         // The ng flag column gets "1" for every inserted row.
         values.add("1");
         contentValues.add(values);
      }

      // Each inner list is bound to the placeholders of the one insert statement. The class's
      // canonical name is passed along with the statement and the rows.
      this.executeInserts(sql.toString(), contentValues, GeoAreaDao.class.getCanonicalName());
   }

   /**
    * Passes null to delete and returns Boolean.TRUE once delete returns without throwing. The
    * result is meant to be run through LockRetry.
    */
   public static final class ClearAllTask extends LockRetry {
      public final GeoAreaDao dao;

      public ClearAllTask(GeoAreaDao dao) {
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
    * Returns the count of rows with ng flag 1 as a boxed Integer.
    */
   public static final class CountTask extends LockRetry {
      public final GeoAreaDao dao;

      public CountTask(GeoAreaDao dao) {
         this.dao = dao;
      }

      @Override
      public final Object execute() {
         int count;
         try {
            count = GeoAreaDao.accessCountNgFlagged(this.dao);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
         return count;
      }
   }

   /**
    * Returns the result of isGeoAreaFlagSet as a boxed Boolean.
    */
   public static final class FlagCheckTask extends LockRetry {
      public final GeoAreaDao dao;

      public FlagCheckTask(GeoAreaDao dao) {
         this.dao = dao;
      }

      @Override
      public final Object execute() {
         try {
            return GeoAreaDao.accessIsGeoAreaFlagSet(this.dao);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
      }
   }

   /**
    * Returns the list of all geo area ids.
    */
   public static final class IdListTask extends LockRetry {
      public final GeoAreaDao dao;

      public IdListTask(GeoAreaDao dao) {
         this.dao = dao;
      }

      @Override
      public final Object execute() {
         try {
            return GeoAreaDao.accessGetAllIds(this.dao);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
      }
   }

   /**
    * The location is held until execute runs, then passed to queryByLocation.
    */
   public static final class LocationQueryTask extends LockRetry {
      public final GeoAreaDao dao;
      public final Location location;

      public LocationQueryTask(GeoAreaDao dao, Location location) {
         this.dao = dao;
         this.location = location;
      }

      @Override
      public final Object execute() {
         try {
            return GeoAreaDao.accessQueryByLocation(this.dao, this.location);
         } catch (Exception e) {
            e.getMessage();
            throw e;
         }
      }
   }
}
