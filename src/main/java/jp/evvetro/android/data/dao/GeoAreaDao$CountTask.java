package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;

/**
 * Returns the count of rows with NG flag 1, boxed as an Integer; exceptions propagate unchanged.
 */
public final class GeoAreaDao$CountTask extends LockRetry {
   public final GeoAreaDao dao;

   public GeoAreaDao$CountTask(GeoAreaDao dao) {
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
