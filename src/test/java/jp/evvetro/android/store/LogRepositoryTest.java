/*
 * Checks LogRepository over the error log database. Stored rows come back from getLogs as upload
 * messages whose body is a query string. A duplicate counter can be raised by row id, and
 * deleteLogsBefore purges rows by time. saveLog and addErrorLog both write rows.
 * incrementDuplicateCount then needs the id that addErrorLog returned. The singleton is reset
 * first and closed at the end.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.evvetro.android.data.entity.ErrorLogEntity;
import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.data.provider.ErrorLogDatabase;

@RunWith(RobolectricTestRunner.class)
public class LogRepositoryTest {

    // An error log row becomes an upload body; duplicates are counted; the age purge empties the table.
    @Test
    public void errorLogBecomesUploadBodyCountsDuplicatesAndIsPurged() {
        Context context = RuntimeEnvironment.getApplication();
        ErrorLogDatabase.setInstance(null);
        ErrorLogEntity log = new ErrorLogEntity();
        // Every stored column is NOT NULL: give each text field a value first.
        for (java.lang.reflect.Field f : ErrorLogEntity.class.getDeclaredFields()) {
            // set is called without setAccessible, so a field that cannot be reached this way
            // throws, and the throw is turned into an AssertionError that stops the test.
            if (f.getType() == String.class) try { f.set(log, "0"); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }
        log.sdkVersion = "2.1";
        log.errorMessage = "timeout (x)";
        LogRepository.saveLog(context, log);

        // addErrorLog returns the id of the row it stored, and that id is what
        // incrementDuplicateCount uses to find the counter.
        int id = LogRepository.addErrorLog(context, "timeout (x)");
        assertTrue(LogRepository.incrementDuplicateCount(context, id));
        List<Message> logs = LogRepository.getLogs(context);
        // The first message must carry both the version saved with the log and the raised
        // duplicate count of 1.
        String body = logs.get(0).body;
        assertTrue(body, body.startsWith("?ver=2.1&rnd=0&os=android&"));
        assertTrue(body, body.contains("&cp_type=error&") && body.contains("&cp_act=ppm2_error&"));
        // In the message the space becomes %20 and the parentheses become %28 and %29, and
        // duplicate_count is the last parameter.
        assertTrue(body, body.endsWith("&error_message=timeout%20%28x%29&duplicate_count=1"));

        // The cutoff is the latest time the timestamp format can show, so every stored row is
        // older than it and the table ends up empty.
        assertTrue(LogRepository.deleteLogsBefore(context, "9999/12/31 23:59:59.999"));
        assertEquals(0, LogRepository.getLogs(context).size());
        ErrorLogDatabase.factory.open(context).close();
    }
}
