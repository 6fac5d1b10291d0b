/*
 * Runs NotificationDao's private batch insert as a LockRetry task, reaching it through the static
 * insertAll forwarder; execute returns true once the insert call returns and rethrows any
 * exception unchanged.
 */
package jp.evvetro.android.data.dao;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.Notification2;

public final class InsertAllTask extends LockRetry {
    public final NotificationDao dao;
    public final List<Notification2> notifications;

    public InsertAllTask(NotificationDao notificationDao, List<Notification2> list) {
        this.dao = notificationDao;
        this.notifications = list;
    }

    @Override // jp.evvetro.android.data.LockRetry
    public final Object execute() {
        try {
            NotificationDao.insertAll(this.dao, this.notifications);
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            throw ex;
        }
    }
}
