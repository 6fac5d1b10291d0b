/*
 * Starts and stops beacon work behind a start flag kept in PermissionFlags. start checks that flag
 * and the Bluetooth permissions. It then loads configs and syncs both beacon lists through
 * PPS3Manager and asks BeaconTasks whether it can run. It records a servicestart event and only
 * then sets the flag, while stop and release clear it. Every method is static and no instance
 * fields exist, so the singleton instance and Companion hold no state.
 */
package jp.evvetro.android.control;

import android.content.Context;
import android.os.Build;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.beacon.IBeaconServiceStartRequest;
import jp.evvetro.android.beacon.LogSendNetworkManager;
import jp.evvetro.android.manager.PPS3Manager;
import jp.evvetro.android.tasks.BeaconTasks;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.notification.store.ProfilePrefs;

public final class BluetoothController {
    public static final Companion Companion = new Companion((byte) 0);
    private static final BluetoothController INSTANCE = new BluetoothController();

    // Private constructor for singleton
    private BluetoothController() {
    }

    // Starts Bluetooth services
    public static void start(Context context) {
        // Check if Bluetooth service is already started
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        // If the flag is already set, start returns before any config load or event, so only the
        // first call after a stop does the work.
        if (PermissionFlags.isBeaconStartFlag(context)) return;

        try {
            // checkPermissions reports a missing permission by throwing. Catching that here turns
            // it into a plain return with the flag left unset, so a later call can try again once
            // permissions are granted.
            checkPermissions(context);
        } catch (Exception e) {
            // Permission checks failed, exit early
            return;
        }

        PPS3Manager.Companion factory = PPS3Manager.Companion;
        PPS3Manager s3m = PPS3Manager.Companion.getInstance(context);

        s3m.loadConfigs(false);
        s3m.syncBeaconList();
        s3m.syncPpBeaconList();

        BeaconTasks tasks = BeaconTasks.instance;
        // When BeaconTasks is not ready, the flag is cleared rather than left as it was, so
        // isBeaconStartFlag reports false afterwards.
        if (!BeaconTasks.isReady(context)) {
            // Beacon tasks not ready, exit
            PermissionFlags prefs2 = PermissionFlags.INSTANCE;
            PermissionFlags.disableBeaconStartFlag(context);
            return;
        }

        EventSender sender = EventSender.INSTANCE;
        try {
            Context appContext = context.getApplicationContext();
            IBeaconServiceStartRequest data = new IBeaconServiceStartRequest(appContext);
            // The event is inserted on every start that gets this far. The check below uses the
            // profile interval to decide whether LogSendNetworkManager also sends a servicestart
            // request now.
            sender.insertEvent("servicestart", data.buildUrl(), context);

            ProfilePrefs profilePrefs = ProfilePrefs.INSTANCE;
            int sendBeaconStartInterval = ProfilePrefs.getSendBeaconStartInterval(context);
            if (EventSender.shouldSendWithKey(context, "servicestart", (long) sendBeaconStartInterval, null)) {
                LogSendNetworkManager.Companion companion = LogSendNetworkManager.Companion;
                LogSendNetworkManager instance = LogSendNetworkManager.Companion.getInstance(context);
                LogSendNetworkManager.sendRequest(instance, "servicestart");
            }
        } catch (Exception e) {
            // Any Exception from recording or sending the event is dropped, so event problems
            // never keep the flag below from being set.
            e.getMessage();
        }

        PermissionFlags prefs3 = PermissionFlags.INSTANCE;
        PermissionFlags.enableBeaconStartFlag(context);
    }

    // Checks whether the OS version is supported; false on any error
    public static boolean isEnabled() {
        try {
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            return SystemInfo.isOsVersionSupported();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    // Provides singleton instance
    public static final BluetoothController getInstance() {
        return INSTANCE;
    }

    // Stops Bluetooth services
    public static void stop(Context context) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        // Only a started session is released. Calling stop while the flag is clear does nothing,
        // not even the BeaconTasks call.
        if (!PermissionFlags.isBeaconStartFlag(context)) return;

        release(context);
    }

    // Checks necessary permissions and throws if missing
    public static void checkPermissions(Context context) {
        // API level 31 and above needs only BLUETOOTH_SCAN. Below 31, both BLUETOOTH_ADMIN and
        // BLUETOOTH must be granted, and either one missing throws.
        if (Build.VERSION.SDK_INT >= 31) {
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            if (!SystemInfo.hasPermission(context, "android.permission.BLUETOOTH_SCAN")) {
                throw new SecurityException();
            }
        } else {
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            if (!SystemInfo.hasPermission(context, "android.permission.BLUETOOTH_ADMIN") ||
                    !SystemInfo.hasPermission(context, "android.permission.BLUETOOTH")) {
                throw new SecurityException();
            }
        }
    }

    // Releases Bluetooth resources and updates permission flags
    public static void release(Context context) {
        BeaconTasks tasks = BeaconTasks.instance;
        // release has no start-flag check of its own, so called directly it clears the flag even
        // when start never set it.
        BeaconTasks.prepareAndCheck(context);

        PermissionFlags prefs = PermissionFlags.INSTANCE;
        PermissionFlags.disableBeaconStartFlag(context);
    }

    // Companion class
    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is not used; this constructor only delegates to the private one and is
         * how the static Companion field is built.
         */
        public Companion(byte defaultConstructorMarker) {
            this();
        }
    }
}
