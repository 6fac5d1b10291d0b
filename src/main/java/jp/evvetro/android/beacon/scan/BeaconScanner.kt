/*
 * Starts and stops beacon scanning, choosing between BeaconScanCallback and BeaconLeScanCallback
 * by SystemInfo.osVersionNumber. startBeaconScan checks BLE support and that Bluetooth is on,
 * schedules an interval alarm for versions below 500, then delegates to startScanWithAdapter.
 * stopScan unregisters the matching singleton and clears its context so pending result tasks stop
 * doing work.
 */
package jp.evvetro.android.beacon.scan

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import jp.evvetro.android.beacon.schedule.BeaconDetectAlarmManager
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.notification.store.ProfilePrefs
import jp.evvetro.android.tasks.BeaconDetection

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconScanner {

    companion object {

        /**
         * Bluetooth Scan開始
         */
        @JvmStatic
        fun startBeaconScan(context: Context): Boolean {

            //1.BLEが利用可能かのチェック
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return false
            }

            //2.Bluetoothが利用可能かのチェック
            val blAdapter = getBluetoothAdapter(context)
            // When Bluetooth is off, stored visits are sent and scheduled alarms are cancelled
            // before failure is reported.
            if (!blAdapter.isEnabled) {
                clearBeaconData(context)
                cancelScanTask(context)
                return false
            }

            //3.パラメータ設定
            if (SystemInfo.osVersionNumber < 500) {
                setScanDuration(context)
            }

            //4.Scan開始
            return startScanWithAdapter(context, blAdapter)
        }

        @JvmStatic
        fun startScanWithAdapter(context: Context, blAdapter: BluetoothAdapter): Boolean {

            var scanStart = false

            // Values of 500 and above use the ScanCallback path, and 443 to 499 use the legacy
            // path. Any lower value matches no branch, so false is returned. For example, 450
            // selects BeaconLeScanCallback.
            when (SystemInfo.osVersionNumber) {

                in 500..Int.MAX_VALUE -> {
                    val callback = BeaconScanCallback.getInstance()
                    scanStart = callback.startScan(context, blAdapter)
                }

                in 443..499 -> {
                    val callback = BeaconLeScanCallback.getInstance()
                    scanStart = callback.startScan(context, blAdapter)
                }
            }

            return scanStart
        }


        @JvmStatic
        fun getBluetoothAdapter(context: Context): BluetoothAdapter {
            val mngr =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return mngr.adapter
        }


        /**
         * Converts the stored execution time into an alarm time. If that throws, the interval
         * falls back to 0 and the alarm is still scheduled.
         */
        @JvmStatic
        fun setScanDuration(context: Context) {
            var scanInterval: Long
            try {
                scanInterval = DateUtils2.getTimeAfterSeconds(ProfilePrefs.getExecutionTime(context))
            } catch (e: Exception) {
                scanInterval = 0
                e.message
            }

            //Schedule start task
            BeaconDetectAlarmManager.instance.scheduleIntervalAlarm(context, scanInterval)
        }


        @JvmStatic
        fun cancelScanTask(context: Context) {
            BeaconDetectAlarmManager.instance.cancelAlarms(context)
        }


        /**
         * Only asks BeaconDetection to send the visits it has stored.
         */
        @JvmStatic
        fun clearBeaconData(context: Context) {
            BeaconDetection.sendStoredVisits(context)
        }


        /**
         * Returns false only when there is no LE scanner or the version number is below 443. In
         * both active branches the callback's context is cleared even if stopping failed, so
         * queued tasks return early.
         */
        @JvmStatic
        fun stopScan(adapter: BluetoothAdapter): Boolean {

            var result = true

            when (SystemInfo.osVersionNumber) {

                in 500..Int.MAX_VALUE -> {
                    val beaconScanCallback = BeaconScanCallback.getInstance()
                    val bluetoothLeScanner = adapter.bluetoothLeScanner
                    if (bluetoothLeScanner == null) {
                        result = false
                    } else {
                        bluetoothLeScanner.stopScan(beaconScanCallback)
                    }
                    beaconScanCallback.context = null
                }

                in 443..499 -> {
                    val callback = BeaconLeScanCallback.getInstance()
                    try {
                        // A NullPointerException from stopLeScan is swallowed, so the context is
                        // still cleared.
                        adapter.stopLeScan(callback)
                    } catch (e: NullPointerException) {
                        e.message
                    }
                    callback.context = null
                }

                else -> result = false
            }

            return result
        }

    }

}
