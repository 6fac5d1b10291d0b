/*
 * Keeps an in-memory cache of Wi-Fi entries keyed by Wi-Fi id, feeds scan results into WIFI
 * sessions held by SessionManager, and turns the session events it returns into broadcasts and
 * queued events. The constructor rebuilds the cache from stored sessions and drops sessions with
 * no stored record. refreshEntries records the Wi-Fi seen in a scan, and evictStaleEntries ends
 * sessions unseen for too long. Both pass the resulting events to dispatchVisitChanges, which
 * handles single Wi-Fi sessions and tag sessions separately. Events are only acted on for keys
 * present in the cache, so the cache is filled before sessions are updated and emptied only after
 * removal events are dispatched.
 */
package jp.evvetro.android.wifi.visit;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.evvetro.android.PPWifi;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.errorcause.WifiBroadcaster;
import jp.evvetro.android.data.entity.Coupon;
import jp.evvetro.android.data.entity.CouponDetail;
import jp.evvetro.android.store.WifiLocationRepository;
import jp.evvetro.android.session3.BeaconType;
import jp.evvetro.android.session3.SessionAction;
import jp.evvetro.android.session3.SessionManager;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.LogDataStore;
import jp.evvetro.android.notification.store.ProfilePrefs;
import jp.evvetro.android.wifi.WifiManagerWrapper;
import jp.evvetro.android.wifi.WifiScanState;

public final class WifiVisitTracker {
    /**
     * Cache shared by every method, keyed by Wi-Fi id; each entry holds the stored record
     * (coupon), the last RSSI, the last time seen and a miss counter.
     */
    private final HashMap<String, WifiCacheEntry> entries;

    /**
     * Restores cache entries for Wi-Fi sessions that outlive this object. Each stored session with
     * a matching record gets an entry with RSSI 0 until a scan reports one. Sessions without a
     * record are removed, and the events returned by that removal are not dispatched, so these
     * drops produce no broadcasts.
     */
    public WifiVisitTracker(Context context) {
        this.entries = new HashMap<>();
        Map<String, SessionManager.Session> sessions = SessionManager.getInstance().getSessions(context, BeaconType.WIFI);
        if (sessions.size() > 0) {
            Set<String> keySet = sessions.keySet();
            ArrayList<String> keys = new ArrayList<String>(keySet);
            // A null result is treated as an empty map, which drops every stored Wi-Fi session.
            HashMap<String, Coupon> cached = WifiLocationRepository.findByWifiIds(context, keys);
            if (cached == null) {
                cached = new HashMap<String, Coupon>();
            }
            // Sessions whose Wi-Fi is no longer stored are dropped
            ArrayList<SessionManager.Session> removedSessions = new ArrayList<SessionManager.Session>();
            for (String key : keys) {
                if (cached.containsKey(key)) {
                    this.entries.put(key, new WifiCacheEntry(key, cached.get(key), 0));
                    continue;
                }
                SessionManager.Session removedSession = sessions.get(key);
                // The key came from this same map, so this guard only skips keys mapped to a null
                // session.
                if (removedSession == null) continue;
                removedSessions.add(removedSession);
            }
            // Called even when the list is empty.
            SessionManager.getInstance().removeSessions(context, removedSessions);
        }
    }

    /**
     * Turns each detail into a tag of (value, unit); null or empty input yields an empty list
     * rather than null.
     */
    private static List<PPWifiTag> convertTags(List<CouponDetail> details) {
        ArrayList<PPWifiTag> tags = new ArrayList<PPWifiTag>();
        if (details == null || details.isEmpty()) {
            return tags;
        }
        for (CouponDetail detail : details) {
            tags.add(new PPWifiTag(detail.value, detail.unit));
        }
        return tags;
    }

