/*
 * Keeps an in-memory registry of regular sessions and tag sessions, indexed by beacon type and
 * then by key, and persists changes through a SessionRepository that is loaded on first use.
 * Incoming sightings make regular sessions arrive or be sighted. Each key in a sighting's
 * linkedKeys becomes a tag session linked both ways to that regular session, and a tag session
 * departs once no regular session links to it. Every public method is synchronized and calls load
 * first, so the maps are filled and repaired before use. Each operation returns SessionEvent
 * snapshots and sends the sessions it changed to storage in a single call.
 */
package jp.evvetro.android.session3

import android.content.Context
import android.util.Pair
import java.util.Date
import java.util.UUID
import jp.evvetro.android.util.ListDiffUtil

/**
 * Only the instance from getInstance is used, and its synchronized methods guard the two maps and
 * the storage field.
 */
internal class SessionManager {

    companion object {

        private val instance: SessionManager = SessionManager()

        @JvmStatic
        fun getInstance(): SessionManager {
            return instance
        }

        /**
         * Stamps the sighted session with the current time and appends a SIGHT event. Here target
         * is the regular session driving the update, and it may be the same object as session.
         * Nothing is queued for storage.
         */
        private fun recordSight(
            target: Session,
            actorAction: SessionAction,
            session: Session,
            events: ArrayList<SessionEvent>,
        ) {
            session.updatedAt = Date()
            events.add(
                EventFactory.create(
                    session,
                    SessionAction.SIGHT,
                    target,
                    actorAction
                )
            )
        }

        /**
         * Links are symmetric, and each key is added only when absent, so repeated sightings never
         * create duplicates. A null key is never added.
         */
        private fun linkSessions(session: Session, other: Session) {
            if (!session.linkedKeys.contains(other.key)) {
                other.key?.let { session.linkedKeys.add(it) }
            }
            if (!other.linkedKeys.contains(session.key)) {
                session.key?.let { other.linkedKeys.add(it) }
            }
        }

        private fun unlinkSessions(session: Session, other: Session) {
            other.key?.let {  session.linkedKeys.remove(it) }
            session.key?.let { other.linkedKeys.remove(it) }
        }

    }

    /**
     * tag false marks a regular session and true a tag session; the rest of the class reads it
     * with !!, so it must not become null.
     */
    class Session private constructor(
        @JvmField var tag: Boolean? = false,

        @JvmField var sessionType: BeaconType? = null,
        @JvmField var key: String? = null,
        @JvmField val linkedKeys: MutableList<String>,

        @JvmField var id: String? = null,
        @JvmField var arrivedAt: Date? = null,
        @JvmField var updatedAt: Date? = null,
    ) {
        constructor(sessionType: BeaconType?, key: String?) : this(
            tag = false,

            sessionType = sessionType,
            key = key,
            linkedKeys = mutableListOf(),
        )

        /**
         * The caller's list is copied, so later link changes do not reach it; a null list becomes
         * empty.
         */
        constructor(sessionType: BeaconType, key: String?, linkedKeys: List<String>?) : this(
            tag = false,

            sessionType = sessionType,
            key = key,
            linkedKeys = linkedKeys?.let { mutableListOf(*it.toTypedArray()) } ?: mutableListOf(),
        )

        /**
         * Copies the key list and both dates into new objects, so the copy stays unchanged when
         * the source is mutated later.
         */
        constructor(session: Session) : this(session.tag, session.sessionType, session.key, mutableListOf(*session.linkedKeys.toTypedArray()), session.id, session.arrivedAt?.let { Date(it.time) }, session.updatedAt?.let { Date(it.time) })
    }

    class SessionEvent {
        lateinit var session: Session
        lateinit var action: SessionAction
        lateinit var target: Session
        lateinit var actorAction: SessionAction

        /**
         * For a regular session with id "s1" and key "k1" on ARRIVE, this gives "s1(session/",
         * then the type, then "/k1/ARRIVE". tag and sessionType must be non-null.
         */
        override fun toString(): String {
            return session.id + "(" +
                    (if (session.tag!!) "tagsession" else "session") +
                    "/" + session.sessionType!!.toString() + "/" + session.key + "/" + action.toString()
        }
    }

    private object EventFactory {
        fun create(session: Session, action: SessionAction, target: Session, actorAction: SessionAction): SessionEvent {
            val event = SessionEvent()
            // Both sessions are stored as copies, so an event keeps the state it had when recorded
            // while linking continues.
            event.session = Session(session)
            event.action = action
            event.target = Session(target)
            event.actorAction = actorAction
            return event
        }
    }

    /**
     * Stays null until load sets it, which happens even when nothing could be loaded, so loading
     * runs only once.
     */
    private var storage: SessionStorage? = null
    private val sessions = HashMap<BeaconType, HashMap<String, Session>>()
    private val tagSessions = HashMap<BeaconType, HashMap<String, Session>>()

