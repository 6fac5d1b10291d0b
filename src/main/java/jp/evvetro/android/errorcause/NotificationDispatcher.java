/*
 * Forwards notification events to one PPNotificationListener kept in a static field, which is
 * installed by constructing an instance with a listener. Failure codes are posted through
 * MainThreadPoster as onFailureNotice calls. For a batch of NotificationData, only entries whose
 * display mode is APPDATA_ONLY become PPNotification objects, and they are handed over together in
 * one didReceiveExtraDataNotifications call. Each posted task reads the listener when it runs and
 * catches any exception the callback raises.
 */
package jp.evvetro.android.errorcause;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.tasks.MainThreadPoster;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationDispatcher {
    public static final Companion Companion = new Companion((byte) 0);
    private static PPNotificationListener listener;

    public NotificationDispatcher() {
    }

    // Registers the listener shared by the static dispatch methods.
    public NotificationDispatcher(PPNotificationListener ppNotificationListener) {
        Intrinsics.checkNotNullParameter(ppNotificationListener, "ppNotificationListener");
        listener = ppNotificationListener;
    }

    public static final PPNotificationListener getListener() {
        return listener;
    }

    public static void notifyFailure(final int errorCode) {
        MainThreadPoster.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (NotificationDispatcher.getListener() == null) {
                        return;
                    }
                    PPNotificationListener current = NotificationDispatcher.getListener();
                    if (current == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    current.onFailureNotice(errorCode);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Returns without posting anything when no listener is registered or the list is empty. If no
     * entry passes the filter, the listener still receives an empty list. Example: three entries
     * with modes APPDATA_ONLY, a different mode and APPDATA_ONLY yield a two-element list in their
     * original order.
     */
    public static void dispatchExtraDataNotifications(List<NotificationData> notificationList) {
        // A null list throws here, before the listener is consulted.
        Intrinsics.checkNotNullParameter(notificationList, "notificationList");
        notificationList.toString();
        if (listener != null && !notificationList.isEmpty()) {
            final ArrayList extraDataNotifications = new ArrayList();
            for (NotificationData notificationData : notificationList) {
                if (NotificationData.DisplayMode.APPDATA_ONLY == notificationData.displayMode) {
                    // Only tag, title, message and category carry over; other fields of
                    // NotificationData are not passed on.
                    PPNotification notification = new PPNotification(notificationData.tag, notificationData.title, notificationData.message, notificationData.category);
                    extraDataNotifications.add(notification);
                }
            }
            MainThreadPoster.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        extraDataNotifications.toString();
                        // Checked again because the listener may have been replaced or cleared
                        // between posting and running.
                        if (NotificationDispatcher.getListener() == null) {
                            return;
                        }
                        PPNotificationListener current = NotificationDispatcher.getListener();
                        if (current == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        current.didReceiveExtraDataNotifications(extraDataNotifications);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte unused) {
            this();
        }
    }
}
