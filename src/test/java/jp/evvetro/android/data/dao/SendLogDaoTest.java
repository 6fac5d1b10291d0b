/*
 * Runs SendLogDao's insert, queries and raw-clause delete against a fresh send log database.
 */
package jp.evvetro.android.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.data.provider.SendLogDatabase;

@RunWith(RobolectricTestRunner.class)
public class SendLogDaoTest {

    /**
     * Builds a row whose body is the query string and whose text holds the send log type it is
     * filtered by.
     */
    private static Message log(String body, String type) {
        Message m = new Message();
        m.body = body;
        m.setText(type);
        return m;
    }

    @Test
    public void insertQueryDeleteOnSendLogTable() {
        Context context = RuntimeEnvironment.getApplication();
        SendLogDatabase.setInstance(null);
        SQLiteDatabase db = SendLogDatabase.factory.getOrCreate(context).getWritableDatabase();
        SendLogDao dao = new SendLogDao(db);

        long first = dao.insert(log("a=1", "beacon"));
        dao.insert(log("b=2", "geo"));

        List<Message> beacon = dao.findBySendLogType("beacon");
        assertEquals(1, beacon.size());
        assertEquals("a=1", beacon.get(0).body);
        // rank comes back holding the row id that insert returned.
        assertEquals(first, beacon.get(0).rank);
        // findAll returns the rows in insertion order here, so the geo row is second.
        assertEquals("geo", dao.findAll().get(1).getText());

        dao.delete("_id = " + first);
        assertNull(dao.findById(first));
        // With no match the lookup gives null rather than an empty list, so callers must check for
        // null.
        assertNull(dao.findBySendLogType("beacon"));
        assertEquals(1, dao.findAll().size());
        SendLogDatabase.factory.getOrCreate(context).close();
    }
}
