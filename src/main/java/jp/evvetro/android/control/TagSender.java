/*
 * Turns coupon details into Wi-Fi tags and runs a TagNotificationTask for each tag. Failures are
 * forwarded both as numeric codes to a NotificationDispatcher and as wrapped exceptions to
 * EventSender. The dispatcher in the public static sender field is optional: while it is null,
 * error codes and notification lists are ignored.
 */
package jp.evvetro.android.control;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.errorcause.NotificationDispatcher;
import jp.evvetro.android.data.entity.CouponDetail;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.tasks.TagNotificationTask;

public final class TagSender {
    public static final Companion Companion = new Companion((byte) 0);
    private static final TagSender INSTANCE = new TagSender();
    /**
     * Every static method here reads this field at call time, so a new assignment applies from the
     * next call on.
     */
    public static NotificationDispatcher sender;

    private TagSender() {
    }

    public static final TagSender getInstance() {
        return INSTANCE;
    }

    public static void reportError(int errorCode) {
        NotificationDispatcher dispatcher = sender;
        if (dispatcher != null) {
            if (dispatcher == null) {
                throw new NullPointerException();
            }
            // notifyFailure is called statically, so the null check only decides whether a failure
            // is forwarded at all.
            NotificationDispatcher.notifyFailure(errorCode);
        }
    }

    public static void sendTags(Context context, List<CouponDetail> couponDetails) {
        // Send each entry as a Wi-Fi tag
        for (CouponDetail detail : couponDetails) {
            // Every tag from this path is sent with required set to true; an empty list sends
            // nothing.
            sendTag(context, new PPWifiTag(detail.value, detail.unit), true);
        }
    }

    // Executes a tag notification task with the provided tag
    public static void sendTag(Context context, PPTagInf pptagInf, boolean required) {
        try {
            // The three specific catches must stay ahead of Exception. Only
            // UnsupportedOperationException maps to code 1002; IllegalArgumentException,
            // IndexOutOfBoundsException and any other Exception all map to 1004. Every case is
            // also reported to EventSender.
            new TagNotificationTask().execute(context, pptagInf, required);
        } catch (UnsupportedOperationException e) {
            // Log error for unsupported operation
            reportError(1002);
            PpBaseException wrap = ExceptionWrapper.wrap(e);
            EventSender.reportError(context, wrap);
        } catch (IllegalArgumentException e2) {
            // Log error for illegal argument
            reportError(1004);
            PpBaseException wrap2 = ExceptionWrapper.wrap(e2);
            EventSender.reportError(context, wrap2);
        } catch (IndexOutOfBoundsException e3) {
            reportError(1004);
            PpBaseException wrap3 = ExceptionWrapper.wrap(e3);
            EventSender.reportError(context, wrap3);
        } catch (Exception e4) {
            reportError(1004);
            PpBaseException wrap4 = ExceptionWrapper.wrap(e4);
            EventSender.reportError(context, wrap4);
        }
    }

    public static void sendNotifications(List<NotificationData> notificationList) {
        NotificationDispatcher dispatcher = sender;
        if (dispatcher != null) {
            if (dispatcher == null) {
                throw new NullPointerException();
            }
            dispatcher.dispatchExtraDataNotifications(notificationList);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte defaultConstructorMarker) {
            this();
        }
    }
}
