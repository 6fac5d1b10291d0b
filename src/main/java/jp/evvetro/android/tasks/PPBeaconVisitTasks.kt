/*
 * Keeps per-tag sessions in step with beacon enter, update and exit events and with batches of
 * visit results, and sends arrival, visit and departure notices for each tag. Each public entry
 * point loads the stored tag session strings and parses them into a tag ID, a comma-joined list of
 * session beacon IDs and session times. It then starts a session for a tag that has none, re-saves
 * a session with a changed beacon list, or ends it. Ending goes through sendVisitEnd or the
 * matching block in onBeaconExit, which broadcast the departure, delete the stored session and
 * send a depart event. Events carry start, last update and dwell times as strings, with a Pp
 * variant chosen from the beacon type or tag kind.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.data.entity.ShopItem
import jp.evvetro.android.errorcause.BeaconBroadcaster
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.session.BeaconTagSession
import jp.evvetro.android.session2.BeaconDepartureRecorder
import jp.evvetro.android.session2.BeaconVisitFactory
import jp.evvetro.android.session2.SessionEndHandler
import jp.evvetro.android.session2.SessionStartWriter
import jp.evvetro.android.session2.SessionVisitBuilder
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocalFileStore

/**
 * All members sit in the companion object and reach the shared session helpers through
 * BeaconSessions by name, so callers need no instance of this class.
 */
