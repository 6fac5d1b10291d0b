/*
 * Wraps a delete on the geo-area tag DAO as a LockRetry task: execute calls delete with a null
 * argument, returns true once it returns, and rethrows any exception.
 */
package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;

public final class ClearTask extends LockRetry {
    public final GeoAreaTagDao dao;

    public ClearTask(GeoAreaTagDao geoAreaTagDao) {
        this.dao = geoAreaTagDao;
    }

    @Override // jp.evvetro.android.data.LockRetry
    public final Object execute() {
        try {
            this.dao.delete(null);
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            throw ex;
        }
    }
}
