/*
 * Queues device-registration work on the notification handler thread so that it runs off the
 * calling thread. Both entry points build a Runnable that checks PermissionFlags, reads the
 * current push token through PushTokenUtils, stores it in CommonDataStore and sends a
 * DeviceRegistrationRequest. syncAll always re-registers once its start check passes, while
 * syncDeviceId registers only when the token has changed. Exceptions inside either task are caught
 * there and go no further.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.request.DeviceRegistrationRequest;
import jp.evvetro.android.tasks.HandlerThreads;
import jp.evvetro.android.notification.store.CommonDataStore;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.notification.store.ProfilePrefs;

public final class SyncTasks {
    public static final SyncTasks INSTANCE = new SyncTasks();

    private SyncTasks() {}

    /**
     * With bypassAppEnable true, the service-start flag is not checked, so registration runs even
     * before the service has been started.
     */
    public static void syncAll(final Context context, final boolean bypassAppEnable) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Runnable task = new Runnable() {

            @Override
            public final void run() {
                try {
                    // When the bypass is off and the service-start flag is false, the task ends
                    // before any token is stored or a request is sent.
                    if (!bypassAppEnable) {
                        PermissionFlags ins = PermissionFlags.INSTANCE;
                        if (!PermissionFlags.isServiceStartFlag(context)) {
                            return;
                        }
                    }
                    AppMeta ins2 = AppMeta.INSTANCE;
                    AppMeta.INSTANCE.isDisuseFcm(context);
                    PermissionFlags ins4 = PermissionFlags.INSTANCE;
                    PermissionFlags.isRemoteStopTimePushFlag(context);
                    ProfilePrefs ins7 = ProfilePrefs.INSTANCE;
                    ProfilePrefs.isActiveNotification(context);
                    CommonDataStore ins8 = CommonDataStore.INSTANCE;
                    Context appContext = context;
                    PushTokenUtils ins9 = PushTokenUtils.INSTANCE;
                    // The freshly read token is stored before the request is built, so the
                    // registration sees the same token that was just saved.
                    String pushToken = PushTokenUtils.getPushToken(appContext);
                    CommonDataStore.setFcmRegistrationId(appContext, pushToken);
                    new DeviceRegistrationRequest(context).register();
                } catch (final Exception e) {
                    e.getMessage();
                }
            }
        };
        // getInstance runs before every post, so callers need no separate setup.
        HandlerThreads.getInstance(context);
        HandlerThreads.postNotificationThread(task);
    }

    /**
     * Runs only when the remote-stop flag is off and the service-start flag is on. It then
     * compares the current push token with the stored one and registers only on a difference.
     */
    public static void syncDeviceId(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Runnable task = new Runnable() {

            @Override
            public final void run() {
                try {
                    PermissionFlags ins = PermissionFlags.INSTANCE;
                    boolean allowAutoUpdate = true;
                    if (!PermissionFlags.isRemoteStopPpsdkFlag(context)) {
                        PermissionFlags ins2 = PermissionFlags.INSTANCE;
                        if (PermissionFlags.isServiceStartFlag(context)) {
                            PushTokenUtils ins3 = PushTokenUtils.INSTANCE;
                            String newFcmToken = PushTokenUtils.getPushToken(context);
                            CommonDataStore ins4 = CommonDataStore.INSTANCE;
                            String storedFcmToken = CommonDataStore.INSTANCE.getFcmRegistrationId(context);
                            // The XOR is true when exactly one token is empty. For example, stored
                            // "" and new "abc" triggers an update, and so does stored "abc" with
                            // new "", which stores the empty token.
                            if (TextUtils.isEmpty(newFcmToken) ^ TextUtils.isEmpty(storedFcmToken)) {
                                allowAutoUpdate = true;
                            } else if (!TextUtils.isEmpty(newFcmToken) && !Intrinsics.areEqual(newFcmToken, storedFcmToken)) {
                                allowAutoUpdate = true;
                            } else {
                                // Both tokens empty, or both equal, means nothing changed, so
                                // neither the store nor the request runs.
                                allowAutoUpdate = false;
                            }
                            if (allowAutoUpdate) {
                                CommonDataStore.setFcmRegistrationId(context, newFcmToken);
                                new DeviceRegistrationRequest(context).register();
                            }
                        }
                    }
                } catch (final Exception e) {
                    e.getMessage();
                }
            }
        };
        HandlerThreads.getInstance(context);
        HandlerThreads.postNotificationThread(task);
    }
}
