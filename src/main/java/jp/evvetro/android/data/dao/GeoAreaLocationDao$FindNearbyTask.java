package jp.evvetro.android.data.dao;

import java.util.List;

import jp.evvetro.android.data.LockRetry;

/**
 * Coordinates are fixed at construction, so every retry queries the same box around them; the
 * result list is never null.
 */
public final class GeoAreaLocationDao$FindNearbyTask extends LockRetry {
   public final GeoAreaLocationDao dao;
   public final double latitude;
   public final double longitude;

   public GeoAreaLocationDao$FindNearbyTask(GeoAreaLocationDao dao, double latitude, double longitude) {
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
