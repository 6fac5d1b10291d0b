package jp.evvetro.android.data.dao;

import android.location.Location;

import jp.evvetro.android.data.LockRetry;

/**
 * The Location is read when execute runs, so each retry uses its state at that moment.
 */
public final class GeoAreaDao$LocationQueryTask extends LockRetry {
   public final GeoAreaDao dao;
   public final Location location;

   public GeoAreaDao$LocationQueryTask(GeoAreaDao dao, Location location) {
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
