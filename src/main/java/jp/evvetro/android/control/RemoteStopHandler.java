/*
 * Applies remote stop commands for six features. Each command writes the matching PermissionFlags
 * entry and then starts, stops or refreshes the related work through SdkController, PPLogger or
 * SyncTasks. handleRemoteStop picks one feature by comparing the command name with EventType
 * constant names, while stopAll and applyStopFlags set several at once. Every setter first
 * compares the stored flag with the requested value and returns if they match. Repeating a command
 * therefore has no effect, and only a real change reaches the handlers.
 */
package jp.evvetro.android.control;

import android.content.Context;

import jp.evvetro.android.config.EventType;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.util.SyncTasks;
import jp.evvetro.android.notification.store.PermissionFlags;

public final class RemoteStopHandler {
    // Updates remote stop function flags in preferences and notifies related services
    public static void handleRemoteStop(Context context, String remoteStopFuncName, boolean isStop) {
        // Map event types to respective remote stop handlers
        if (remoteStopFuncName.equals(EventType.PPSDK_STOP.name())) {
            setSdkStopped(context, isStop);
        } else if (remoteStopFuncName.equals(EventType.BEACON_STOP.name())) {
            setBeaconStopped(context, isStop);
        } else if (remoteStopFuncName.equals(EventType.GEOAREA_STOP.name())) {
            setGeoAreaStopped(context, isStop);
        } else if (remoteStopFuncName.equals(EventType.WIFI_STOP.name())) {
            setWifiStopped(context, isStop);
        } else if (remoteStopFuncName.equals(EventType.TIME_NOTIFICATION_STOP.name())) {
            setTimeNotificationStopped(context, isStop);
        } else if (remoteStopFuncName.equals(EventType.ERROR_LOG_STOP.name())) {
            setErrorLogStopped(context, isStop);
        }
    }

    // Lifts every remote stop flag except the SDK-wide one
    public static void stopAll(Context context) {
        setBeaconStopped(context, false);
        setGeoAreaStopped(context, false);
        setWifiStopped(context, false);
        setTimeNotificationStopped(context, false);
        setErrorLogStopped(context, false);
    }

    // Applies or lifts all remote stop flags and calls corresponding handlers
    public static void applyStopFlags(Context context, boolean shouldStop) {
        // The SDK flag is handled before the feature flags, so its stop or restart of the SDK runs
        // before any per-feature handler.
        setSdkStopped(context, shouldStop);
        setBeaconStopped(context, shouldStop);
        setGeoAreaStopped(context, shouldStop);
        setWifiStopped(context, shouldStop);
        setTimeNotificationStopped(context, shouldStop);
        setErrorLogStopped(context, shouldStop);
    }

