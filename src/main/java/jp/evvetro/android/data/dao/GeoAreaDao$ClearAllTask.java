package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;

/**
 * Calls delete with a null condition; TRUE means it returned without throwing.
 */
public final class GeoAreaDao$ClearAllTask extends LockRetry {
   public final GeoAreaDao dao;

   public GeoAreaDao$ClearAllTask(GeoAreaDao dao) {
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
