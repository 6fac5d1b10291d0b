/*
 * Reads, inserts and updates notification rows and raises their badge count, each through a
 * NotificationDao obtained from WriteDatabaseAccess.INSTANCE. getNotice queries directly. The
 * write methods hand the DAO and entities to InsertAllTask, UpdateAllTask or OpenedCountTask, run
 * them with runWithRetry, and reduce the result to a boolean where one is returned. A missing
 * helper or DAO ends each method early with null, false or no action.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import jp.evvetro.android.data.dao.NotificationDao;
import jp.evvetro.android.data.dao.OpenedCountTask;
import jp.evvetro.android.data.dao.UpdateAllTask;
import jp.evvetro.android.data.dao.InsertAllTask;
import jp.evvetro.android.data.entity.Notification2;
import jp.evvetro.android.data.notice.WriteDatabaseAccess;

public final class NoticeRepository {

    public static final NoticeRepository INSTANCE = new NoticeRepository();

    private NoticeRepository() {
        // nothing
    }

    /**
     * Uses the write helper but opens it for reading, and does the lookup outside any retry task;
     * returns null when the helper is missing, otherwise whatever findByNotificationId returns.
     */
    @Nullable
    public static final Notification2 getNotice(@NotNull final Context context,
                                               @NotNull final String noticeID) {
        final WriteDatabaseAccess dh = WriteDatabaseAccess.INSTANCE;
        final SQLiteOpenHelper sh = dh.getWriteHelper(context);
        final NotificationDao nd;

        if (sh == null) {
            nd = null;
        } else {
            SQLiteDatabase db = sh.getReadableDatabase();
            nd = new NotificationDao(db);
        }
        return nd == null ? null : nd.findByNotificationId(noticeID);
    }

    /**
     * Returns true only when InsertAllTask yields Boolean true; a missing DAO or any other result
     * gives false.
     */
    public static final boolean saveNotices(@NotNull final Context context,
                                            @NotNull final List<Notification2> ndEntityList) {
        boolean result = false;

        final WriteDatabaseAccess dh = WriteDatabaseAccess.INSTANCE;
        final NotificationDao noticeDao =
                dh.getNotificationStore(context);

        if (noticeDao == null) {
            return result;
        }

        final InsertAllTask saveTask = new InsertAllTask(
                noticeDao, ndEntityList);

        final Object obj = saveTask.runWithRetry();

        final Boolean bResult =
                (obj instanceof Boolean) ? (boolean) obj : false;

        if (bResult != null) {
            result = bResult;
        }

        return result;
    }

    public static final void incrementNoticeCount(@NotNull final Context context,
                                                  @NotNull final String noticeId) {
        final WriteDatabaseAccess dh = WriteDatabaseAccess.INSTANCE;
        final NotificationDao noticeDao =
                dh.getNotificationStore(context);

        if (noticeDao == null) {
            return;
        }

        // The row is read and its badgeCount raised in memory before the task runs, so
        // OpenedCountTask receives the entity with the count already incremented; a stored count
        // of 2 is handed over as 3. An unknown noticeId leaves everything unchanged.
        final Notification2 notice = noticeDao.findByNotificationId(noticeId);
        if (notice == null) {
            return;
        }

        notice.badgeCount++;

        final OpenedCountTask saveTask = new OpenedCountTask(
                noticeDao, notice);

        final Object obj = saveTask.runWithRetry();
        final Boolean bResult =
                (obj instanceof Boolean) ? (Boolean) obj : null;

        if (bResult != null) {
            bResult.booleanValue();
        }
    }

    /**
     * Same result rule as saveNotices, with UpdateAllTask applying the list.
     */
    public static final boolean updateNotices(@NotNull final Context context,
                                              @NotNull final List<Notification2> ndEntityList) {
        boolean result = false;

        final WriteDatabaseAccess dh = WriteDatabaseAccess.INSTANCE;
        final NotificationDao noticeDao =
                dh.getNotificationStore(context);

        if (noticeDao == null) {
            return result;
        }

        final UpdateAllTask updateTask = new UpdateAllTask(
                noticeDao, ndEntityList);

        final Object obj = updateTask.runWithRetry();
        final Boolean bResult =
                (obj instanceof Boolean) ? (boolean) obj : false;

        if (bResult != null) {
            result = bResult;
        }

        return result;
    }

}
