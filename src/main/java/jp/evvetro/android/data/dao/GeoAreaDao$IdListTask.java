package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;

/**
 * Reads all area ids under LockRetry; exceptions are rethrown unchanged.
 */
public final class GeoAreaDao$IdListTask extends LockRetry {
   public final GeoAreaDao dao;

   public GeoAreaDao$IdListTask(GeoAreaDao dao) {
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
