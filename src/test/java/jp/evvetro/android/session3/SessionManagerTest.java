/*
 * Checks how SessionManager treats a stored tag session that no actor session links to. The test
 * writes such a session through SessionRepository, then passes updateSessions a Wi-Fi session that
 * lists the tag key as linked. It expects that sighting to be a fresh arrival and not a
 * continuation of the stored row. The SessionDatabase singleton is reset first so rows from other
 * tests are not loaded, and the database is closed at the end.
 */
package jp.evvetro.android.session3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.data.provider.SessionDatabase;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    // A stored tag session no actor links to is dropped on load; a later sighting of it is an arrival.
    @Test
    public void orphanTagSessionIsDroppedOnLoad() {
        Context context = RuntimeEnvironment.getApplication();
        SessionDatabase.setInstance(null);
        SessionManager.Session orphan = new SessionManager.Session(BeaconType.WIFI, "tag-x", Collections.<String>emptyList());
        orphan.tag = true;
        orphan.id = "old-id";
        // Both times get the same fixed instant so that every time field of the stored row is
        // filled.
        orphan.arrivedAt = orphan.updatedAt = new Date(1_700_000_000_000L);
        ArrayList<Pair<Boolean, SessionManager.Session>> save = new ArrayList<>();
        save.add(new Pair<>(true, orphan));
        new SessionRepository().saveSessions(context, save);

        // updateSessions loads the stored sessions, then merges in this Wi-Fi sighting and its
        // linked tag key, and returns one event per session it changed.
        List<SessionManager.SessionEvent> events = SessionManager.getInstance().updateSessions(context,
                Collections.singletonList(new SessionManager.Session(BeaconType.WIFI, "ap-1", Collections.singletonList("tag-x"))));

        SessionManager.SessionEvent tagEvent = null;
        // If several events carry the tag key, the last one is kept. If none does, tagEvent stays
        // null and the test fails on the next line.
        for (SessionManager.SessionEvent e : events) if ("tag-x".equals(e.session.key)) tagEvent = e;
        assertEquals(SessionAction.ARRIVE, tagEvent.action);
        // A new id shows the orphan was dropped on load and the arrival opened a new session
        // instead of reviving the stored one.
        assertNotEquals("old-id", tagEvent.session.id);
        SessionDatabase.factory.getOrCreate(context).close();
    }
}
