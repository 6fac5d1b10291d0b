/*
 * Runs filtered Bluetooth LE scans through one shared ScanCallback and forwards each matched
 * advertisement to BeaconDetection on the beacon handler thread. startScan checks permissions and
 * gets the scanner, then startScanWithFilters builds one filter per distinct stored beacon UUID,
 * plus an optional generic filter, and starts scanning. Failures come back through onScanFailed,
 * which restarts the scan when one is already running and reports other error codes. The context
 * field is set by startScan or restartScan and cleared by BeaconScanner.stopScan. Every posted
 * task reads it, and it must be set before filters are built.
 */
package jp.evvetro.android.beacon.scan

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import jp.evvetro.android.control.SdkController
import jp.evvetro.android.store.BeaconDataRepository
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.util.BluetoothUtil
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.tasks.AppConfigManager
import jp.evvetro.android.tasks.BeaconDetection
import jp.evvetro.android.tasks.HandlerThreads
import java.util.UUID

/**
 * ScanCallback内部クラス
 * Class for scanning Bluetooth beacons.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class BeaconScanCallback private constructor() : ScanCallback() {

    /**
     * Shared between the start methods and the posted tasks. A null value makes pending result
     * tasks return early.
     */
    var context: Context? = null

    /**
     * Precondition: context is non-null, and both callers set it first. With no stored beacon data
     * and no beacons, the list stays empty and no scan starts, while startScan still returns true.
     */
    private fun startScanWithFilters(scanner: BluetoothLeScanner, settings: ScanSettings) {

        val filters: MutableList<ScanFilter> = ArrayList()

        if (BeaconDataRepository.countBeaconData(context!!) > 0) {
            val filter = BluetoothUtil.createScanFilter()
            filter.toString()
            filters.add(filter)
        }

        val beacons = BeaconRepository.findAllBeaconData(context!!)

        if (beacons != null && beacons.isNotEmpty()) {

            beacons.size

            // Beacon names that have already become filters, so two entries with the same name
            // yield only one filter.
            val addeds: MutableList<String> = ArrayList()

            for (beacon in beacons) {

                try {

                    if (!addeds.contains(beacon.name)) {

                        // A name that is not a UUID string throws here. The catch below skips that
                        // beacon and the loop goes on.
                        val uuid = UUID.fromString(beacon.name)
                        val F = ScanFilter.Builder()
                        // iBeacon manufacturer data; only the UUID bytes (offset 2..17) are matched by the mask
                        val M = byteArrayOf(
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                        )
                        // The mask has the same 23-byte length as M. The end index of fill is
                        // exclusive, so 18 covers positions 2 through 17, which is sixteen bytes.
                        val M2 = ByteArray(23)
                        M2.fill(0xFF.toByte(), 2, 18)
                        // The 16 UUID bytes go to indices 2..17, exactly where the mask is 0xFF. The
                        // other bytes of M stay zero and are not compared.
                        System.arraycopy(BluetoothUtil.uuidToBytes(uuid), 0, M, 2, 16)
                        // setManufacturerData needs data and mask of equal length, and both arrays
                        // have it.
                        F.setManufacturerData(0x4C, M, M2)

                        val filter = F.build()

                        filters.add(filter)
                        addeds.add(beacon.name)
                        filter.toString()
                    }
                } catch (e: Exception) {
                    e.message
                }
            }
        }

        filters.size
        if (filters.isEmpty()) {
            return
        }

        // This instance is the callback, so stopScan(this) in restartScan and in
        // BeaconScanner.stopScan can later end this scan.
        scanner.startScan(filters, settings, this)
    }


    /**
     * Stops any scan bound to this callback, then starts a new one with rebuilt filters. It is
     * used when the system reports a scan already started, and it does nothing if the adapter has
     * no LE scanner.
     */
    fun restartScan(context: Context) {

        this.context = context

        val scanner = BeaconScanner.getBluetoothAdapter(context).bluetoothLeScanner
        if (scanner != null) {
            scanner.stopScan(this)

            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build() ?: return

            startScanWithFilters(scanner, settings)
        }
    }


    /**
     * Bluetooth LEのScan開始
     */
    fun startScan(context: Context, blAdapter: BluetoothAdapter): Boolean {

        // The context is stored before the permission checks, so it stays set even when false is
        // returned.
        this.context = context

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()

        val scanner = blAdapter.bluetoothLeScanner

        // On S and later, both BLUETOOTH_SCAN and fine location must be granted. On earlier
        // versions only fine location is checked. A missing permission returns false without
        // scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        if (scanner == null || settings == null) {
            return false
        }

        startScanWithFilters(scanner, settings)

        return true
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)

        // Runs on the main thread. An already started scan is restarted rather than reported, and
        // every other code becomes a message sent to EventSender. For example, code 99 becomes
        // "ErrorCode:99, Failed BLE Start".
        val scanTask = Runnable {

            try {

                val errorMessage: String = when (errorCode) {

                    SCAN_FAILED_ALREADY_STARTED -> {
                        if (context != null) {
                            restartScan(context!!)
                        }
                        return@Runnable
                    }

                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "Bluetooth service start failure."

                    SCAN_FAILED_FEATURE_UNSUPPORTED -> "Unsupported bluetooth scan service."

                    SCAN_FAILED_INTERNAL_ERROR -> "Bluetooth service internal error occurrence."

                    else -> "ErrorCode:$errorCode, Failed BLE Start"
                }

                if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                    EventSender.reportError(
                        context,
                        ExceptionWrapper.wrap(null, errorMessage)
                    )
                }

            } catch (e: Exception) {
                e.message
            }
        }

        context?.let { HandlerThreads.setAppContext(it) }
        HandlerThreads.postMainThread(scanTask)
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)

        // Same flow as the legacy callback: skip if the context or scan record is missing, stop at
        // the detection limit, and otherwise pass the raw record bytes and RSSI to
        // BeaconDetection.
        val scanTask = Runnable {

            try {

                if (context == null || result.scanRecord == null) {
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

                val record = result.scanRecord
                val bytes = record!!.bytes
                val rssi = result.rssi

                BeaconDetection.onScanResult(context!!, bytes, rssi)

            } catch (e: Exception) {
                e.message
            }
        }

        try {
            context?.let { HandlerThreads.setAppContext(it) }
            HandlerThreads.postBeaconThread(scanTask)
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BeaconScanCallback? = null

        /**
         * One instance is kept, so the object that started a scan is the same one later used to
         * stop it.
         */
        @Synchronized
        fun getInstance(): BeaconScanCallback {
            if (instance == null) {
                instance = BeaconScanCallback()
            }
            return instance as BeaconScanCallback
        }
    }

}
