/*
 * Receives legacy Bluetooth LE scan callbacks through one shared instance and hands each
 * advertisement to BeaconDetection on the beacon handler thread. startScan stores the context and
 * registers the instance with the adapter, and onLeScan then wraps each result in a task that
 * checks the detection limit before parsing. The context field is shared state:
 * BeaconScanner.stopScan clears it, and after that, queued tasks return without doing any work.
 */
package jp.evvetro.android.beacon.scan

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import jp.evvetro.android.control.SdkController
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.tasks.AppConfigManager
import jp.evvetro.android.tasks.BeaconDetection
import jp.evvetro.android.tasks.HandlerThreads

/**
 * Bluetoothデバイスを検出した時に呼ばれるCallback
 * Receives information as bluetooth devices are discovered.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
internal class BeaconLeScanCallback private constructor() : BluetoothAdapter.LeScanCallback {

    /**
     * Set by startScan and cleared to null by BeaconScanner.stopScan. Tasks read it when they run,
     * not when they are posted.
     */
    var context: Context? = null

    /**
     * Bluetooth LEのScan開始
     */
    fun startScan(context: Context, blAdapter: BluetoothAdapter): Boolean {
        this.context = context
        blAdapter.startLeScan(null, this)
        return true
    }

    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {

        // The work runs on the beacon handler thread, and any exception inside it is caught and
        // dropped there.
        val scanTask = Runnable {

            try {

                if (context == null) {
                    return@Runnable
                }

                // Once the beacon detect limit is reached, results are not parsed; the schedule is
                // refreshed only when the start flag is set.
                if (AppConfigManager.obtain(context!!).isBeaconDetectLimitReached()) {
                    if (PermissionFlags.isBeaconStartFlag(context!!)) {
                        SdkController.refreshSchedule(context!!)
                    }
                    return@Runnable
                }
                BeaconDetection.onScanResult(context!!, scanRecord, rssi)

            } catch (e: Exception) {
                e.message
            }
        }

        try {
            // The application context is handed over before posting. If either call throws, the
            // error is reported and this scan result is lost.
            context?.let { HandlerThreads.setAppContext(it) }
            HandlerThreads.postBeaconThread(scanTask)
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BeaconLeScanCallback? = null

        /**
         * Synchronized so that concurrent callers get the same object, which
         * BeaconScanner.stopScan must pass to stopLeScan to unregister it.
         */
        @Synchronized
        fun getInstance(): BeaconLeScanCallback {
            if (instance == null) {
                instance = BeaconLeScanCallback()
            }
            return instance as BeaconLeScanCallback
        }
    }

}
