/*
 * Turns stored beacon sessions into visit records and reports sightings and departures. Session
 * lines come from loadSessionList and are parsed with parseSessionInfo. A session ends when its
 * last update is at least the profile decision time old, when the clock appears to have gone
 * backwards, or when its beacon cannot be found in the repository that matches its id shape.
 * Ending a session creates a depart visit, broadcasts it and sends a depart event, and the
 * consumed session lines are then removed in one batch by index. Sightings create a visit, persist
 * the session depending on signal strength, and send visit events throttled per beacon.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.util.Date
import java.util.concurrent.TimeUnit
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.session.BeaconSession
import jp.evvetro.android.session2.BeaconDepartureRecorder
import jp.evvetro.android.session2.BeaconSightingRecorder
import jp.evvetro.android.session2.BeaconVisitFactory
import jp.evvetro.android.errorcause.BeaconBroadcaster
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.notification.store.ProfilePrefs
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocalFileStore
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.store.BeaconDataRepository

internal class BeaconVisitTask : BeaconSessions() {
    companion object {

        /**
         * Returns only the visits closed in this pass, or null when there are no sessions or none
         * was closed. Every returned visit has already been broadcast and reported inside
         * buildVisit.
         */
        fun collectVisits(context: Context): List<PPiBeaconVisit>? {
            val list = loadSessionList(context)
            if (list == null || list.isEmpty()) return null

            // Indexes refer to positions in the loaded list and are handed to deleteSessionLines
            // in one batch after the loop.
            val deleteLines = arrayListOf<Int>()
            val result = arrayListOf<PPiBeaconVisit>()

            for (index in list.indices) {
                val session = parseSessionInfo(list[index])

                val lastUpdate = session.lastUpdateSessionTime
                // If getMillisSince throws, the session counts as 0 ms old, so it stays open
                // unless the decision time is 0 or its beacon is unresolvable.
                val sinceElapsed: Long = try {
                    DateUtils2.getMillisSince(lastUpdate)
                } catch (e: Exception) {
                    e.message
                    0L
                }

                // Decision time is stored in seconds. For example, 60 becomes 60000 ms, so a
                // session updated 75 s ago (75000 ms) closes, while one updated 30 s ago stays
                // open.
                val threshold = TimeUnit.SECONDS.toMillis(
                    ProfilePrefs.getDecisionTime(context).toLong()
                )
                // Sessions past the decision time, or whose beacon is no longer known, become visits.
                if (threshold <= sinceElapsed || sinceElapsed < 0 || !hasResolvableBeacon(context, session)) {
                    val visit = buildVisit(context, session)
                    if (visit != null) {
                        result.add(visit)
                        deleteLines.add(index)
                    }
                } else {
                    // Only ids shaped as uuid_major_minor are rechecked here; any other shape is
                    // skipped and stays an open session.
                    val elements = session.sessionBeaconId.split("_".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val uuid: String
                    val major: String
                    val minor: String

                    if (3 == elements.size) {
                        uuid = elements[0]
                        major = elements[1]
                        minor = elements[2]
                    } else {
                        continue
                    }

                    val pPiBeacon = BeaconRepository.findBeaconData(
                        context,
                        uuid,
                        major,
                        minor,
                        session.sessionBeaconId
                    )
                    // When the lookup finds nothing, the session is closed just like an expired
                    // one; a null visit leaves its line for the next pass.
                    if (pPiBeacon == null) {
                        val visit = buildVisit(context, session)
                        if (visit != null) {
                            deleteLines.add(index)
                            result.add(visit)
                        }
                    }
                }
            }

            // An index is recorded only together with a visit, so an empty deletion list also
            // means an empty result.
            if (deleteLines.size == 0) return null

            BeaconDepartureRecorder.deleteSessionLines(context, deleteLines)
            return result
        }

        /**
         * Drains every stored session regardless of age: each is built into a visit, which also
         * reports it as a departure. Returns null when there was no list or it was empty;
         * otherwise it returns a list that may be empty.
         */
        fun loadSessionVisits(context: Context): List<PPiBeaconVisit>? {
            val visits: ArrayList<PPiBeaconVisit>? =
                loadSessionList(context)?.takeIf { it.isNotEmpty() }?.let { sessionList ->
                    ArrayList<PPiBeaconVisit>().also { visits ->
                        for (session in sessionList) {
                            val visit = buildVisit(context, parseSessionInfo(session)) ?: continue
                            visits.add(visit)
                        }
                    }
                }

            // The file is deleted even when nothing was loaded or built, so unbuilt sessions are
            // dropped too.
            LocalFileStore.deleteFile(
                "pp_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/")
            )
            return visits
        }

        /**
         * Uses the same expiry test as collectVisits, limited to sessions whose id equals
         * beaconId, and builds visits from the caller's pPiBeacon instead of a repository lookup.
         */
        fun collectVisitsForBeacon(
            context: Context,
            beaconId: String,
            pPiBeacon: PPiBeacon
        ): List<PPiBeaconVisit>? {
            val list = loadSessionList(context)
            if (list == null || list.isEmpty()) return null

            val deleteLines = arrayListOf<Int>()
            val result = arrayListOf<PPiBeaconVisit>()

            for (index in list.indices) {
                val session = parseSessionInfo(list[index])
                if (session.sessionBeaconId != beaconId) continue

                val lastUpdate = session.lastUpdateSessionTime
                val sinceElapsed: Long = try {
                    DateUtils2.getMillisSince(lastUpdate)
                } catch (e: Exception) {
                    e.message
                    0L
                }

                val threshold = TimeUnit.SECONDS.toMillis(ProfilePrefs.getDecisionTime(context).toLong())
                if (threshold <= sinceElapsed || sinceElapsed < 0 || !hasResolvableBeacon(context, session)) {
                    // The line is marked for deletion before the visit is created, so an expired
                    // session is removed even when createDepartVisit returns null. The result can
                    // then be an empty list rather than null.
                    deleteLines.add(index)
                    val ppiBeaconTags = arrayListOf<PPiBeaconTag>()
                    val tag = PPiBeaconTag("", "", "")
                    ppiBeaconTags.add(tag)

                    val visit = BeaconDepartureRecorder.createDepartVisit(pPiBeacon, session)
                    if (visit != null) {
                        BeaconBroadcaster.notifyDepart(context, visit)
                        val startTime = DateUtils2.getTimeMillis(visit.startTime)
                        val lastUpdateTime = DateUtils2.getTimeMillis(visit.lastUpdateTime)

                        // PPPPBeacon carries a battery string and uses the battery variant of the
                        // depart event; other beacons use the plain one.
                        if (pPiBeacon is PPPPBeacon) {
                            EventSender.sendDepartBeaconWithBattery(
                                context, beaconId, visit.beaconSessionID,
                                startTime.toString(),
                                lastUpdateTime.toString(),
                                visit.dwellTime.toString(),
                                pPiBeacon.batteryStr
                            )
                        } else {
                            EventSender.sendDepartBeacon(
                                context,
                                beaconId,
                                visit.beaconSessionID,
                                startTime.toString(),
                                lastUpdateTime.toString(),
                                visit.dwellTime.toString()
                            )
                        }
                        result.add(visit)
                    }
                }
            }

            if (deleteLines.size == 0) return null

            BeaconDepartureRecorder.deleteSessionLines(context, deleteLines)
            return result
        }

        /**
         * Records a sighting by building a visit from the current signal, broadcasting it, and
         * sending a visit event unless the type's setting is off or the throttle blocks it.
         * Returns null only when createSightingVisit gives none.
         */
        fun saveVisitWithSignal(
            context: Context,
            beaconId: String,
            session: BeaconSession,
            rssi: Int,
            pPiBeacon: PPiBeacon
        ): PPiBeaconVisit? {
            val visit = BeaconSightingRecorder.createSightingVisit(pPiBeacon, rssi, session) ?: return null

            BeaconBroadcaster.notifyVisit(context, visit)

            val visitRssi = ProfilePrefs.getDepartRssi(context)
            // A setting of 1 saves every sighting; otherwise only readings at least that strong
            // are saved. For example, with -80, an RSSI of -70 is saved and -90 is not.
            if (1 == visitRssi || visitRssi <= rssi) {
                BeaconSightingRecorder.saveBeaconSession(
                    context, beaconId, visit.beaconSessionID, visit.startTime, visit.lastUpdateTime
                )
            }

            val startTime = DateUtils2.getTimeMillis(visit.startTime)
            val lastUpdateTime = DateUtils2.getTimeMillis(visit.lastUpdateTime)

            if (pPiBeacon is PPPPBeacon) {
                val beaconSessionID = visit.beaconSessionID
                val rssiText = rssi.toString()
                val startText = startTime.toString()
                val updateText = lastUpdateTime.toString()
                val dwellText = visit.dwellTime.toString()
                val batteryLevel = pPiBeacon.batteryStr

                // The lambda is inline, so its return leaves the function with the visit before
                // require could throw. With the setting off, no event is sent and no send time is
                // stored.
                require(AppConfigPrefs.isPpm2PpbeaconVisit(context)) { return visit }
                val currentTime = DateUtils2.getTimeMillis(Date())
                val lastSendTime = LogDataStore.getBeaconTime(context, beaconId)
                // The count is treated as seconds: 30 gives 30000 ms. If this beacon's last send
                // was 20 s ago, nothing is sent; at 40 s, it is sent.
                val duration = ProfilePrefs.getCreateVisitCount(context) * 1000
                val diff = currentTime - lastSendTime
                // Visit events for the same beacon are throttled by the configured interval.
                if (diff >= duration || diff < 0) {
                    // The shouldSendWithKey result is passed to the event call as a flag rather
                    // than deciding whether the call happens.
                    val shouldSend = EventSender.shouldSendWithKey(
                        context, "visit", ProfilePrefs.getSendVisitInterval(context).toLong(), "ppbeacon_proximity"
                    )
                    EventSender.sendPpBeaconEvent(
                        context, beaconId, beaconSessionID,
                        rssiText, startText, updateText, dwellText,
                        "visit", batteryLevel, shouldSend
                    )
                    // This per-beacon time is what the next call's diff is measured against.
                    LogDataStore.setBeaconTime(context, beaconId, currentTime)
                }
            } else {
                val beaconSessionID = visit.beaconSessionID
                val rssiText = rssi.toString()
                val startText = startTime.toString()
                val updateText = lastUpdateTime.toString()
                val dwellText = visit.dwellTime.toString()

                // Follows the same flow as the PPPPBeacon branch, but is gated by the iBeacon
                // setting, keyed "ibeacon_proximity" and sent without a battery level.
                require(AppConfigPrefs.isPpm2IbeaconVisit(context)) { return visit }
                val currentTime = DateUtils2.getTimeMillis(Date())
                val lastSendTime = LogDataStore.getBeaconTime(context, beaconId)
                val duration = ProfilePrefs.getCreateVisitCount(context) * 1000
                val diff = currentTime - lastSendTime
                if (diff >= duration || diff < 0) {
                    val shouldSend = EventSender.shouldSendWithKey(
                        context, "visit", ProfilePrefs.getSendVisitInterval(context).toLong(), "ibeacon_proximity"
                    )
                    EventSender.sendIbeaconEvent(
                        context, beaconId, beaconSessionID,
                        rssiText, startText, updateText, dwellText,
                        "visit", shouldSend
                    )
                    LogDataStore.setBeaconTime(context, beaconId, currentTime)
                }
            }

            return visit
        }

        /**
         * Works in seconds: the time since the stored update, minus the interval time, must be
         * non-negative and at least the decision time. For example, 100 s elapsed with interval 10
         * and decision 60 gives 90, so it returns true.
         */
        fun isWithinVisitWindow(context: Context, session: BeaconSession): Boolean {
            val updateDateText = session.lastUpdateSessionTime
            val elapsedSeconds = try {
                // An empty timestamp gives 0 minus the interval, which is negative for any
                // positive interval and returns false. An exception gives 0, which returns true
                // only if the decision time is 0 or less.
                val updateDate = if (TextUtils.isEmpty(updateDateText)) {
                    0L
                } else {
                    val date = DateUtils2.parseDate(updateDateText, "yyyy/MM/dd HH:mm:ss.SSS")
                    DateUtils2.getElapsedSeconds(Date(), date)
                }
                updateDate - ProfilePrefs.getIntervalTime(context)
            } catch (e: Exception) {
                e.message
                0L
            }

            if (0L > elapsedSeconds) return false
            return elapsedSeconds >= ProfilePrefs.getDecisionTime(context)
        }

        /**
         * Closes a session from a live reading: it builds a depart visit with this RSSI,
         * broadcasts it, removes the session by its session id and sends the depart event. A null
         * visit stops everything and leaves the session stored.
         */
        fun saveVisit(
            context: Context,
            beaconId: String,
            session: BeaconSession,
            rssi: Int,
            pPiBeacon: PPiBeacon
        ): PPiBeaconVisit? {
            val visit = BeaconDepartureRecorder.createDepartVisit(pPiBeacon, rssi, session) ?: return null

            BeaconBroadcaster.notifyDepart(context, visit)
            BeaconDepartureRecorder.deleteBeaconSession(context, session.beaconSessionId)

            val startTime = DateUtils2.getTimeMillis(visit.startTime)
            val lastUpdateTime = DateUtils2.getTimeMillis(visit.lastUpdateTime)

            if (pPiBeacon is PPPPBeacon) {
                EventSender.sendDepartBeaconWithBattery(
                    context, beaconId,
                    visit.beaconSessionID,
                    startTime.toString(),
                    lastUpdateTime.toString(),
                    visit.dwellTime.toString(),
                    pPiBeacon.batteryStr
                )
            } else {
                EventSender.sendDepartBeacon(
                    context, beaconId,
                    visit.beaconSessionID,
                    startTime.toString(),
                    lastUpdateTime.toString(),
                    visit.dwellTime.toString()
                )
            }
            return visit
        }

        /**
         * Ids that splitBeaconId breaks into parts are looked up in BeaconRepository, and any
         * other id in BeaconDataRepository. Without a match, both collect methods close the
         * session whatever its age.
         */
        private fun hasResolvableBeacon(context: Context, session: BeaconSession): Boolean {
            val elements = splitBeaconId(session.sessionBeaconId)
            return if (elements != null) {
                BeaconRepository.findBeaconData(
                    context, elements[0], elements[1], elements[2], session.sessionBeaconId
                ) != null
            } else {
                BeaconDataRepository.findBeaconData(context, session.sessionBeaconId) != null
            }
        }

        /**
         * Rebuilds the beacon from the session id and the repositories, creates a depart visit,
         * and on success also broadcasts it and sends the depart event. Callers in this class do
         * not report the returned visit again.
         */
        private fun buildVisit(context: Context, session: BeaconSession): PPiBeaconVisit? {
            val beaconId = session.sessionBeaconId
            val elements = splitBeaconId(beaconId)
            val visit = if (elements == null) {
                val contact = BeaconDataRepository.findBeaconData(context, beaconId)
                val beacon = if (contact != null) {
                    // Without a contact, the beacon is still built with null email and entries, so
                    // the session can close.
                    PPPPBeacon(beaconId, contact.email, contact.entries, 0)
                } else {
                    PPPPBeacon(beaconId, null, null, 0)
                }
                BeaconDepartureRecorder.createDepartVisit(beacon, session)
            } else {
                val shop = BeaconRepository.findBeaconData(
                    context, elements[0], elements[1], elements[2], beaconId
                )
                // If the major part is not a number, both stay 0. If only the minor part fails,
                // major keeps its parsed value.
                var major = 0
                var minor = 0
                try {
                    major = elements[1].toInt()
                    minor = elements[2].toInt()
                } catch (e: NumberFormatException) {
                    // Non-numeric parts keep what was parsed so far.
                }
                // A found entry supplies the address and tags and uses the overload with an RSSI
                // of 0. An unknown one gets null address and tags.
                if (shop != null) {
                    val tags = BeaconVisitFactory.VisitFactoryHelpers.toBeaconTags(shop.items)
                    val beacon = PPAppleiBeacon(elements[0], major, minor, shop.address, tags)
                    BeaconDepartureRecorder.createDepartVisit(beacon, 0, session)
                } else {
                    val beacon = PPAppleiBeacon(elements[0], major, minor, null, null)
                    BeaconDepartureRecorder.createDepartVisit(beacon, session)
                }
            }

            if (visit == null) return null

            BeaconBroadcaster.notifyDepart(context, visit)

            val startTime = DateUtils2.getTimeMillis(visit.startTime)
            val lastUpdateTime = DateUtils2.getTimeMillis(visit.lastUpdateTime)

            // The event variant follows the beacon stored in the visit, so battery data is sent
            // only for PPPPBeacon.
            val beacon = visit.pPiBeacon
            if (beacon is PPPPBeacon) {
                EventSender.sendDepartBeaconWithBattery(
                    context, beaconId,
                    visit.beaconSessionID,
                    startTime.toString(),
                    lastUpdateTime.toString(),
                    visit.dwellTime.toString(),
                    beacon.batteryStr
                )
            } else {
                EventSender.sendDepartBeacon(
                    context, beaconId,
                    visit.beaconSessionID,
                    startTime.toString(),
                    lastUpdateTime.toString(),
                    visit.dwellTime.toString()
                )
            }
            return visit
        }
    }
}