    @Synchronized
    fun getSessions(context: Context, sessionType: BeaconType): HashMap<String, Session> {
        load(context)
        // The inner map is copied so callers cannot change the index, but the Session values are
        // the live objects.
        return sessions[sessionType]?.let { HashMap(it) } ?: HashMap()
    }

    @Synchronized
    fun updateSessions(context: Context, sessionEntityList: List<Session>): List<SessionEvent>? {
        // Empty input returns null; any other input returns a list of events, possibly empty.
        if (sessionEntityList.isEmpty()) return null
        load(context)

        // The first value of each Pair is true for a session created or changed in memory and
        // false for one removed.
        val entries = ArrayList<Pair<Boolean, Session>>()
        val events = ArrayList<SessionEvent>()

        for (details in sessionEntityList) {
            val sessionType = details.sessionType ?: continue
            val key = details.key ?: continue

            val tagSessionNotFounds = mutableListOf<String>()
            val tagSessionUnlinks = mutableListOf<String>()

            val actorAction: SessionAction
            // Example: key "k" with linkedKeys ["t1"], neither known, yields ARRIVE for "k" and
            // then ARRIVE for tag "t1" with "k" as target, and both are queued as true. The queued
            // actor is the live object, so the link added afterwards is included when it is saved.
            var actor = findSession(false, sessionType, key)
            if (actor == null) {
                actor = Session(sessionType, key)
                actorAction = SessionAction.ARRIVE
                recordArrival(actor, actorAction, actor, events, entries)
                tagSessionNotFounds.addAll(actor.linkedKeys)
            } else {
                actorAction = SessionAction.SIGHT
                recordSight(actor, actorAction, actor, events)
                // The second output list holds the keys unlinked below. The actor is queued for
                // saving only when either list is non-empty.
                ListDiffUtil.diffLists(actor.linkedKeys, details.linkedKeys, tagSessionNotFounds, tagSessionUnlinks)
                if ((tagSessionNotFounds.size != 0) || (tagSessionUnlinks.size != 0))
                    entries.add(Pair(true, actor))
            }

            // sight or arrive tag sessions
            for (linkedKey in ArrayList(details.linkedKeys)) {
                if (linkedKey == null) continue

                // An unknown key becomes a new tag session with ARRIVE, and a known key gets
                // SIGHT. Both are linked to the actor, which travels as the event's target with
                // its own action.
                val tagSession = findSession(true, sessionType, linkedKey)
                if (tagSession == null) {
                    val notFound = Session(sessionType, linkedKey)
                    notFound.tag = true
                    linkSessions(actor, notFound)
                    recordArrival(actor, actorAction, notFound, events, entries)
                } else {
                    linkSessions(actor, tagSession)
                    recordSight(actor, actorAction, tagSession, events)
                }
            }

            // depart tag sessions
            for (linkedKey in tagSessionUnlinks) {
                // For a tag session that is not stored, only the stale key is dropped from the
                // actor. A stored one is unlinked on both sides and departs only when no regular
                // session still links to it.
                val tagSession = findSession(true, sessionType, linkedKey)
                if (tagSession == null) {
                    actor.linkedKeys.remove(linkedKey)
                } else {
                    unlinkSessions(actor, tagSession)
                    if (tagSession.linkedKeys.size == 0)
                        recordDeparture(actor, actorAction, tagSession, events, entries)
                }
            }
        }

        storage!!.saveSessions(context, entries)

        return events
    }

    @Synchronized
    fun getSession(context: Context, sessionType: BeaconType, sessionTypeKey: String): Session? {
        load(context)
        return findSession(false, sessionType, sessionTypeKey)
    }

    @Synchronized
    fun removeSessions(context: Context, sessionEntityList: List<Session>): List<SessionEvent>? {
        if (sessionEntityList.isEmpty()) return null
        load(context)
        return processDepartures(context, ArrayList(sessionEntityList))
    }

    @Synchronized
    fun clearSessions(context: Context, type: BeaconType) {
        load(context)
        type.toString()

        val entries = ArrayList<Pair<Boolean, Session>>()

        // Iterates over a copy because removeSession deletes from this map. Every session of the
        // type, regular and tag, is queued as false.
        for (session in (sessions[type]?.let { HashSet(it.values) } ?: HashSet())) {
            removeSession(session)
            entries.add(Pair(false, session))
        }
        for (session in (tagSessions[type]?.let { HashSet(it.values) } ?: HashSet())) {
            removeSession(session)
            entries.add(Pair(false, session))
        }

        storage!!.saveSessions(context, entries)
    }

    /**
     * Drops the type entry once its inner map is empty, so findSession then returns null for that
     * type.
     */
    private fun removeSession(session: Session) {
        val sessionType = session.sessionType ?: return
        val isTag = session.tag!!

        val dic = if (isTag) tagSessions else sessions
        val sessions = dic[sessionType] ?: return

        session.key?.let {
            sessions.remove(it)
        }
        if (sessions.size == 0)
            dic.remove(sessionType)
    }

