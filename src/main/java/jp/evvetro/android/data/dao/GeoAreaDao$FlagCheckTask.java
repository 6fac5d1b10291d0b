package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;

/**
 * Returns the flag check as a Boolean; exceptions are rethrown unchanged to LockRetry.
 */
public final class GeoAreaDao$FlagCheckTask extends LockRetry {
   public final GeoAreaDao dao;

   public GeoAreaDao$FlagCheckTask(GeoAreaDao dao) {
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
