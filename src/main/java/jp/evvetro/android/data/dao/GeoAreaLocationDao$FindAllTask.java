package jp.evvetro.android.data.dao;

import java.util.List;

import jp.evvetro.android.data.LockRetry;

/**
 * Returns every location row with a positive radius; the list is empty, never null, when none
 * match.
 */
public final class GeoAreaLocationDao$FindAllTask extends LockRetry {
   public final GeoAreaLocationDao dao;

   public GeoAreaLocationDao$FindAllTask(GeoAreaLocationDao dao) {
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