    private fun findSession(isTag: Boolean, sessionType: BeaconType?, key: String) : Session? {
        val dic = if (isTag) tagSessions else sessions
        val sessions = dic[sessionType] ?: return null
        return sessions[key]
    }

    /**
     * A null result from loadSessions leaves the maps as they are and skips the repair.
     */
    private fun load(context: Context) {
        if (storage != null) return
        storage = SessionRepository()

        val loadedSessions = storage!!.loadSessions(context) ?: return

        sessions.clear()
        tagSessions.clear()
        for (details in loadedSessions) {
            addSession(details)
        }

        val fixedEntries = ArrayList<Pair<Boolean, Session>>()

        // Repair stored sessions: recreate missing tag sessions and drop unlinked ones
        val removeDic = HashSet<Session>()
        // Every tag session starts as a removal candidate and is spared only if some regular
        // session links to it. For example, a tag session "t2" that no regular session lists is
        // removed and queued as false.
        for (dic in tagSessions.values) {
            removeDic.addAll(dic.values)
        }

        for (details in loadedSessions) {
            if (!details.tag!!) {
                if (details.linkedKeys.size != 0) {
                    for (linkedKey in ArrayList(details.linkedKeys)) {
                        if (linkedKey == null) continue
                        // A linked key with no stored tag session gets a new tag session with a
                        // fresh id, queued as true. linkSessions then makes both lists name each
                        // other, whatever was stored.
                        var tagSession = findSession(true, details.sessionType, linkedKey)
                        if (tagSession == null) {
                            tagSession = Session(details.sessionType, linkedKey)
                            tagSession.id = UUID.randomUUID().toString()
                            tagSession.tag = true
                            addSession(tagSession)
                            fixedEntries.add(Pair(true, tagSession))
                        }
                        linkSessions(details, tagSession)
                        removeDic.remove(tagSession)
                    }
                }
            }

        }

        for (session in removeDic) {
            removeSession(session)
            fixedEntries.add(Pair(false, session))
        }

        storage!!.saveSessions(context, fixedEntries)
    }

    /**
     * Sessions with a null type or key are never indexed.
     */
    private fun addSession(session: Session) {
        val sessionType = session.sessionType
        val key = session.key

        if ((sessionType != null) && (key != null)) {
            if (session.tag!!)
                tagSessions.getOrPut(sessionType) { HashMap() }[key] = session
            else
                sessions.getOrPut(sessionType) { HashMap() }[key] = session
        }
    }

    private fun recordArrival(
        target: Session,
        actorAction: SessionAction,
        session: Session,
        events: ArrayList<SessionEvent>,
        entries: ArrayList<Pair<Boolean, Session>>
    ) {
        // Arrival gives the session a new random id, and arrivedAt and updatedAt share the same
        // timestamp.
        val now = Date()
        session.updatedAt = now
        session.arrivedAt = now
        session.id = UUID.randomUUID().toString()
        addSession(session)

        events.add(
            EventFactory.create(
                session,
                SessionAction.ARRIVE,
                target,
                actorAction
            )
        )
        entries.add(Pair(true, session))
    }

    private fun recordDeparture(
        target: Session,
        actorAction: SessionAction,
        session: Session,
        events: ArrayList<SessionEvent>,
        entries: ArrayList<Pair<Boolean, Session>>
    ) {
        // The session is removed from the index first, but the event snapshot still holds its
        // linkedKeys.
        removeSession(session)

        events.add(
            EventFactory.create(
                session,
                SessionAction.DEPART,
                target,
                actorAction
            )
        )
        entries.add(Pair(false, session))
    }

    /**
     * Each known regular session departs, with itself as target, and then its tag sessions are
     * unlinked. Example: if t1 is linked to "k" and "m", removing "k" leaves t1 with ["m"] and no
     * DEPART; removing "m" later makes t1 depart. Unknown keys are skipped.
     */
    private fun processDepartures(context: Context, sessionEntityList: List<Session>): ArrayList<SessionEvent> {
        val entries = ArrayList<Pair<Boolean, Session>>()
        val events = ArrayList<SessionEvent>()

        for (details in sessionEntityList) {
            val sessionType = details.sessionType ?: continue
            val key = details.key ?: continue
            val session = findSession(false, sessionType, key) ?: continue

            recordDeparture(session, SessionAction.DEPART, session, events, entries)

            // depart checking tag sessions
            if (session.linkedKeys.size != 0) {
                // Iterates over a copy because unlinkSessions removes entries from
                // session.linkedKeys during the loop.
                for (linkedKey in ArrayList(session.linkedKeys)) {
                    val tagSession = findSession(true, details.sessionType, linkedKey) ?: continue
                    unlinkSessions(session, tagSession)
                    if (tagSession.linkedKeys.size == 0)
                        recordDeparture(session, SessionAction.DEPART, tagSession, events, entries)
                }
            }
        }

        storage!!.saveSessions(context, entries)

        return events
    }

}
