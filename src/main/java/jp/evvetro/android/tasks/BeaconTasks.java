/*
 * Entry points that drive BeaconScanner and schedule beacon alarms through AlarmManager. Every
 * method catches its exceptions and passes them to EventSender.reportError instead of throwing,
 * and the boolean methods then return false. checkSighting and scheduleDetectAlarm share a guard:
 * when Bluetooth is off they clear beacon data and cancel the scan task instead of touching the
 * scan. scheduleDepartAlarm runs under a shared lock and checks an AlarmPrefs flag, so while that
 * flag is set, later calls return without scheduling anything.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.List;

import jp.evvetro.android.beacon.schedule.BeaconDetectAlarmManager;
import jp.evvetro.android.beacon.scan.BeaconScanner;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.AlarmPrefs;
import jp.evvetro.android.notification.store.ProfilePrefs;
import kotlin.jvm.internal.Intrinsics;

public final class BeaconTasks {
    public static final BeaconTasks instance = new BeaconTasks();
    /**
     * Makes the read of the depart-alarm flag and its later set in scheduleDepartAlarm one atomic
     * step across threads.
     */
    private static final Object lock = new Object();

    private BeaconTasks() {
    }

    /**
     * Returns whatever startBeaconScan reports; any exception is reported and turned into false.
     */
    public static boolean isReady(Context context) {
        boolean ready;
        Intrinsics.checkNotNullParameter(context, "context");
        // The new instance is not kept; all scanner calls here are static.
        new BeaconScanner();
        try {
            ready = BeaconScanner.startBeaconScan(context);
        }
        catch (Exception e) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e));
            ready = false;
        }
        return ready;
    }

    /**
     * Resets the scanner state first (clears beacon data, cancels the scan task) and then stops
     * the scan. The return value is stopScan's result, or false if any of the steps throws.
     */
    public static boolean prepareAndCheck(Context context) {
        boolean ready;
        Intrinsics.checkNotNullParameter(context, "context");
        new BeaconScanner();
        try {
            BeaconScanner.clearBeaconData(context);
            BeaconScanner.cancelScanTask(context);
            BluetoothAdapter bluetoothAdapter = BeaconScanner.getBluetoothAdapter(context);
            ready = BeaconScanner.stopScan(bluetoothAdapter);
        }
        catch (Exception e) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e));
            ready = false;
        }
        return ready;
    }

    public static void checkSighting(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        new BeaconScanner();
        try {
            BluetoothAdapter bluetoothAdapter = BeaconScanner.getBluetoothAdapter(context);
            // Bluetooth off: no scan is attempted, and stored beacon data and the scan task are
            // dropped instead.
            if (!bluetoothAdapter.isEnabled()) {
                BeaconScanner.clearBeaconData(context);
                BeaconScanner.cancelScanTask(context);
            } else {
                if (BeaconScanner.startScanWithAdapter(context, bluetoothAdapter)) {
                    SystemInfo systemInfo = SystemInfo.INSTANCE;
                    // A scan duration is set only when the scan actually started and
                    // getOsVersionNumber() is below 500.
                    if (SystemInfo.getOsVersionNumber() < 500) {
                        BeaconScanner.setScanDuration(context);
                    }
                }
            }
        }
        catch (Exception e) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e));
        }
    }

    public static void scheduleDetectAlarm(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        new BeaconScanner();
        try {
            BluetoothAdapter bluetoothAdapter = BeaconScanner.getBluetoothAdapter(context);
            if (!bluetoothAdapter.isEnabled()) {
                BeaconScanner.clearBeaconData(context);
                BeaconScanner.cancelScanTask(context);
            } else {
                // Only after stopScan succeeds: below version 500 the detect alarm is re-armed,
                // and on every version the pending visits are sent.
                if (BeaconScanner.stopScan(bluetoothAdapter)) {
                    SystemInfo systemInfo = SystemInfo.INSTANCE;
                    if (SystemInfo.getOsVersionNumber() < 500) {
                        long l = 0L;
                        try {
                            DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
                            ProfilePrefs profilePrefs = ProfilePrefs.INSTANCE;
                            // The alarm time is the profile's interval in seconds from now; if
                            // reading or converting it throws, l keeps its initial 0L.
                            l = DateUtils2.getTimeAfterSeconds(ProfilePrefs.getIntervalTime(context));
                        }
                        catch (Exception e) {
                            e.getMessage();
                        }
                        AlarmManager alarmManager = BeaconDetectAlarmManager.Companion.getInstance().getAlarmManager(context);
                        // Both the detect alarm and the interval alarm are cancelled, so the
                        // detect alarm set next is the only one of the two left pending from this
                        // path.
                        alarmManager.cancel(BeaconDetectAlarmManager.createPendingIntent(context, "beacon_detect_alarm"));
                        alarmManager.cancel(BeaconDetectAlarmManager.createPendingIntent(context, "beacon_interval_alarm"));
                        // Type 0 is AlarmManager.RTC_WAKEUP: the trigger is a wall-clock time in
                        // milliseconds, and the alarm wakes the device.
                        alarmManager.setExact(0, l, BeaconDetectAlarmManager.createPendingIntent(context, "beacon_detect_alarm"));
                    }
                    BeaconDetection.ScanHandler scanHandler = BeaconDetection.ScanHandler;
                    scanHandler.sendPendingVisits(context);
                }
            }
        }
        catch (Exception e) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e));
        }
    }

    public static void scheduleDepartAlarm(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            synchronized (BeaconTasks.lock) {
                AlarmPrefs alarmPrefs = AlarmPrefs.INSTANCE;
                // A depart alarm is already armed, so the method returns before sending visits or
                // reading any session.
                if (AlarmPrefs.isBeaconDepartAlarm(context)) {
                    return;
                }
                new BeaconScanner();
                BeaconDetection.ScanHandler scanHandler = BeaconDetection.ScanHandler;
                scanHandler.sendPendingVisits(context);
                BeaconVisitTask.Companion beaconVisitTask = BeaconVisitTask.Companion;
                BeaconSessions.Companion beaconSessions = BeaconSessions.Companion;
                List<String> list = BeaconSessions.Companion.loadSessionList(context);
                boolean noSessions;
                // The tag session list is read only when the general list is null or empty;
                // noSessions ends up true only when both lists are null or empty.
                if (list == null || list.isEmpty()) {
                    PPBeaconVisitTasks.Companion visitTaskHelper = PPBeaconVisitTasks.Companion;
                    List<String> list2 = BeaconSessions.Companion.loadTagSessionList(context);
                    noSessions = list2 == null || list2.isEmpty();
                } else {
                    noSessions = false;
                }
                // A depart alarm is only needed while some session is open
                if (!noSessions) {
                    BeaconDetectAlarmManager beaconDetectAlarmManager = BeaconDetectAlarmManager.Companion.getInstance();
                    AlarmPrefs.setBeaconDepartAlarm(context, true);
                    AlarmManager alarmManager = beaconDetectAlarmManager.getAlarmManager(context);
                    alarmManager.cancel(BeaconDetectAlarmManager.createPendingIntent(context, "beacon_depart_alarm"));
                    DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
                    // The old depart alarm is cancelled first, and the new one fires about 10
                    // seconds from now as an RTC_WAKEUP alarm.
                    alarmManager.set(0, DateUtils2.getTimeAfterSeconds(10),
                            BeaconDetectAlarmManager.createPendingIntent(context, "beacon_depart_alarm"));
                }
            }
        }
        catch (Exception e) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e));
        }
    }
}
