/*
 * Runs NotificationDao's private batch update as a LockRetry task through the static updateAll
 * forwarder; execute returns true once the update call returns and rethrows any exception
 * unchanged.
 */
package jp.evvetro.android.data.dao;

import java.util.List;

import jp.evvetro.android.data.LockRetry;
import jp.evvetro.android.data.entity.Notification2;

public final class UpdateAllTask extends LockRetry {
    public final NotificationDao dao;
    public final List<Notification2> notifications;

    public UpdateAllTask(NotificationDao notificationDao, List<Notification2> list) {
        this.dao = notificationDao;
        this.notifications = list;
    }

    @Override // jp.evvetro.android.data.LockRetry
    public final Object execute() {
        try {
            NotificationDao.updateAll(this.dao, this.notifications);
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            throw ex;
        }
    }
}
