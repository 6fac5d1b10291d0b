/*
 * Handles the start command sent when a notification is opened: it reads the notification's URL,
 * receiver id, title and message from the intent extras, optionally opens the URL, records an
 * OPEN_NOTIFICATION action, and posts background work that sends a click event and bumps the
 * notice count before the service stops itself. The service cannot be bound, and every failure in
 * the start path is caught and dropped.
 */
package jp.evvetro.android.notification;

import kotlin.jvm.internal.Intrinsics;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.store.NoticeRepository;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.tasks.HandlerThreads;
import jp.evvetro.android.util.AppMeta;

final public class PPNotificationService extends Service {
    /**
     * Opens the URL in whatever activity handles a VIEW intent; when none exists the error is
     * reported through EventSender instead of thrown, while a null URL does nothing.
     */
    private void transitionUriIntent(String urlString) {
        if (urlString == null) {
            return;
        } else {
            try {
                final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlString));
                intent.setFlags(0x10000000);
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException loggerException) {
                EventSender.reportError(getApplicationContext(), ExceptionWrapper.wrap(loggerException));
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to handle, so it returns immediately.
        if (intent == null) {
            return START_NOT_STICKY;
        } else {
            try {
                Intrinsics.checkNotNullExpressionValue(getApplicationContext(), "applicationContext");
                final String url = intent.getStringExtra("notification_url");
                // A missing receiver extra yields -1, which is still forwarded as the id string
                // "-1".
                final long lStream = intent.getLongExtra("notification_receiver", -1L);
                final String title = intent.getStringExtra("notification_title");
                final String message = intent.getStringExtra("notification_message");

                final AppMeta instance = AppMeta.INSTANCE;
                final Context applContext = getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applContext, "applicationContext");
                // When the app handles notification opening itself, the URL is not opened here,
                // but the open action below is still sent.
                if (!AppMeta.INSTANCE.isCustomOpenNotification(applContext)) {
                    if (!TextUtils.isEmpty(url)) {
                        transitionUriIntent(url);
                    }
                }

                final NotificationHelper instance2 = NotificationHelper.INSTANCE;
                final Context context = PPNotificationService.this.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context, "this.applicationContext");
                NotificationHelper.sendNoticeAction(context, "OPEN_NOTIFICATION", String.valueOf(lStream), title, message, url, null, null, null);
                // The click event and count increment run on a handler thread in their own try
                // block, so their failure cannot affect the rest of onStartCommand and is not
                // reported.
                final Runnable runnable = new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            final EventSender instance = EventSender.INSTANCE;
                            final Context applContext = PPNotificationService.this.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applContext, "applicationContext");
                            instance.sendClick(applContext, String.valueOf(lStream), title, message);

                            final NoticeRepository instanceNotice = NoticeRepository.INSTANCE;
                            final Context context = PPNotificationService.this.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
                            NoticeRepository.incrementNoticeCount(context, String.valueOf(lStream));
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                };

                HandlerThreads.setAppContext(getApplicationContext());
                HandlerThreads.postLogCreate(runnable);

                // stopSelf is called right after posting, without waiting for the posted work to
                // finish.
                stopSelf();
            } catch (Exception e2) {
                e2.getMessage();
            }

            return 0;
        }
    }
}
