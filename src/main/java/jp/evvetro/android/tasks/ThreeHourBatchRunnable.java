package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.PowerManager;

import java.util.Objects;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.control.LocationController;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.util.WakeLockManager;

/**
 * Sends or stops location under a wake lock. Does nothing when the remote stop flag is set or the
 * service has not started.
 */
final class ThreeHourBatchRunnable implements Runnable {

    private final Context context;

    public ThreeHourBatchRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Objects.toString(this.context);
        PowerManager.WakeLock wakeLock = null;
        try {
            try {
                WakeLockManager wakeLockManager = WakeLockManager.INSTANCE;
                wakeLock = wakeLockManager.acquireWakeLock(context, LocationController.class);
                PermissionFlags permissionFlags = PermissionFlags.INSTANCE;
                if (!(permissionFlags.isRemoteStopPpsdkFlag(context))) {
                    if (PermissionFlags.isServiceStartFlag(context)) {
                        // A geo-area remote stop stops location; otherwise the current location is
                        // sent.
                        if (permissionFlags.isRemoteStopGeoareaFlag(context)) {
                            LocationController.Companion companion = LocationController.Companion;
                            LocationController.getInstance();
                            LocationController.stop(context);
                        } else {
                            LocationController.Companion companion = LocationController.Companion;
                            LocationController.getInstance();
                            LocationController.sendLocation(context);
                        }
                    }
                }
            } catch (NoClassDefFoundError noClassDefFoundError) {
                noClassDefFoundError.getMessage();
                EventSender.reportError(context, ExceptionWrapper.wrap(noClassDefFoundError));
            } catch (Exception exception) {
                exception.getMessage();
                EventSender.reportError(context, ExceptionWrapper.wrap(exception));
            }
        } finally {
            // Release uses the same class key as acquire. wakeLock is still null if acquiring
            // threw.
            WakeLockManager.INSTANCE.releaseWakeLock(LocationController.class, wakeLock);
        }

    }
}