class PPBeaconVisitTasks : BeaconSessions() {
    companion object {
        /**
         * Handles a beacon coming into range. With stored tag sessions, each of the beacon's tags
         * either starts a new session when no session has its tag ID, or is folded into its
         * existing session. With none stored, every tag starts a session. Example: a session
         * exists for tag T1 and the beacon carries T1 and T2, so T1 goes to handleVisitForTag and
         * T2 to handleUnknownTag.
         */
        fun onBeaconEnter(ctx: Context, beaconId: String, pVisit: PPiBeaconVisit) {
            val list = BeaconSessions.loadTagSessionList(ctx)
            if (list != null && list.isNotEmpty()) {
                // Precondition: the beacon's tag list must be non-null here, because unlike the
                // other entry points it is not checked first.
                for (tag in pVisit.pPiBeacon.tags!!) {
                    val tagSession = BeaconSessions.findTagSession(list, tag.tagId)
                    if (TextUtils.isEmpty(tagSession)) {
                        handleUnknownTag(ctx, beaconId, tag, pVisit)
                    } else {
                        val tagSessionInfo =
                                BeaconSessions.parseTagSessionInfo(tagSession!!)
                        handleVisitForTag(ctx, tagSessionInfo, pVisit, beaconId, tag)
                    }
                }
            } else {//tag session not found
                handleBeaconTags(ctx, beaconId, pVisit)
            }
        }

        /**
         * 退出訪問
         *
         * @param ctx
         * @param beaconId ビーコンID
         * @param pVisit   訪問
         */
        fun onBeaconExit(ctx: Context, beaconId: String, pVisit: PPiBeaconVisit) {
            // Nothing happens when no tag sessions are stored, since there is no session to end.
            val list = BeaconSessions.loadTagSessionList(ctx)
            if (list != null && list.isNotEmpty()) {
                if (pVisit.pPiBeacon.tags != null && !pVisit.pPiBeacon.tags!!.isEmpty()) {
                    for (tag in pVisit.pPiBeacon.tags!!) {
                        val tagSession = BeaconSessions.findTagSession(list, tag.tagId)
                        tagSession?.apply {
                            val tagSessionInfo = BeaconSessions.parseTagSessionInfo(tagSession)
                            val beaconIds = tagSessionInfo.sessionBeaconIds
                            // A session whose beacon list is exactly this beacon ends here. The
                            // other session beacons' visits are loaded without it, a departure is
                            // built and broadcast, the session is deleted and a depart event is
                            // sent. Example: session beacons "A" and an exit of A end the tag;
                            // session beacons "A,B" and an exit of A go to handleVisitForTag
                            // instead.
                            if (TextUtils.equals(beaconIds, beaconId)) {
                                val pVisitList = loadVisitsForTag(ctx, tagSessionInfo, beaconId)
                                val tagVisit = SessionEndHandler.buildTagVisit(tag, pVisit, pVisitList, tagSessionInfo)
                                tagVisit?.apply {
                                    BeaconBroadcaster.notifyTagDepart(ctx, tagVisit)
                                    SessionEndHandler.deleteSession(ctx, beaconTagSessionID)
                                    val time = DateUtils2.getTimeMillis(startTime)
                                    val endTime = DateUtils2.getTimeMillis(lastUpdateTime)
                                    if (pVisit.pPiBeacon is PPPPBeacon) {
                                        EventSender.sendDepartTagPp(ctx, tag.tagId, beaconTagSessionID, time.toString(), endTime.toString(), dwellTime.toString())
                                    } else {
                                        EventSender.sendDepartTag(ctx, tag.tagId, beaconTagSessionID, time.toString(), endTime.toString(), dwellTime.toString())
                                    }
                                }
                            } else {
                                // For a session shared with other beacons, the exiting beacon's
                                // visit is handled as an update, so the session stays open.
                                handleVisitForTag(ctx, tagSessionInfo, pVisit, beaconId, tag)
                            }
                        }
                    }
                } else {
                    // For an untagged beacon, every stored session is checked. Where it is the
                    // only session beacon, syncVisitsForTag decides on ending with this one visit;
                    // where it is one of several, sendOtherTagSessions drops it from the list.
                    for (tagSession in list) {
                        val tagSessionInfo = BeaconSessions.parseTagSessionInfo(tagSession)
                        if (TextUtils.equals(tagSessionInfo.sessionBeaconIds, beaconId)) {
                            val visits = ArrayList<PPiBeaconVisit>()
                            visits.add(pVisit)
                            syncVisitsForTag(ctx, visits, tagSession)
                        } else if (tagSessionInfo.sessionBeaconIds.split(",").contains(beaconId)) {
                            sendOtherTagSessions(ctx, tagSessionInfo, beaconId)
                        }
                    }
                }

            }
        }



        /**
         * セッションの無いタグは到着処理を行い、既存のタグセッションを更新する
         *
         * @param ctx
         * @param beaconId ビーコンID
         * @param pVisit   訪問
         */
        fun onBeaconUpdate(ctx: Context, beaconId: String, pVisit: PPiBeaconVisit) {
            // First pass: any tag of the beacon with no stored session for its tag ID gets arrival
            // handling.
            val list = BeaconSessions.loadTagSessionList(ctx)
            if (list != null && list.isNotEmpty()) {
                val tags = pVisit.pPiBeacon.tags
                if (tags != null) {
                    for (tag in tags) {
                        var exists = false
                        for (tagSession in list) {
                            val tagInfo = BeaconSessions.parseTagSessionInfo(tagSession)
                            if (TextUtils.equals(tag.tagId, tagInfo.beaconTagId)) {
                                exists = true
                                break
                            }
                        }
                        if (!exists) {
                            handleUnknownTag(ctx, beaconId, tag, pVisit)
                        }
                    }
                }

                // Second pass over the stored sessions: each of the beacon's tags is offered to
                // handleVisitForTag, which ignores sessions of other tags, so a session is updated
                // only by the tag it belongs to. Untagged beacons follow the same rules as in
                // onBeaconExit.
                for (tagSession in list) {
                    val tagInfo = BeaconSessions.parseTagSessionInfo(tagSession)
                    if (pVisit.pPiBeacon.tags != null && !pVisit.pPiBeacon.tags!!.isEmpty()) {
                        for (tag in pVisit.pPiBeacon.tags!!) {
                            handleVisitForTag(ctx, tagInfo, pVisit, beaconId, tag)
                        }
                    } else {
                        val sessionBeaconIds = tagInfo.sessionBeaconIds
                        if (TextUtils.equals(sessionBeaconIds, beaconId)) {
                            val visits = ArrayList<PPiBeaconVisit>()
                            visits.add(pVisit)
                            syncVisitsForTag(ctx, visits, tagSession)
                        } else if (sessionBeaconIds.split(",").contains(beaconId)) {
                            sendOtherTagSessions(ctx, tagInfo, beaconId)
                        }
                    }
                }
            } else {//Tag Session not found
                handleBeaconTags(ctx, beaconId, pVisit)
            }
        }

        /**
         * 全タグセッションに訪問を反映する
         *
         * @param ctx
         */
        fun onVisitsFinished(ctx: Context, pVisits: List<PPiBeaconVisit>?) {
            // With visits, each stored session is reconciled against them. With a null or empty
            // list, only sessions whose tag has no server tag data are ended, through
            // handleAppTag.
            val sessionList = BeaconSessions.loadTagSessionList(ctx)
            if (sessionList != null && sessionList.isNotEmpty()) {
                for (tagSession in sessionList) {
                    if (pVisits != null && pVisits.isNotEmpty()) {
                        syncVisitsForTag(ctx, pVisits, tagSession)
                    } else {
                        handleAppTag(ctx, tagSession)
                    }
                }
            }
        }

        /**
         * Beaconの訪問が更新されたときの処理
         * @param ctx コンテキスト
         */
        fun onVisitsUpdated(ctx: Context, beaconVisits: List<PPiBeaconVisit>?) {
            if (beaconVisits != null && beaconVisits.isNotEmpty()) {
                handleVisitsBatch(ctx, beaconVisits)
            }
            // The session file is deleted even when no visits were passed in.
            writeSessionFile(ctx)
        }

        /**
         * Rebuilds departure visits for the session's beacons from stored beacon sessions and
         * beacon data, skipping exceptBeaconId and empty IDs. Returns an empty list when the
         * session lists no beacons or no beacon sessions are stored, and silently skips beacons
         * without beacon data. Returns null as soon as one departure visit cannot be built,
         * dropping the visits already collected.
         */
        private fun loadVisitsForTag(ctx: Context, tagSessionInfo: BeaconTagSession, exceptBeaconId: String?): List<PPiBeaconVisit>? {
            // Trailing empty pieces are dropped, so "A,B," gives [A, B] and an empty string gives
            // no IDs at all.
            val beaconIds = tagSessionInfo.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            val visits = ArrayList<PPiBeaconVisit>()
            if (beaconIds.isEmpty()) {
                return visits
            }
            val sessionList = BeaconSessions.loadSessionList(ctx)
            if (sessionList == null || sessionList.isEmpty()) {
                return visits
            }
            for (beaconId in beaconIds) {
                if (TextUtils.isEmpty(beaconId) || beaconId == exceptBeaconId) {
                    continue
                }
                val ids = BeaconSessions.splitBeaconId(beaconId)
                ids?.let {
                    val beaconData = BeaconRepository.findBeaconData(ctx, ids[0], ids[1], ids[2],
                            beaconId)
                    if (beaconData != null) {
                        val matchedSession = BeaconSessions.findBeaconSession(sessionList, beaconId)
                        // Precondition: a beacon that has beacon data must also have a stored
                        // beacon session, or the !! throws.
                        val sessionInfo = BeaconSessions.parseSessionInfo(matchedSession!!)
                        val tags = BeaconVisitFactory.VisitFactoryHelpers.toBeaconTags(beaconData.items)

                        var major = 0
                        var minor = 0
                        try {
                            // If major fails to parse, minor is never parsed and both stay 0; if
                            // only minor fails, major keeps its parsed value.
                            major = Integer.parseInt(ids[1])
                            minor = Integer.parseInt(ids[2])
                        } catch (ex: NumberFormatException) {
                            // an invalid minor falls back to 0
                        }

                        val pBeacon = PPAppleiBeacon(ids[0], major, minor, beaconData.address,
                                tags)
                        val visit = BeaconDepartureRecorder.createDepartVisit(pBeacon, 0, sessionInfo)
                        if (visit != null) {
                            visits.add(visit)
                        } else {
                            return null
                        }
                    }
                }


            }
            return visits
        }


        /**
         * Reconciles one stored tag session with a batch of visits, removing from the session the
         * beacons whose visits match the session's tag. When all session beacons are matched the
         * tag session ends. Otherwise the session is re-saved with the unmatched beacons and a
         * visit event is sent. Without server tag data for the tag, the session is ended from the
         * visits of its beacons instead.
         */
        private fun syncVisitsForTag(ctx: Context, pVisits: List<PPiBeaconVisit>,
                                     tagSession: String) {
            val tagSessionInfo = BeaconSessions.parseTagSessionInfo(tagSession)
            val beaconTags = BeaconRepository.findTags(ctx, tagSessionInfo.beaconTagId)
            if (beaconTags == null || beaconTags.isEmpty()) {//server filter not found
                handleBeaconVisits(ctx, tagSessionInfo, pVisits)
                return
            }
            val sessionBeacons = tagSessionInfo.sessionBeaconIds
            val sessionBeaconIds = sessionBeacons.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            // A session with no beacon IDs is left untouched.
            if (sessionBeaconIds.isEmpty()) {
                return
            }
            val matchedBeaconVisits = ArrayList<PPiBeaconVisit>()
            val unfoundBeaconIds = ArrayList<String>()
            for (pVisit in pVisits) {
                // A visit without tags counts for any tag; a tagged visit counts only when one of
                // its tags is the session's tag.
                var matchTag = true // default is match Tags
                if (pVisit.pPiBeacon.tags != null && !pVisit.pPiBeacon.tags!!.isEmpty()) {

                    matchTag = false
                    val tags = pVisit.pPiBeacon.tags
                    for (tag in tags!!) {
                        if (tag.tagId == tagSessionInfo.beaconTagId) {
                            matchTag = true
                            break
                        }
                    }
                }
                if (matchTag) {
                    //check already filtered session
                    for (sessionBeaconId in sessionBeaconIds) {
                        val beaconId = pVisit.pPiBeacon.beaconID
                        if (sessionBeacons.contains(beaconId)) {
                            if (sessionBeaconId == beaconId) {
                                matchedBeaconVisits.add(pVisit)
                            }
                        }
                    }
                }

            }
            // Session beacons that no visit matched stay in the session, each once.
            sessionBeaconIds.filterTo(unfoundBeaconIds) { id -> matchedBeaconVisits.none { it.pPiBeacon.beaconID == id } }
            // The server tag data is non-empty at this point, but it must still contain this tag's
            // item code, or the !! throws.
            val beacon = findTagById(beaconTags, tagSessionInfo.beaconTagId)
            val tag = PPiBeaconTag(beacon!!.itemCode,
                    beacon.itemPrice, beacon.itemImageUrl)
            val tagVisit = SessionEndHandler.buildTagVisit(tag, null, matchedBeaconVisits,
                    tagSessionInfo)
            if (tagVisit == null) {
                return
            }
            // Example: session "A,B" with visits for A and B gives 2 == 2, and the tag session
            // ends. Visits for A only leave unfound [B], so the session is saved with B and a
            // visit event goes out.
            if (sessionBeaconIds.size == matchedBeaconVisits.size) {
                sendVisitEnd(tagVisit, ctx)
                return//exit whole beaconTag session;
            }

            if (unfoundBeaconIds.size <= 0)
                return
            val now = Date()
            // The session keeps its ID and start time; only the beacon list changes, and the
            // current time is stored alongside.
            SessionVisitBuilder.saveBeaconSession(ctx, tagSessionInfo.beaconTagId, unfoundBeaconIds,
                    tagSessionInfo.beaconTagSessionId, tagSessionInfo.startTagSessionTime, now)

            val time = DateUtils2.getTimeMillis(tagVisit.startTime)
            val endTime = DateUtils2.getTimeMillis(tagVisit.lastUpdateTime)
            val ppiBeaconVisit = tagVisit.ppiBeaconVisit
            // The Pp variant follows the beacon of the visit held by the built tag visit, not the
            // input visits.
            if (ppiBeaconVisit != null && ppiBeaconVisit.pPiBeacon is PPPPBeacon) {
                EventSender.sendVisitTagPp(ctx, tag.tagId, tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            } else {
                EventSender.sendVisitBeacon(ctx, tag.tagId, tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            }
        }

        /**Batch update
         *
         * @param ctx
         * @param tagSessionInfo The tag session information
         * @param pVisit Current visit
         */
        private fun handleVisitForTag(ctx: Context, tagSessionInfo: BeaconTagSession?, pVisit: PPiBeaconVisit, exceptBeaconId: String, tag: PPiBeaconTag) {
            // Only the session of this very tag is touched, and other sessions return at once,
            // which lets callers offer every tag to every session.
            if (tagSessionInfo == null || tagSessionInfo.beaconTagId != tag.tagId) {
                return
            }

            val tagSessionBeaconIds = tagSessionInfo.sessionBeaconIds
            val sessionBeaconList = ArrayList<String>()
            val ids = tagSessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            sessionBeaconList.addAll(ids)

            //Load remaining visits from session list
            val visits = ArrayList<PPiBeaconVisit>()
            // The current visit comes first. It is followed by visits from stored beacon sessions
            // of the other beacons that the server tag data lists for this tag.
            visits.add(pVisit)

            val sessionList = BeaconSessions.loadSessionList(ctx)
            if (sessionList != null && sessionList.isNotEmpty()) {
                val tagInfos = BeaconRepository.findTags(ctx, tag.tagId)
                if (tagInfos != null && tagInfos.isNotEmpty()) {
                    val pv = collectCandidateVisits(ctx, tagInfos, sessionList, exceptBeaconId)
                    if (!pv.isEmpty()) {
                        visits.addAll(pv)
                    }
                }
            }

            val tagVisit = SessionVisitBuilder.updateTagVisit(tag, pVisit, visits, tagSessionInfo)
            if (tagVisit == null) {
                return
            }

            BeaconBroadcaster.notifyTagVisit(ctx, tagVisit)
            // The current beacon joins the session's beacon list when the comma-joined string does
            // not already contain it.
            if (!tagSessionBeaconIds.contains(exceptBeaconId)) {
                sessionBeaconList.add(exceptBeaconId)
            }
            if (sessionBeaconList.size == 0) {
                return
            }

            val now = Date()
            // The session is saved with its original ID and start time plus the current time.
            SessionVisitBuilder.saveBeaconSession(ctx, tagSessionInfo.beaconTagId, sessionBeaconList,
                    tagSessionInfo.beaconTagSessionId, tagSessionInfo.startTagSessionTime, now)

            val time = DateUtils2.getTimeMillis(tagVisit.startTime)
            val endTime = DateUtils2.getTimeMillis(tagVisit.lastUpdateTime)
            // Unlike syncVisitsForTag, the Pp variant here follows the current visit's beacon
            // type.
            if (pVisit.pPiBeacon is PPPPBeacon) {
                EventSender.sendVisitTagPp(ctx, tag.tagId, tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            } else {
                EventSender.sendVisitBeacon(ctx, tag.tagId, tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            }
        }


        /**
         * Starts a tag session for every tag of the beacon
         *
         * @param ctx
         * @param beaconId
         * @param pVisit
         */
        private fun handleBeaconTags(ctx: Context, beaconId: String,
                                     pVisit: PPiBeaconVisit) {
            // Every tag of the beacon gets arrival handling; a beacon without tags has none.
            for (tag in pVisit.pPiBeacon.tags ?: return) {
                handleUnknownTag(ctx, beaconId, tag, pVisit)
            }
        }

        /**
         * セッションの無いタグの到着処理を行う
         *
         * @param ctx
         * @param beaconId
         * @param tag
         * @param pVisit
         */
        private fun handleUnknownTag(ctx: Context, beaconId: String, tag: PPiBeaconTag,
                                     pVisit: PPiBeaconVisit) {
            // first found beacon
            val tagVisit = SessionStartWriter.toTagVisit(pVisit, tag)
            // A fresh tag visit built from the arriving visit is broadcast first. It is then saved
            // as a new session holding only this beacon, then sent as an arrival event.
            BeaconBroadcaster.notifyTagArrive(ctx, tagVisit)

            SessionStartWriter.saveSession(ctx, tag.tagId, beaconId, tagVisit.beaconTagSessionID, tagVisit.startTime)


            val time = DateUtils2.getTimeMillis(tagVisit.startTime)
            val endTime = DateUtils2.getTimeMillis(tagVisit.lastUpdateTime)
            if (pVisit.pPiBeacon is PPPPBeacon) {
                EventSender.sendArriveTagPp(ctx, tag.tagId, tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            } else {
                EventSender.sendArriveBeacon(ctx, tag.tagId, tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            }
            // A depart alarm is scheduled after every session start made here.
            BeaconTasks.scheduleDepartAlarm(ctx)
        }

        /**
         * サーバー側のタグ情報が無ければタグの離脱処理を行う
         *
         * @param ctx
         * @param tagSession
         */
        private fun handleAppTag(ctx: Context, tagSession: String) {
            // Sessions whose tag still has server tag data are left alone; only those without it
            // are ended.
            val tagSessionInfo = BeaconSessions.parseTagSessionInfo(tagSession)
            val beaconTags = BeaconRepository.findTags(ctx, tagSessionInfo.beaconTagId)
            if (beaconTags == null || beaconTags.isEmpty()) {
                handleBeaconTagList(ctx, tagSessionInfo)
            }
        }

        /**
         * セッションのビーコンの訪問を読み込み、タグの離脱処理を行う
         *
         * @param ctx
         * @param tagSessionInfo
         */
        private fun handleBeaconTagList(ctx: Context, tagSessionInfo: BeaconTagSession) {
            // Visits of all session beacons are loaded once.
            val beaconStr = tagSessionInfo.sessionBeaconIds
            val beaconArray = beaconStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val beaconList = if(beaconArray.isNotEmpty()) beaconArray.asList() else emptyList()

            // An empty beacon list ends nothing, and the session stays stored.
            if (beaconList.isEmpty())
                return
            // Passing null as the excluded ID loads visits for all session beacons; a null result
            // goes on to buildTagVisit as it is.
            val pVisitList = loadVisitsForTag(ctx,tagSessionInfo,null)

            // The tag is rebuilt from the session's tag ID alone, with empty strings for the other
            // two fields.
            val tag = PPiBeaconTag(tagSessionInfo.beaconTagId, "", "")
            val tagVisit = SessionEndHandler.buildTagVisit(tag, null, pVisitList, tagSessionInfo)
            if (tagVisit == null) {
                return
            }
            sendVisitEnd(tagVisit, ctx)
        }

        /**
         * Ends a tag session: broadcasts the departure, deletes the stored session by its ID and
         * sends a depart event, using the Pp variant when the tag kind is "p". Shared by
         * syncVisitsForTag, handleBeaconTagList and handleBeaconVisits.
         */
        private fun sendVisitEnd(tagVisit: PPiBeaconTagVisit, ctx: Context) {
            BeaconBroadcaster.notifyTagDepart(ctx, tagVisit)
            SessionEndHandler.deleteSession(ctx, tagVisit.beaconTagSessionID)
            val time = DateUtils2.getTimeMillis(tagVisit.startTime)
            val endTime = DateUtils2.getTimeMillis(tagVisit.lastUpdateTime)
            val tag = tagVisit.getPPiBeaconTag()
            if (TextUtils.equals(tag.tagKind, "p")) {
                EventSender.sendDepartTagPp(ctx, tag.tagId,tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            } else {
                EventSender.sendDepartTag(ctx, tag.tagId,tagVisit.beaconTagSessionID, time.toString(), endTime.toString(), tagVisit.dwellTime.toString())
            }
        }

        /***
         * セッションに含まれるビーコンの訪問からタグの離脱処理を行う。
         */
        private fun handleBeaconVisits(ctx: Context, tagSession: BeaconTagSession,
                                       pVisits: List<PPiBeaconVisit>) {
            val visits = ArrayList<PPiBeaconVisit>()
            for (pVisit in pVisits) {
                val beaconId = pVisit.pPiBeacon.beaconID
                // Visits are kept when their beacon ID is one of the comma-separated session
                // beacon IDs.
                if (tagSession.sessionBeaconIds.split(",").contains(beaconId)) {
                    visits.add(pVisit)
                }
            }
            val tag = PPiBeaconTag(tagSession.beaconTagId, "", "")
            // The session is ended whenever buildTagVisit returns a tag visit, whatever number of
            // visits matched.
            val tagVisit = SessionEndHandler.buildTagVisit(tag, null, visits, tagSession)
            if (tagVisit == null) {
                return
            }
            sendVisitEnd(tagVisit, ctx)
        }

        /**
         * 全タグセッションに読み込んだ訪問を反映する
         * @param ctx コンテキスト
         * @param beaconVisits 読み込んだBeaconの情報
         */
        private fun handleVisitsBatch(ctx: Context,
                                      beaconVisits: List<PPiBeaconVisit>) {
            // Each stored tag session is reconciled with the same visit list in turn.
            val sessionList = BeaconSessions.loadTagSessionList(ctx)
            if (sessionList == null || sessionList.isEmpty()) return
            for (tagSession in sessionList) {
                syncVisitsForTag(ctx, beaconVisits, tagSession)
            }
        }

        /**
         * 指定したビーコンを除いたビーコンでタグセッションを保存する
         *
         * @param ctx
         * @param tagSessionInfo
         * @param otherBeacon
         */
        private fun sendOtherTagSessions(ctx: Context,
                                         tagSessionInfo: BeaconTagSession, otherBeacon: String?) {
            // Re-saves a tag session without the given beacon, keeping its ID and start time.
            // Example: "A,B" minus A is saved as [B]. When that beacon was the only one, the
            // method returns without saving, so the stored session keeps its old list. A null
            // beacon keeps all IDs.
            val otherBeaconIds = ArrayList<String>()
            val sessionBeaconIdsArray = tagSessionInfo.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            for (beaconId in sessionBeaconIdsArray) {
                if (beaconId != otherBeacon) {
                    otherBeaconIds.add(beaconId)
                }
            }
            if (otherBeaconIds.size == 0) {
                return
            }

            val now = Date()
            SessionVisitBuilder.saveBeaconSession(ctx, tagSessionInfo.beaconTagId, otherBeaconIds,
                    tagSessionInfo.beaconTagSessionId, tagSessionInfo.startTagSessionTime, now)
        }

        /**
         * Builds visits for beacons named by the server tag data, using each item's itemName as a
         * beacon ID and skipping exceptBeaconId. A beacon yields a visit only when four things
         * hold: a stored beacon session has its ID, the ID splits into three parts, beacon data
         * exists and toBeaconVisit returns non-null. A beacon with several matching sessions
         * yields one visit per session.
         */
        private fun collectCandidateVisits(ctx: Context, tagInfos: List<ShopItem>,
                                           sessionList: List<String>, exceptBeaconId: String): ArrayList<PPiBeaconVisit> {
            val visitList = ArrayList<PPiBeaconVisit>()
            for (tagInfo in tagInfos) {
                var ids = tagInfo.itemName
                if (ids == exceptBeaconId) {
                    continue
                }

                for (tagSession in sessionList) {
                    if (TextUtils.isEmpty(tagSession)) {
                        continue
                    }


                    val sessionInfo = BeaconSessions.parseSessionInfo(tagSession)
                    if (tagInfo.itemName == sessionInfo.sessionBeaconId) {
                        ids = tagInfo.itemName
                        val idArr = BeaconSessions.splitBeaconId(ids)
                        idArr?.apply {
                            val uuid = idArr[0]
                            val major = idArr[1]
                            val minor = idArr[2]
                            val beaconData = BeaconRepository.findBeaconData(ctx, uuid, major, minor, ids)
                            beaconData?.apply {
                                val visit = SessionVisitBuilder.toBeaconVisit(beaconData, sessionInfo)
                                visit?.apply {
                                    visitList.add(visit)
                                }
                            }
                        }
                    }
                }

            }
            return visitList
        }

        /**
         * Linear search by item code that returns the first match, or null when none matches.
         */
        private fun findTagById(itemShops: List<ShopItem>, beaconTagId: String): ShopItem? {
            var tag: ShopItem? = null
            for (item in itemShops) {
                if (beaconTagId == item.itemCode) {
                    tag = item
                    break
                }
            }
            return tag
        }

        /**
         * Deletes the file pp_t_session.txt from the app's session directory.
         */
        private fun writeSessionFile(ctx: Context){
            val sessionFileName = "pp_t_session.txt"
            val sessionFileDir:String = LocalFileStore.getAppDirPath(ctx,"/files/ppsdk2/session/")
            LocalFileStore.deleteFile(sessionFileName,sessionFileDir)
        }
    }
}
