package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;

/**
 * Calls delete with a null condition; TRUE is returned only when delete completes without
 * throwing.
 */
public final class GeoAreaLocationDao$ClearAllTask extends LockRetry {
   public final GeoAreaLocationDao dao;

   public GeoAreaLocationDao$ClearAllTask(GeoAreaLocationDao dao) {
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
