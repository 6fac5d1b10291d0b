package jp.evvetro.android.session3;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.data.entity.ApiResult;
import jp.evvetro.android.store.SessionStore;
import jp.evvetro.android.util.DateUtils2;

/**
 * Converts between SessionManager.Session and the ApiResult records in SessionStore; both
 * directions use one date pattern, so saved times load back.
 */
public final class SessionRepository implements SessionStorage {

    // SessionStorage
    @Override
    public final List<SessionManager.Session> loadSessions(Context context) {
        List<jp.evvetro.android.data.entity.ApiResult> allSessions = SessionStore.getAllSessions(context);
        // A null from the store is returned as null, not as an empty list.
        if (allSessions == null) {
            return null;
        }

        ArrayList<SessionManager.Session> beaconList = new ArrayList<SessionManager.Session>();
        for (jp.evvetro.android.data.entity.ApiResult apiResult: allSessions) {
            // Records whose type code is not 1, 2, 11 or 21 are skipped silently.
            BeaconType companion = createBeaconType(apiResult.b);
            if (companion != null) {
                SessionManager.Session session = new SessionManager.Session(companion, apiResult.c, apiResult.g);
                try {
                    // A time that fails to parse is dropped, and the session is kept without it.
                    session.f = DateUtils2.a(apiResult.e, "yyyy-MM-dd HH:mm:ss");
                } catch (Exception e) {
                    e.getMessage();
                }
                try {
                    session.g = DateUtils2.a(apiResult.f, "yyyy-MM-dd HH:mm:ss");
                } catch (Exception e2) {
                    e2.getMessage();
                }
                session.a = apiResult.a;
                session.e = apiResult.d;
                beaconList.add(session);
            }
        }
        return beaconList;
    }

    // SessionStorage
    @Override
    public final void saveSessions(Context context, ArrayList<Pair<Boolean, SessionManager.Session>> willUpdateSessionList) {
        ArrayList<Pair<Boolean, jp.evvetro.android.data.entity.ApiResult>> listUpdatePair = new ArrayList<Pair<Boolean, jp.evvetro.android.data.entity.ApiResult>>();
        for (Pair<Boolean, SessionManager.Session> updatePair: willUpdateSessionList) {
            jp.evvetro.android.data.entity.ApiResult sessionResult = new jp.evvetro.android.data.entity.ApiResult();
            SessionManager.Session session = updatePair.second;
            Boolean bool = session.a;
            // A null a, b or d throws before SessionStore is called, so no partial list is saved.
            if (bool == null) {
                throw new NullPointerException();
            } else {
                sessionResult.a = bool;
                BeaconType beaconType = session.b;
                if (beaconType == null) {
                    throw new NullPointerException();
                } else {
                    sessionResult.b = beaconType.code;
                    sessionResult.c = session.c;
                    sessionResult.d = session.e;
                    // Null times stay unset in the record rather than being written as text.
                    if (session.f != null) {
                        sessionResult.e = DateUtils2.a(session.f, "yyyy-MM-dd HH:mm:ss");
                    }
                    if (session.g != null) {
                        sessionResult.f = DateUtils2.a(session.g, "yyyy-MM-dd HH:mm:ss");
                    }
                    List<String> list = session.d;
                    if (list == null) {
                        throw new NullPointerException();
                    } else {
                        // Copied, so later changes to the session's list do not reach the stored
                        // record.
                        sessionResult.g = new ArrayList<String>(list);
                        listUpdatePair.add(new Pair<Boolean, jp.evvetro.android.data.entity.ApiResult>(updatePair.first, sessionResult));
                    }
                }
            }
        }

        SessionStore.saveSessions(context, listUpdatePair);
    }

    /**
     * Must match the codes in BeaconType so saved types round-trip; unknown codes give null.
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
