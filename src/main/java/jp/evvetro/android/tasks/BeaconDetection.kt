/*
 * Turns scan records and RSSI callbacks into beacon objects, then runs arrival, sighting or
 * departure handling for each one. onScanResult checks a fixed header. Matching records go through
 * handleBeaconRecord, which uses a ten-minute in-memory cache keyed by ScanDecoder.beaconKey,
 * stored contact data, a decrypt attempt, a throttle, and either an online authenticate call or an
 * offline packet send. Other records are split into fields and looked up in BeaconRepository.
 * Every path that yields a beacon ends in processBeacon, which is synchronized and uses a session
 * line in pp_session.txt to choose between starting an arrival and updating an existing session.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon2.BeaconThrottle
import jp.evvetro.android.request.BeaconAuthRequest
import jp.evvetro.android.beacon.scan.ScanDecoder
import jp.evvetro.android.session2.BeaconArrivalRecorder
import jp.evvetro.android.control.SdkController
import jp.evvetro.android.errorcause.BeaconBroadcaster
import jp.evvetro.android.data.entity.Contact
import jp.evvetro.android.store.BeaconDataRepository
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocalFileStore
import jp.evvetro.android.util.NetworkUtils
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.ProfilePrefs
import java.util.Date

class BeaconDetection {

    companion object ScanHandler {
        /**
         * 600000 ms is ten minutes, so getRecentBeacon returns a cached detection for up to that
         * long after it was stored.
         */
        private const val RECENT_BEACON_DURATION_MS = 600000L

        /**
         * Created lazily by getDetectedBeacons and shared by every caller of the companion object;
         * it maps a beaconKey to the time and value stored by putDetectedBeacon.
         */
        private var cache: HashMap<String, DatedCount>? = null

        /**
         * The RSSI is taken from the map's rssi entry only when it is an Int, and a missing or
         * other-typed value drops the call. The JSON is parsed as an auth response, and a parsed
         * contact becomes a beacon whose fourth argument is 0.
         */
        @JvmStatic
        fun onRssiData(context: Context, jsonData: String, hashMap: HashMap<String, Any>) {
            val obj = hashMap["rssi"]
            val rssi = if (obj is Int) obj else null

            if (rssi != null) {
                val contact: Contact? = BeaconAuthRequest(context).parseResponse(jsonData)
                if (contact != null) {
                    val beacon = PPPPBeacon(contact.name, contact.email, contact.entries, 0)
                    processBeacon(context, beacon, rssi)
                }
            }
        }

        /**
         * Records that fail the header check go to the field lookup, and that includes any record
         * shorter than 11 bytes.
         */
        fun onScanResult(sContext: Context, scanRecord: ByteArray, rssi: Int) {
            if (!isIBeaconRecord(scanRecord)) {
                handleIdentifiedBeacon(sContext, scanRecord, rssi)
                return
            }
            handleBeaconRecord(sContext, scanRecord, rssi)
        }

        fun isIBeaconRecord(scanRecord: ByteArray): Boolean {
            // Fixed header bytes that route the record to the PPPPBeacon path
            if (scanRecord.size < 11) {
                return false
            }
            // Indexes 3 to 10 are read only after the length check, so records under 11 bytes
            // return false instead of throwing.
            return scanRecord[3] == 3.toByte() &&
                    scanRecord[4] == 3.toByte() &&
                    scanRecord[5] == 15.toByte() &&
                    scanRecord[6] == 24.toByte() &&  // 0x18
                    scanRecord[7] == 23.toByte() &&  // 0x17
                    scanRecord[8] == 22.toByte() &&  // 0x16
                    scanRecord[9] == 15.toByte() &&  // 0x0F
                    scanRecord[10] == 24.toByte()    // 0x18
        }

        /**
         * Resolves a header-matching record to a PPPPBeacon, either from the recent cache plus
         * stored data or through decryption, throttling and authentication, and then hands it to
         * processBeacon.
         */
        private fun handleBeaconRecord(context: Context, scanRecord: ByteArray, rssi: Int) {
            val beacon: PPPPBeacon

            val localKey = ScanDecoder.beaconKey(scanRecord)
            val dated = getRecentBeacon(localKey)

            // With no fresh cache entry, the stored contact is required, and then the decrypt,
            // throttle and network steps run in that order.
            if (dated == null) {

                val contact = loadBeaconData(context, scanRecord) ?: return

                val resolved = resolveManufacturerBeaconData(context, scanRecord, contact)
                // A non-empty decrypted payload is cached with the value ScanDecoder.extractRssi
                // reads from it, and this scan ends without processBeacon. A later scan of the
                // same key within ten minutes takes the cached branch.
                if (resolved != null && resolved.isNotEmpty()) {
                    putDetectedBeacon(localKey, ScanDecoder.extractRssi(resolved))
                    return
                }

                // Repeat detections of the same key are dropped when BeaconThrottle says they are
                // not new at the current time.
                if (!BeaconThrottle.INSTANCE.isNewDetection(localKey, System.currentTimeMillis())) {
                    return
                }

                // Online authentication runs only when the device is connected and
                // isFcmCommunicationForced is false. Otherwise the raw record and RSSI go out
                // through sendPacket and no visit is processed now. A null authenticate result
                // also ends the scan.
                beacon = if (NetworkUtils.isNetworkConnected(context) && !ProfilePrefs.isFcmCommunicationForced(context)) {
                    val contactResponse = BeaconAuthRequest(context).authenticate(scanRecord) ?: return
                    PPPPBeacon(contactResponse.name, contactResponse.email, contactResponse.entries, 0)
                } else {
                    BeaconAuthRequest(context).sendPacket(scanRecord, rssi)
                    return
                }

            } else {
                // In the cached branch the stored contact is still required, and the cached value
                // replaces 0 as the fourth constructor argument.
                val contact = loadBeaconData(context, scanRecord) ?: return
                beacon = PPPPBeacon(contact.name, contact.email, contact.entries, dated.count)
            }

            processBeacon(context, beacon, rssi)
        }

        private fun resolveManufacturerBeaconData(context: Context, scanRecord: ByteArray, contact: Contact): ByteArray? {
            val memo = contact.memo
            // A contact with no memo has nothing to decrypt, so null is returned and the caller
            // falls through to the throttle check.
            if (TextUtils.isEmpty(memo)) {
                return null
            }
            try {
                // Any exception from decryption also yields null, which the caller treats the same
                // as an empty payload.
                return ScanDecoder.decryptPayload(context, scanRecord, contact)
            } catch (e: Exception) {
                e.message
                return null
            }
        }

        private fun loadBeaconData(context: Context, scanRecord: ByteArray): Contact? {
            // The lookup uses the same beaconKey as the cache, so both branches of
            // handleBeaconRecord resolve the same stored record for a given scan.
            val beaconData = BeaconDataRepository.findBeaconDataByKey(
                context,
                ScanDecoder.beaconKey(scanRecord)
            )

            return beaconData
        }

        private fun getDetectedBeacons(): HashMap<String, DatedCount> {
            if (cache == null) {
                cache = HashMap()
            }
            return cache!!
        }

        // Entries older than RECENT_BEACON_DURATION_MS are dropped from the cache
        private fun getRecentBeacon(localKey: String): DatedCount? {
            val dated = getDetectedBeacons()[localKey]
            val registered = dated?.date
            // Example: an entry stored 9 minutes ago is 540000 ms old and is returned. An entry
            // stored 11 minutes ago (660000 ms) is removed and null comes back, as it does for a
            // key that was never stored.
            val recent = registered != null &&
                (Date().time - registered.time) <= RECENT_BEACON_DURATION_MS
            return when {
                recent -> {
                    dated
                }
                else -> {
                    getDetectedBeacons().remove(localKey)
                    null
                }
            }
        }

        private fun putDetectedBeacon(localKey: String, rssi: Int) {
            val registered = Date()
            // Any earlier entry for the key is overwritten, and its age restarts from now.
            val datedCount = DatedCount(registered, rssi)
            getDetectedBeacons()[localKey] = datedCount
        }

        private fun handleIdentifiedBeacon(context: Context, scanRecord: ByteArray, rssi: Int) {
            val splitFields = ScanDecoder.splitFields(scanRecord)
            // With fewer than three fields the record cannot be looked up, and fields past the
            // third are ignored.
            if (splitFields.size < 3) {
                return
            }
            val beacon = BeaconRepository.findBeacon(
                context,
                splitFields[0],
                splitFields[1],
                splitFields[2]
            ) ?: return
            processBeacon(context, beacon, rssi)
        }

        /**
         * Synchronized on the companion object, so only one beacon is processed at a time across
         * the RSSI, scan and identified paths. A visit with a status triggers tag callbacks and
         * the detect-limit check.
         */
        @Synchronized
        fun processBeacon(context: Context, beacon: PPiBeacon, rssi: Int) {
            // A PPAppleiBeacon with no name skips sessions entirely: its visits are collected and
            // finished at once, and nothing below runs.
            if (beacon is PPAppleiBeacon && beacon.getName() == null) {
                val beaconID = beacon.getBeaconID()
                val visits = BeaconVisitTask.collectVisitsForBeacon(context, beaconID, beacon) ?: return
                PPBeaconVisitTasks.onVisitsFinished(context, visits)
                return
            }

            val beaconID = beacon.getBeaconID()
            // An open session shows up as a line in pp_session.txt that contains this beacon_id.
            // An empty result means there is no session, so the arrival path runs.
            val sessionInfo = LocalFileStore.findLine(
                "pp_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"),
                "beacon_id\":\"$beaconID\""
            )

            val visit: PPiBeaconVisit? = if (TextUtils.isEmpty(sessionInfo)) {
                // Example: with a threshold of -70, an RSSI of -65 passes and starts an arrival,
                // while -80 yields null and sends no event.
                val arriveRssi = ProfilePrefs.getArriveRssi(context)
                // A threshold of 1 disables the RSSI check
                if (1 == arriveRssi || rssi >= arriveRssi) {
                    val arriveVisit = BeaconArrivalRecorder.createArriveVisit(beacon, rssi)
                    BeaconBroadcaster.broadcastVisit(
                        context,
                        "ppsdk_action_beacon_arrive",
                        arriveVisit
                    )
                    // The session line written here is what the lookup above finds on the next
                    // scan, which then takes the update branch instead of arriving again.
                    BeaconArrivalRecorder.writeBeaconSession(
                        context,
                        beaconID,
                        arriveVisit.getBeaconSessionID(),
                        arriveVisit.getStartTime()
                    )
                    val arriveMs = DateUtils2.getTimeMillis(arriveVisit.getStartTime())
                    val lastUpdateMs = DateUtils2.getTimeMillis(arriveVisit.getLastUpdateTime())
                    val dwellTime = arriveVisit.getDwellTime()
                    // Both event calls get the same timing fields. Only the PPPPBeacon call adds a
                    // battery string and uses the ppbeacon_proximity key.
                    if (beacon is PPPPBeacon) {
                        EventSender.sendPpBeaconEvent(
                            context,
                            beaconID,
                            arriveVisit.getBeaconSessionID(),
                            rssi.toString(),
                            arriveMs.toString(),
                            lastUpdateMs.toString(),
                            dwellTime.toString(),
                            "arrive",
                            beacon.getBatteryStr(),
                            EventSender.dispatchEvent(context, "arrive", ProfilePrefs.getSendArriveInterval(context), "ppbeacon_proximity")
                        )
                    } else {
                        EventSender.sendIbeaconEvent(
                            context,
                            beaconID,
                            arriveVisit.getBeaconSessionID(),
                            rssi.toString(),
                            arriveMs.toString(),
                            lastUpdateMs.toString(),
                            dwellTime.toString(),
                            "arrive",
                            EventSender.dispatchEvent(context, "arrive", ProfilePrefs.getSendArriveInterval(context), "ibeacon_proximity")
                        )
                    }
                    val configManager = AppConfigManager.obtain(context)
                    // The detect counter is changed under AppConfigManager.lock, and only while
                    // the limit is enabled. The limit is checked at the end of this method.
                    synchronized(AppConfigManager.lock) {
                        if (AppConfigPrefs.isBeaconDetectLimitEnabled(configManager.context)) {
                            AppConfigPrefs.incrementBeaconDetectCount(configManager.context)
                        }
                    }
                    BeaconTasks.scheduleDepartAlarm(context)
                    arriveVisit
                } else {
                    null
                }
            } else {
                val sessionParts = BeaconSessions.parseSessionInfo(sessionInfo!!)
                val departRssi = ProfilePrefs.getDepartRssi(context)
                // As on arrival, a depart threshold of 1 leaves only the visit-window check.
                // Example: with -80, an RSSI of -85 inside the window goes to saveVisit, while -70
                // goes to saveVisitWithSignal.
                val withinVisit = if (1 == departRssi) {
                    BeaconVisitTask.isWithinVisitWindow(context, sessionParts)
                } else {
                    rssi < departRssi && BeaconVisitTask.isWithinVisitWindow(context, sessionParts)
                }
                if (withinVisit) {
                    BeaconVisitTask.saveVisit(context, beaconID, sessionParts, rssi, beacon)
                } else {
                    BeaconVisitTask.saveVisitWithSignal(context, beaconID, sessionParts, rssi, beacon)
                }
            }

            // A null visit covers an arrival below the threshold and any save call that returned
            // null.
            if (visit == null || visit.getPPiBeaconVisitStatus() == null) {
                return
            }

            // Enter, exit and update callbacks fire only for beacons with tags, and other statuses
            // are ignored.
            if (beacon.getTags() != null) {
                val tagBeaconID = beacon.getBeaconID()
                when (visit.getPPiBeaconVisitStatus()) {
                    PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE ->
                        PPBeaconVisitTasks.onBeaconEnter(context, tagBeaconID, visit)
                    PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART ->
                        PPBeaconVisitTasks.onBeaconExit(context, tagBeaconID, visit)
                    PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING ->
                        PPBeaconVisitTasks.onBeaconUpdate(context, tagBeaconID, visit)
                    else -> Unit
                }
            }

            // Once the detect limit is reached, the schedule is refreshed after every visit that
            // gets this far.
            if (AppConfigManager.obtain(context).isBeaconDetectLimitReached()) {
                SdkController.getInstance()
                SdkController.refreshSchedule(context)
            }
        }

        fun sendPendingVisits(context: Context) {
            // All collected visits go to onVisitsFinished, the same handler used for
            // PPAppleiBeacon visits that have no name.
            val visits = BeaconVisitTask.collectVisits(context)
            PPBeaconVisitTasks.onVisitsFinished(context, visits)
        }

        fun sendStoredVisits(context: Context) {
            // Visits loaded from session storage go to onVisitsUpdated instead, so they are
            // reported as updates rather than as finished visits.
            val visits = BeaconVisitTask.loadSessionVisits(context)
            PPBeaconVisitTasks.onVisitsUpdated(context, visits)
        }
    }
}
