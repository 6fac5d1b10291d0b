/*
 * Calls ErrorCauseNotifier twice with a per-day frequency cause under Robolectric, first with the
 * app meta-data flag absent and then set, and inspects the broadcasts the application sent.
 */
package jp.evvetro.android.errorcause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.notification.frequency.ErrorFrequency;
import jp.evvetro.android.util.AppMeta;

@RunWith(RobolectricTestRunner.class)
public class ErrorCauseNotifierTest {

    // The error-cause broadcast goes out, to this app only, when the meta-data flag is on, and not when it is off.
    @Test
    public void broadcastsOnlyWithTheDebugFlag() {
        Application app = RuntimeEnvironment.getApplication();
        PPErrorCause cause = new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY);
        ErrorFrequency frequency = new ErrorFrequency();
        frequency.pushLimit = 3;
        Bundle meta = new Bundle();
        // Installs an empty meta-data bundle on this package's info so the flag can be switched by
        // editing that same bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        // Clearing the AppMeta cache before each call makes the notifier read the bundle as it is
        // now; left cached, the second call could still see the flag off.
        AppMeta.metaCache = null;
        ErrorCauseNotifier.sendErrorCauseBroadcast(app, cause, null, frequency, 2, "2026-12-15", "-1");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        meta.putBoolean("PP_DEBUG_ERROR_CAUSE_NOTIFICATION", true);
        AppMeta.metaCache = null;
        ErrorCauseNotifier.sendErrorCauseBroadcast(app, cause, null, frequency, 2, "2026-12-15", "-1");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals("jp.evvetro.android.ERROR_CAUSE", intent.getAction());
        // The package set on the intent keeps the broadcast inside this app.
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY, ((PPErrorCause) intent.getSerializableExtra("ppsdk_action_key_error_cause")).getCause());
        // The extras carry the day's count passed in and the frequency's push limit.
        assertEquals(2, intent.getIntExtra("ppsdk_action_key_count_per_day", 0));
        assertEquals(3, intent.getIntExtra("ppsdk_action_key_error_frequency_push_limit", 0));
    }
}
