/*
 * Runs NotificationDao's private opened-count write as a LockRetry task through the static
 * incrementOpenedCount forwarder; execute discards that write's return value, returns true, and
 * rethrows any exception unchanged.
 */
package jp.evvetro.android.data.dao;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.Notification2;

public final class OpenedCountTask extends LockRetry {
    public final NotificationDao dao;
    public final Notification2 notification;

    public OpenedCountTask(NotificationDao notificationDao, Notification2 notification2) {
        this.dao = notificationDao;
        this.notification = notification2;
    }

    @Override // jp.evvetro.android.data.LockRetry
    public final Object execute() {
        try {
            NotificationDao.incrementOpenedCount(this.dao, this.notification);
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            throw ex;
        }
    }
}