    /**
     * Requires a cache entry for wifiId and throws otherwise. It first looks for a detail whose
     * value equals tagId and reuses its unit. Failing that, it asks the repository for a name and
     * uses "" when none is found. Objects.equals lets a null tagId match a null detail value.
     */
    private final PPWifiTag findTag(Context context, String wifiId, String tagId) {
        WifiCacheEntry entry = this.entries.get(wifiId);
        if (entry == null) {
            throw new NullPointerException();
        }
        Coupon coupon = entry.coupon;
        if (coupon != null) {
            List<CouponDetail> couponDetails = coupon.details;
            if (couponDetails != null) {
                for (CouponDetail detail : couponDetails) {
                    if (Objects.equals(detail.value, tagId)) {
                        return new PPWifiTag(tagId, detail.unit);
                    }
                }
            }
        }
        String tagName = WifiLocationRepository.findTagName(context, tagId);
        if (tagName == null) {
            tagName = "";
        }
        return new PPWifiTag(tagId, tagName);
    }

    /**
     * Only ARRIVE, SIGHT and DEPART map to a status. Any other action yields null, which every
     * caller rejects with a NullPointerException.
     */
    private static PPWifiVisit.PPWifiVisitStatus toVisitStatus(SessionAction action) {
        switch (action) {
            case ARRIVE: {
                return PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_ARRIVE;
            }
            case SIGHT: {
                return PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_SIGHTING;
            }
            case DEPART: {
                return PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_DEPART;
            }
        }
        return null;
    }

    /**
     * Builds a visit from the cached entry for wifiId, with caller-supplied session times. It
     * returns null when wifiId is not cached, which callers treat as "skip". It throws when the
     * entry has no coupon or start date, or when the action, either date or the mapped status is
     * null.
     */
    private final PPWifiVisit buildVisit(String wifiId, Date arrivedAt, Date updatedAt, String sessionId, SessionAction action) {
        WifiCacheEntry entry = this.entries.get(wifiId);
        if (entry == null) {
            return null;
        }
        Coupon coupon = entry.coupon;
        // A null coupon gives an empty tag list here, but the start-date check below then throws
        // anyway.
        List<PPWifiTag> tags = WifiVisitTracker.convertTags(coupon != null ? coupon.details : null);
        if (wifiId == null) {
            throw new NullPointerException();
        }
        String string = coupon != null ? coupon.startDate : null;
        if (string == null) {
            throw new NullPointerException();
        }
        PPWifi wifi = new PPWifi(wifiId, string, coupon.description, coupon.title4, tags);
        Long dwellTime = null;
        // Dwell time is the difference in milliseconds. For example, arrival at 10:00:00 and
        // update at 10:05:00 gives 300000.
        if (arrivedAt != null && updatedAt != null) {
            dwellTime = updatedAt.getTime() - arrivedAt.getTime();
        }
        if (action == null) {
            throw new NullPointerException();
        }
        PPWifiVisit.PPWifiVisitStatus status = WifiVisitTracker.toVisitStatus(action);
        // RSSI is whatever the last scan, or the constructor's 0, stored for this entry.
        int rssi = entry.rssi;
        if (arrivedAt == null) {
            throw new NullPointerException();
        }
        if (updatedAt == null) {
            throw new NullPointerException();
        }
        if (status == null) {
            throw new NullPointerException();
        }
        return new PPWifiVisit(wifi, rssi, arrivedAt, updatedAt, dwellTime, sessionId, status);
    }

