package jp.evvetro.android.session3;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Where SessionManager keeps its sessions. In saveSessions a pair whose first is true is stored
 * (replacing the same session), false removes it.
 */
public interface SessionStorage {
    List<SessionManager.Session> loadSessions(Context context);

    void saveSessions(Context context, ArrayList<Pair<Boolean, SessionManager.Session>> sessions);
}
