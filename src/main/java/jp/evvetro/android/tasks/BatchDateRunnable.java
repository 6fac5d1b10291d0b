/*
 * Runs one maintenance pass when the permission flags allow it. It records the run time under
 * "batch.date" and computes a cutoff of now minus the configured cache-log lifetime. It deletes
 * SLD entries and log records older than that cutoff, stores the current push token as the FCM
 * registration ID, and then starts a sync of everything.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.Date;

import jp.evvetro.android.store.LogRepository;
import jp.evvetro.android.store.SldStore;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.PushTokenUtils;
import jp.evvetro.android.util.SyncTasks;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.BatchPrefs;
import jp.evvetro.android.notification.store.CommonDataStore;
import jp.evvetro.android.notification.store.PermissionFlags;

final class BatchDateRunnable
implements Runnable {
    public final Context context;

    public BatchDateRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            Context context = this.context;
            PermissionFlags permissionFlags = PermissionFlags.INSTANCE;
            // The remote-stop check and the service-start check both come before any write, so a
            // skipped run leaves "batch.date" and all stored records untouched.
            if (PermissionFlags.isRemoteStopPpsdkFlag(context)) {
                return;
            }
            Context context2 = this.context;
            if (!PermissionFlags.isServiceStartFlag(context2)) {
                return;
            }
            Context context3 = this.context;
            BatchPrefs.INSTANCE.setBatchTime(context3, "batch.date", new Date().getTime());
            long l = System.currentTimeMillis();
            AppConfigPrefs appConfigPrefs = AppConfigPrefs.INSTANCE;
            // Cutoff arithmetic: with now at 10,000,000 ms and a lifetime of 3,600,000 ms, the
            // cutoff is 6,400,000 ms, so anything older than one hour goes.
            l -= AppConfigPrefs.getCacheLogLifetime(this.context);
            Date date = new Date(l);
            DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
            // Both deletions receive the cutoff as a string in this pattern, not as a millisecond
            // value.
            String cutoffDate = DateUtils2.formatDate(date, "yyyy/MM/dd HH:mm:ss.SSS");
            SldStore.INSTANCE.deleteSldsBefore(this.context, cutoffDate);
            LogRepository.INSTANCE.deleteLogsBefore(this.context, cutoffDate);
            CommonDataStore.setFcmRegistrationId(this.context, PushTokenUtils.INSTANCE.getPushToken(this.context));
            SyncTasks.INSTANCE.syncAll(this.context, false);
        }
        catch (Exception e) {
            // An exception ends the pass at the failing step and the earlier steps stay done. For
            // example, a failed log deletion leaves "batch.date" updated and the SLD entries
            // already removed.
            e.getMessage();
        }
    }
}