    /**
     * Handles each session event in order. Single Wi-Fi sessions produce a PPWifiVisit, and tag
     * sessions produce a PPWifiTagVisit combined with visits of their linked Wi-Fi. Each is
     * broadcast under an action-specific name, and then a queued event may be sent. A null list
     * does nothing.
     */
    private final void dispatchVisitChanges(Context context, List<SessionManager.SessionEvent> list) {
        if (list == null) {
            return;
        }
        WifiManagerWrapper.getInstance().getScanState(context);
        for (SessionManager.SessionEvent event : list) {
            SessionManager.Session session = event.session;
            if (session == null) {
                throw new NullPointerException();
            }
            Boolean isTag = session.tag;
            if (isTag == null) {
                throw new NullPointerException();
            }
            // Session.tag decides which of the two branches handles the event.
            if (!isTag) {
                // Visit of a single Wi-Fi
                String key = session.key;
                WifiCacheEntry wifiCacheEntry = this.entries.get(key);
                // Events for keys not in the cache, or cached without a record, are skipped
                // silently.
                if (wifiCacheEntry == null) continue;
                Coupon coupon = wifiCacheEntry.coupon;
                int rssi = wifiCacheEntry.rssi;
                if (coupon == null) continue;
                if (key == null) {
                    throw new NullPointerException();
                }
                List<PPWifiTag> tags = WifiVisitTracker.convertTags(coupon.details);
                PPWifi wifi = new PPWifi(key, coupon.startDate, coupon.description, coupon.title4, tags);
                SessionAction action = event.action;
                if (action == null) {
                    throw new NullPointerException();
                }
                PPWifiVisit.PPWifiVisitStatus visitStatus = WifiVisitTracker.toVisitStatus(action);
                // Times are sent as millisecond strings, with "" for a missing date.
                String startTime = session.arrivedAt != null ? String.valueOf(DateUtils2.getTimeMillis(session.arrivedAt)) : "";
                String updateTime = session.updatedAt != null ? String.valueOf(DateUtils2.getTimeMillis(session.updatedAt)) : "";
                String dwellSeconds;
                Long dwellTime;
                if (session.arrivedAt != null && session.updatedAt != null) {
                    dwellTime = session.updatedAt.getTime() - session.arrivedAt.getTime();
                    dwellSeconds = String.valueOf(dwellTime);
                } else {
                    dwellSeconds = "";
                    dwellTime = null;
                }
                String rssiText = String.valueOf(rssi);
                Date arrivedAt = session.arrivedAt;
                if (arrivedAt == null) {
                    throw new NullPointerException();
                }
                Date updatedAt = session.updatedAt;
                if (updatedAt == null) {
                    throw new NullPointerException();
                }
                String sessionId = session.id;
                if (sessionId == null) {
                    throw new NullPointerException();
                }
                if (visitStatus == null) {
                    throw new NullPointerException();
                }
                PPWifiVisit wifiVisit = new PPWifiVisit(wifi, rssi, arrivedAt, updatedAt, dwellTime, sessionId, visitStatus);
                // The record's description is sent as the BSSID and also keys the last-send time
                // for SIGHT throttling.
                String bssid = coupon.description;
                switch (action) {
                    case ARRIVE: {
                        WifiBroadcaster.broadcastVisit(context, "ppsdk_action_wifi_arrive", wifiVisit);
                        // The interval from ProfilePrefs goes to shouldSendWithKey for the
                        // "arrive_wifi" key, and its answer is passed as the last argument of
                        // sendQueuedEvent.
                        boolean shouldSend = EventSender.shouldSendWithKey(context, "arrive_wifi", (long) ProfilePrefs.getSendWifiArriveInterval(context), null);
                        EventSender.INSTANCE.sendQueuedEvent(context, bssid, rssiText, sessionId, startTime, updateTime, dwellSeconds, "arrive_wifi", shouldSend);
                        break;
                    }
                    case SIGHT: {
                        WifiBroadcaster.broadcastVisit(context, "ppsdk_action_wifi_visit", wifiVisit);
                        EventSender eventSender = EventSender.INSTANCE;
                        // SIGHT is always broadcast, but it is only sent when the app config
                        // enables Wi-Fi visit sending.
                        if (AppConfigPrefs.isPpm2WifiVisit(context)) {
                            long currentTime = DateUtils2.getTimeMillis(new Date());
                            long lastSendTime = LogDataStore.INSTANCE.getBssidTime(context, bssid);
                            // The interval is the configured count times 1000 ms. With a count of
                            // 60 and a last send 30 s ago, diff is 30000 < 60000, so the event is
                            // skipped. A negative diff, meaning the stored time is in the future,
                            // does not suppress sending.
                            int visitInterval = ProfilePrefs.getCreateWifiVisitCount(context) * 1000;
                            long diffTime = currentTime - lastSendTime;
                            // A visit is sent at most once per interval for each BSSID
                            if (diffTime < visitInterval && diffTime >= 0L) continue;
                            eventSender.sendQueuedEvent(context, bssid, rssiText, sessionId, startTime, updateTime, dwellSeconds, "visit_wifi",
                                    EventSender.shouldSendWithKey(context, "visit_wifi", (long) ProfilePrefs.getSendWifiVisitInterval(context), null));
                            // The timestamp is stored only after a send, so the next interval
                            // counts from this send.
                            LogDataStore.INSTANCE.setBssidTime(context, bssid, currentTime);
                        }
                        break;
                    }
                    case DEPART: {
                        WifiBroadcaster.broadcastVisit(context, "ppsdk_action_wifi_depart", wifiVisit);
                        boolean shouldSend = EventSender.shouldSendWithKey(context, "depart_wifi", (long) ProfilePrefs.getSendWifiDepartInterval(context), null);
                        EventSender.INSTANCE.sendQueuedEvent(context, bssid, rssiText, sessionId, startTime, updateTime, dwellSeconds, "depart_wifi", shouldSend);
                        break;
                    }
                    default:
                        break;
                }
                continue;
            }
            // Visit of a Wi-Fi tag; the target session is the Wi-Fi that triggered it
            if (session.key == null) continue;
            SessionManager.Session target = event.target;
            if (target == null) {
                throw new NullPointerException();
            }
            String wifiId = target.key;
            String tagId = session.key;
            SessionManager sessionManager = SessionManager.getInstance();
            BeaconType beaconType = session.sessionType;
            if (beaconType == null) {
                throw new NullPointerException();
            }
            Objects.toString(sessionManager.getSessions(context, beaconType));
            String targetSessionId = target.id;
            if (targetSessionId == null) {
                throw new NullPointerException();
            }
            // The main visit uses the target's own times and id, with event.actorAction rather
            // than event.action as its status.
            PPWifiVisit wifiVisit = this.buildVisit(wifiId, target.arrivedAt, target.updatedAt, targetSessionId, event.actorAction);
            // Null means the triggering Wi-Fi is not cached, so the tag event is dropped.
            if (wifiVisit == null) continue;
            ArrayList<PPWifiVisit> linkedVisits = new ArrayList<PPWifiVisit>();
            List<String> linkedKeys = session.linkedKeys;
            if (linkedKeys == null) {
                throw new NullPointerException();
            }
            // Iterates a copy of the linked keys. The triggering Wi-Fi reuses wifiVisit. Other
            // keys are looked up as WIFI sessions and always built as SIGHT, and keys with no
            // session or no cache entry are left out.
            for (String linkedKey : new ArrayList<String>(linkedKeys)) {
                if (linkedKey == null) continue;
                if (Objects.equals(linkedKey, wifiId)) {
                    linkedVisits.add(wifiVisit);
                    continue;
                }
                SessionManager.Session linkedSession = SessionManager.getInstance().getSession(context, BeaconType.WIFI, linkedKey);
                if (linkedSession == null) continue;
                String linkedSessionId = linkedSession.id;
                if (linkedSessionId == null) {
                    throw new NullPointerException();
                }
                PPWifiVisit linkedVisit = this.buildVisit(linkedKey, linkedSession.arrivedAt, linkedSession.updatedAt, linkedSessionId, SessionAction.SIGHT);
                if (linkedVisit != null) {
                    linkedVisits.add(linkedVisit);
                }
            }
            // buildVisit succeeded for wifiId, so its cache entry exists and findTag cannot throw
            // for a missing entry.
            PPWifiTag wifiTag = this.findTag(context, wifiId, tagId);
            String startTime = session.arrivedAt != null ? String.valueOf(DateUtils2.getTimeMillis(session.arrivedAt)) : "";
            String updateTime = session.updatedAt != null ? String.valueOf(DateUtils2.getTimeMillis(session.updatedAt)) : "";
            String dwellSeconds;
            Long dwellTime;
            if (session.arrivedAt != null && session.updatedAt != null) {
                dwellTime = session.updatedAt.getTime() - session.arrivedAt.getTime();
                dwellSeconds = String.valueOf(dwellTime);
            } else {
                dwellSeconds = "";
                dwellTime = null;
            }
            Date arrivedAt = session.arrivedAt;
            if (arrivedAt == null) {
                throw new NullPointerException();
            }
            Date updatedAt = session.updatedAt;
            if (updatedAt == null) {
                throw new NullPointerException();
            }
            String sessionId = session.id;
            if (sessionId == null) {
                throw new NullPointerException();
            }
            // The tag visit carries the tag session's own times and id, while the nested visits
            // carry the Wi-Fi sessions' values.
            PPWifiTagVisit tagVisit = new PPWifiTagVisit(wifiVisit, linkedVisits, wifiTag, arrivedAt, updatedAt, dwellTime, sessionId);
            SessionAction action = event.action;
            // Unlike the single Wi-Fi branch, a null action here skips the event instead of
            // throwing.
            if (action == null) continue;
            switch (action) {
                case ARRIVE: {
                    WifiBroadcaster.broadcastTagVisit(context, "ppsdk_action_wifi_tag_arrive", tagVisit);
                    // tagId is non-null here, so only an empty tag id suppresses sending; the
                    // broadcast still happens.
                    if (!TextUtils.isEmpty(tagId)) {
                        boolean shouldSend = EventSender.shouldSendWithKey(context, "arrive_wifi", (long) ProfilePrefs.getSendWifiArriveInterval(context), null);
                        EventSender.INSTANCE.sendQueuedTagEvent(context, tagId, sessionId, startTime, updateTime, dwellSeconds, "arrive_wifi", shouldSend);
                    }
                    break;
                }
                case SIGHT: {
                    WifiBroadcaster.broadcastTagVisit(context, "ppsdk_action_wifi_tag_visit", tagVisit);
                    EventSender eventSender = EventSender.INSTANCE;
                    if (AppConfigPrefs.isPpm2WifiTagVisit(context) && !TextUtils.isEmpty(tagId)) {
                        long currentTime = DateUtils2.getTimeMillis(new Date());
                        // Tag ids share the same last-send store as BSSIDs, keyed by the tag id
                        // itself.
                        long lastSendTime = LogDataStore.INSTANCE.getBssidTime(context, tagId);
                        int visitInterval = ProfilePrefs.getCreateWifiVisitCount(context) * 1000;
                        long diffTime = currentTime - lastSendTime;
                        // A visit is sent at most once per interval for each tag
                        if (diffTime < visitInterval && diffTime >= 0L) continue;
                        eventSender.sendQueuedTagEvent(context, tagId, sessionId, startTime, updateTime, dwellSeconds, "visit_wifi",
                                EventSender.shouldSendWithKey(context, "visit_wifi", (long) ProfilePrefs.getSendWifiVisitInterval(context), null));
                        LogDataStore.INSTANCE.setBssidTime(context, tagId, currentTime);
                    }
                    break;
                }
                case DEPART: {
                    WifiBroadcaster.broadcastTagVisit(context, "ppsdk_action_wifi_tag_depart", tagVisit);
                    if (!TextUtils.isEmpty(tagId)) {
                        boolean shouldSend = EventSender.shouldSendWithKey(context, "depart_wifi", (long) ProfilePrefs.getSendWifiDepartInterval(context), null);
                        EventSender.INSTANCE.sendQueuedTagEvent(context, tagId, sessionId, startTime, updateTime, dwellSeconds, "depart_wifi", shouldSend);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Precondition: every scan entry has a coupon with non-null details, or this throws. For each
     * scanned key it builds a WIFI session carrying the detail values as tag ids. It then creates
     * or refreshes the cache entry with time now, zero misses, the new record and RSSI. The cache
     * is updated before updateSessions, so dispatchVisitChanges finds every scanned key.
     */
    public final void refreshEntries(Context context, HashMap<String, WifiCacheEntry> scanResults, long now) {
        Objects.toString(scanResults.keySet());
        ArrayList<SessionManager.Session> updateSessions = new ArrayList<SessionManager.Session>();
        for (Map.Entry<String, WifiCacheEntry> entry : scanResults.entrySet()) {
            String key = entry.getKey();
            WifiCacheEntry scanEntry = entry.getValue();
            Coupon coupon = scanEntry.coupon;
            ArrayList<String> tagIds = new ArrayList<String>();
            List<CouponDetail> details = coupon != null ? coupon.details : null;
            if (details == null) {
                throw new NullPointerException();
            }
            for (CouponDetail detail : details) {
                tagIds.add(detail.value);
            }
            updateSessions.add(new SessionManager.Session(BeaconType.WIFI, key, tagIds));
            int rssi = scanEntry.rssi;
            WifiCacheEntry cacheEntry = this.entries.get(key);
            if (cacheEntry == null) {
                // First sighting of this key; the entry is created here and filled in below.
                cacheEntry = new WifiCacheEntry(key);
                this.entries.put(key, cacheEntry);
            }
            cacheEntry.lastSeenAt = now;
            cacheEntry.missCount = 0;
            cacheEntry.coupon = coupon;
            cacheEntry.rssi = rssi;
        }
        // The events returned by updateSessions are dispatched immediately, within the same call.
        List<SessionManager.SessionEvent> events = SessionManager.getInstance().updateSessions(context, updateSessions);
        this.dispatchVisitChanges(context, events);
    }

    /**
     * For each stored WIFI session whose key is cached but missing from this scan, it counts a
     * miss and compares the time since last seen with three scan intervals. Sessions reaching that
     * limit are removed. Sessions with no cache entry are never considered here. The miss counter
     * is incremented but not used in the decision.
     */
    public final void evictStaleEntries(Context context, HashMap<String, WifiCacheEntry> scanResults, long now) {
        Map<String, SessionManager.Session> sessionEntry = SessionManager.getInstance().getSessions(context, BeaconType.WIFI);
        ArrayList<SessionManager.Session> removedSessions = new ArrayList<SessionManager.Session>();
        ArrayList<String> removedEntries = new ArrayList<String>();
        // The scan state is only required once a candidate reaches the limit check; a null state
        // throws there.
        WifiScanState scanState = WifiManagerWrapper.getInstance().getScanState(context);
        for (Map.Entry<String, SessionManager.Session> entry : sessionEntry.entrySet()) {
            String key = entry.getKey();
            SessionManager.Session session = entry.getValue();
            WifiCacheEntry cacheEntry = this.entries.get(key);
            if (cacheEntry == null || scanResults.containsKey(key)) continue;
            ++cacheEntry.missCount;
            long diffSeen = now - cacheEntry.lastSeenAt;
            if (scanState == null) {
                throw new NullPointerException();
            }
            // Evicted once unseen for three scan intervals
            if (diffSeen < (long) scanState.scanInterval * 3L * 1000L) continue;
            removedSessions.add(session);
            removedEntries.add(key);
        }
        // Events are dispatched before the cache entries are removed, so departure visits can
        // still read the record and RSSI.
        List<SessionManager.SessionEvent> evictEvents = SessionManager.getInstance().removeSessions(context, removedSessions);
        this.dispatchVisitChanges(context, evictEvents);
        // Entries are removed only for sessions passed to removeSessions above.
        for (String removedEntry : removedEntries) {
            this.entries.remove(removedEntry);
        }
    }
}
