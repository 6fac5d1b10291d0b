/*
 * Reports one IOException twice through EventSender under Robolectric, then reads the stored error
 * logs back through LogRepository to check that the repeat lands on the first log instead of
 * adding a row.
 */
package jp.evvetro.android.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.data.provider.ErrorLogDatabase;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.notification.store.CommonDataStore;
import jp.evvetro.android.store.LogRepository;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {

    // The same error reported twice is one error log with a duplicate count, also when its message holds a quote.
    @Test
    public void repeatedErrorIsCountedOnItsLog() {
        Context context = RuntimeEnvironment.getApplication();
        // Resetting the database singleton makes the repository open it again for this test's
        // application context.
        ErrorLogDatabase.setInstance(null);
        // the app key the SDK keeps from its start
        CommonDataStore.setCommonData(context, "app_auth_key", "YOUR_PPSDK_APP_ID");
        EventSender.reportError(context, ExceptionWrapper.wrap(new IOException("can't connect")));
        EventSender.reportError(context, ExceptionWrapper.wrap(new IOException("can't connect")));
        List<Message> logs = LogRepository.getLogs(context);
        assertEquals(1, logs.size());
        // In the body the apostrophe is encoded as %27 and the space as %20; passing the body as
        // the assertion message shows it whenever the suffix does not match.
        assertTrue(logs.get(0).body, logs.get(0).body.endsWith("&error_message=can%27t%20connect&duplicate_count=1"));
    }
}
