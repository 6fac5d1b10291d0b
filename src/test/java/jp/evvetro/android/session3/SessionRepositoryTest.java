/*
 * Round-trips one Wi-Fi session through SessionRepository. saveSessions writes the session to the
 * session database, and loadSessions reads every stored session back. The test then compares type,
 * key, id, both times and linked keys field by field. The database singleton is reset first so
 * only this row is read back, and the connection is closed at the end.
 */
package jp.evvetro.android.session3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.data.provider.SessionDatabase;

@RunWith(RobolectricTestRunner.class)
public class SessionRepositoryTest {

    // session_data round trip: the session id and both times come back in their own fields.
    @Test
    public void savedSessionLoadsBackWithItsIdAndTimes() {
        Context context = RuntimeEnvironment.getApplication();
        SessionDatabase.setInstance(null);
        SessionManager.Session wifi = new SessionManager.Session(BeaconType.WIFI, "ap-1", Arrays.asList("t1", "t2"));
        wifi.tag = false;
        wifi.id = "0b6c-session";
        // The two times are 60 000 ms apart, so if the load mixed up arrivedAt and updatedAt, one
        // of the time assertions would fail.
        wifi.arrivedAt = new Date(1_700_000_000_000L);
        wifi.updatedAt = new Date(1_700_000_060_000L);
        ArrayList<Pair<Boolean, SessionManager.Session>> save = new ArrayList<>();
        save.add(new Pair<>(true, wifi));

        SessionRepository repository = new SessionRepository();
        repository.saveSessions(context, save);
        // loadSessions reads the whole table, not only the rows this repository instance saved.
        List<SessionManager.Session> loaded = repository.loadSessions(context);

        // Only one row was written into a freshly reset database, so exactly one session must come
        // back.
        assertEquals(1, loaded.size());
        SessionManager.Session back = loaded.get(0);
        assertEquals(BeaconType.WIFI, back.sessionType);
        assertEquals("ap-1", back.key);
        assertEquals("0b6c-session", back.id);
        assertEquals(wifi.arrivedAt, back.arrivedAt);
        assertEquals(wifi.updatedAt, back.updatedAt);
        // The linked keys must come back in the order they were saved, because the comparison is
        // between lists.
        assertEquals(Arrays.asList("t1", "t2"), back.linkedKeys);
        SessionDatabase.factory.getOrCreate(context).close();
    }
}