    // Restarts the SDK when its start flag is set
    private static void stopPpsdk(Context context) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        // Without the SDK start-permission flag nothing is restarted, even though the caller has
        // already lifted the remote stop flag.
        if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) return;

        BatchTaskManager.Companion batchCompanion = BatchTaskManager.Companion;
        BatchTaskManager.setInstance((BatchTaskManager) null);

        SdkController.Companion sdkCompanion = SdkController.Companion;
        SdkController sdkController = SdkController.getInstance();
        SdkController.startSdk(context, null, null, true);
    }

    // Updates remote stop flag for SDK and stops or restarts the SDK accordingly
    private static void setSdkStopped(Context context, boolean isStop) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isRemoteStopPpsdkFlag(context) == isStop) return;
        // The flag is written before any handler runs, so the code called below already sees the
        // new value.
        PermissionFlags.setRemoteStopPpsdkFlag(context, isStop);

        if (isStop) {
            // Stopping calls stopSdk only when the service start flag is set; otherwise only the
            // stored flag changes.
            if (!PermissionFlags.isServiceStartFlag(context)) return;

            SdkController.Companion sdkCompanion = SdkController.Companion;
            SdkController sdkController = SdkController.getInstance();
            SdkController.stopSdk(context);
        } else {
            // Lifting the stop does not check the service start flag; stopPpsdk checks the SDK
            // start-permission flag instead.
            stopPpsdk(context);
        }
    }

    // Conditionally starts Beacon background task if flag allows
    private static void stopBeacon(Context context) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isStartPermissionsBeaconFlag(context)) {
            SdkController.Companion sdkCompanion = SdkController.Companion;
            SdkController sdkController = SdkController.getInstance();
            SdkController.refreshTasks(context);
        }
    }

    // Updates remote stop flag for Beacon and stops or restarts beacon work accordingly
    private static void setBeaconStopped(Context context, boolean isStop) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isRemoteStopBeaconFlag(context) == isStop) return;
        PermissionFlags.setRemoteStopBeaconFlag(context, isStop);

        if (isStop) {
            // Stopping calls refreshSchedule only when the beacon start flag is set, which
            // BluetoothController.start does on success.
            if (!PermissionFlags.isBeaconStartFlag(context)) return;

            SdkController.Companion sdkCompanion = SdkController.Companion;
            SdkController sdkController = SdkController.getInstance();
            SdkController.refreshSchedule(context);
        } else {
            // Lifting the stop goes through stopBeacon, which refreshes tasks only when the beacon
            // start-permission flag is set.
            stopBeacon(context);
        }
    }

    // Conditionally restarts the Wi-Fi service if flag allows
    private static void stopGeoArea(Context context) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isStartPermissionsWifiFlag(context)) {
            SdkController.Companion sdkCompanion = SdkController.Companion;
            SdkController sdkController = SdkController.getInstance();
            SdkController.startWifiService(context);
        }
    }

    // Updates remote stop flag for GeoArea and stops or restarts geo area work accordingly
    private static void setGeoAreaStopped(Context context, boolean isStop) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isRemoteStopGeoareaFlag(context) == isStop) return;
        PermissionFlags.setRemoteStopGeoareaFlag(context, isStop);

        if (isStop) {
            // Stopping acts only when the geoarea start flag set by LocationController.start is
            // on. Lifting always calls startBeacons, with no flag check.
            if (!PermissionFlags.isGeoareaStartFlag(context)) return;

            SdkController.Companion sdkCompanion = SdkController.Companion;
            SdkController sdkController = SdkController.getInstance();
            SdkController.startBeaconScan(context);
        } else {
            SdkController.Companion sdkCompanion2 = SdkController.Companion;
            SdkController sdkController2 = SdkController.getInstance();
            SdkController.startBeacons(context);
        }
    }

    // Updates remote stop flag for Wifi and stops or restarts Wi-Fi work accordingly
    private static void setWifiStopped(Context context, boolean isStop) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isRemoteStopWifiFlag(context) == isStop) return;
        PermissionFlags.setRemoteStopWifiFlag(context, isStop);

        if (isStop) {
            // Stopping acts only while the Wi-Fi start flag is set. Lifting goes through
            // stopGeoArea, which checks the Wi-Fi start-permission flag.
            if (!PermissionFlags.isWifiStartFlag(context)) return;

            SdkController.Companion sdkCompanion = SdkController.Companion;
            SdkController sdkController = SdkController.getInstance();
            SdkController.startServiceTask(context);
        } else {
            stopGeoArea(context);
        }
    }

    // Updates remote stop flag for error logs and applies to PPLogger
    private static void setErrorLogStopped(Context context, boolean isStop) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        // Unlike the other setters, there is no start-flag check here, and the new value is pushed
        // to PPLogger for both stop and lift.
        if (PermissionFlags.isErrorLog(context) == isStop) return;
        PermissionFlags.setErrorLog(context, isStop);

        try {
            PPLogger.Companion companion = PPLogger.Companion;
            PPLogger logger = PPLogger.Companion.getInstance(context);
            logger.setStopFlagOfErrorLog(isStop);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // Updates remote stop flag for time-based notifications and notifies other services
    private static void setTimeNotificationStopped(Context context, boolean isStop) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        if (PermissionFlags.isRemoteStopTimePushFlag(context) == isStop) return;
        PermissionFlags.setRemoteStopTimePushFlag(context, isStop);

        SyncTasks syncTasks = SyncTasks.INSTANCE;
        // syncDeviceId runs for both stop and lift, but only when the time-push flag actually
        // changed.
        SyncTasks.syncDeviceId(context);
    }
}
