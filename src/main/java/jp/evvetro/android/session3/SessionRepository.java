/*
 * Converts between the SessionManager.Session objects used at runtime and the ApiResult records
 * kept by SessionStore, in both directions, behind the SessionStorage interface. Loading maps each
 * record's integer type through createBeaconType and parses its date strings. Saving reverses each
 * step with BeaconType.code and formats the dates. Both directions use the same date pattern, so
 * text written by one is in the form the other parses, though any part of a time below one second
 * is lost.
 */
package jp.evvetro.android.session3;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.ApiResult;
import jp.evvetro.android.store.SessionStore;
import jp.evvetro.android.util.DateUtils2;

public final class SessionRepository implements SessionStorage {

    // SessionStorage
    @Override
    public final List<SessionManager.Session> loadSessions(Context context) {
        // A null list from the store is returned as null, not as an empty list, so callers must
        // check for null.
        List<jp.evvetro.android.data.entity.ApiResult> allSessions = SessionStore.getAllSessions(context);
        if (allSessions == null) {
            return null;
        }

        ArrayList<SessionManager.Session> beaconList = new ArrayList<SessionManager.Session>();
        for (jp.evvetro.android.data.entity.ApiResult apiResult: allSessions) {
            // A record whose type code is not one of the four known codes gets null here and is
            // skipped, so a type of 3, for example, is left out of the result.
            BeaconType companion = createBeaconType(apiResult.type);
            if (companion != null) {
                SessionManager.Session session = new SessionManager.Session(companion, apiResult.typeKey, apiResult.relatTypeKeyList);
                try {
                    // A start time that fails to parse is swallowed, leaving arrivedAt as the
                    // constructor set it; the rest of the record, including the update time, is
                    // still loaded.
                    session.arrivedAt = DateUtils2.parseDate(apiResult.startTime, "yyyy-MM-dd HH:mm:ss");
                } catch (Exception e) {
                    e.getMessage();
                }
                try {
                    session.updatedAt = DateUtils2.parseDate(apiResult.lastUpdateTime, "yyyy-MM-dd HH:mm:ss");
                } catch (Exception e2) {
                    e2.getMessage();
                }
                session.tag = apiResult.tagFlag;
                session.id = apiResult.sessionId;
                beaconList.add(session);
            }
        }
        return beaconList;
    }

    // SessionStorage
    @Override
    public final void saveSessions(Context context, ArrayList<Pair<Boolean, SessionManager.Session>> willUpdateSessionList) {
        // The whole converted list is built first and handed to SessionStore in a single call at
        // the end.
        ArrayList<Pair<Boolean, jp.evvetro.android.data.entity.ApiResult>> listUpdatePair = new ArrayList<Pair<Boolean, jp.evvetro.android.data.entity.ApiResult>>();
        for (Pair<Boolean, SessionManager.Session> updatePair: willUpdateSessionList) {
            jp.evvetro.android.data.entity.ApiResult sessionResult = new jp.evvetro.android.data.entity.ApiResult();
            SessionManager.Session session = updatePair.second;
            Boolean bool = session.tag;
            // A null tag, sessionType or linkedKeys throws before SessionStore is called, so no partial
            // list is saved.
            if (bool == null) {
                throw new NullPointerException();
            } else {
                sessionResult.tagFlag = bool;
                BeaconType beaconType = session.sessionType;
                if (beaconType == null) {
                    throw new NullPointerException();
                } else {
                    sessionResult.type = beaconType.code;
                    sessionResult.typeKey = session.key;
                    sessionResult.sessionId = session.id;
                    // Null dates are left unset on the record rather than written as text.
                    if (session.arrivedAt != null) {
                        sessionResult.startTime = DateUtils2.formatDate(session.arrivedAt, "yyyy-MM-dd HH:mm:ss");
                    }
                    if (session.updatedAt != null) {
                        sessionResult.lastUpdateTime = DateUtils2.formatDate(session.updatedAt, "yyyy-MM-dd HH:mm:ss");
                    }
                    List<String> list = session.linkedKeys;
                    if (list == null) {
                        throw new NullPointerException();
                    } else {
                        // The linked keys are copied into a new list, so later changes to the
                        // session's list do not alter the record being saved.
                        sessionResult.relatTypeKeyList = new ArrayList<String>(list);
                        listUpdatePair.add(new Pair<Boolean, jp.evvetro.android.data.entity.ApiResult>(updatePair.first, sessionResult));
                    }
                }
            }
        }

        SessionStore.saveSessions(context, listUpdatePair);
    }

    /**
     * Inverse of BeaconType.code; any other code, such as 0, returns null.
     */
    private static BeaconType createBeaconType(int resultCode) {
        if (resultCode == 1)
            return BeaconType.IBEACON;
        else if (resultCode == 2)
            return BeaconType.PPBEACON;
        else if (resultCode == 11)
            return BeaconType.GEOAREA;
        else if (resultCode == 21)
            return BeaconType.WIFI;
        return null;
    }
}
