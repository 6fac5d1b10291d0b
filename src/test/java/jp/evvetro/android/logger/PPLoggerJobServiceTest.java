/*
 * Runs the logger's network job through the test host twice, once with the log server down and
 * once up, to see what it uploads and deletes, and checks the send-history string that
 * DebugLogPrefs stores.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobService;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import jp.evvetro.android.SdkHost;
import jp.evvetro.android.logger.database.ConfigStore;
import jp.evvetro.android.logger.database.LocationStore;
import jp.evvetro.android.logger.database.LoggingDBUtil;
import jp.evvetro.android.logger.storage.DebugLogPrefs;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerJobServiceTest {

    // The started logger plans its jobs; the network job (2432) runs send_log_task, which uploads the logger's logs
    // and location fixes and deletes them once sent, and keeps them while the log host cannot be reached.
    @Test
    public void networkJobSendsTheLoggerLogsAndKeepsThemWhileSendsFail() throws Exception {
        SdkHost host = new SdkHost().startSdk();
        try {
            // Firing the host's alarms lets the started logger plan its jobs, which are then
            // awaited by id.
            host.fireAlarms(0);
            SdkHost.await(() -> host.job(PPLoggerJobService.LOGGER_JOB_ID_TASK_NETWORK) != null);
            assertNotNull(host.job(PPLoggerJobService.LOGGER_JOB_ID_TASK_NOT_NETWORK));
            LoggingDBUtil.INSTANCE.insertLog(host.app, "type=vl_user&uuid=u1");
            // A fix taken a minute ago, so it falls before the time later passed to
            // loadLocationsBefore.
            LocationStore.saveLocation(host.app, 35.6812, 139.7671, 10, "gps", System.currentTimeMillis() - 60000);
            // a day has passed since send_log_task last ran
            ConfigStore.saveConfig(host.app, "do_task_time", "send_log_task", "2000-01-01 00:00:00");
            Thread.sleep(1000);

            // With the server stopped the upload fails, and the location must stay stored.
            host.server.stop();
            JobService failed = host.runJob(PPLoggerJobService.LOGGER_JOB_ID_TASK_NETWORK);
            SdkHost.await(() -> host.finished(failed));
            assertEquals(1, LocationStore.loadLocationsBefore(host.app, System.currentTimeMillis()).size());

            // Restarting the server before the second run lets the same job send and then delete.
            host.restartServer();
            JobService sent = host.runJob(PPLoggerJobService.LOGGER_JOB_ID_TASK_NETWORK);
            SdkHost.await(() -> host.finished(sent));
            String body = String.join("\n", host.server.logs());
            // A location is sent as latitude_longitude_accuracy_ followed by more fields; the
            // joined body is the message when this fails.
            assertTrue(body, body.contains("type=vl_user&uuid=u1") && body.contains("35.6812_139.7671_10.0_"));
            assertTrue(LoggingDBUtil.INSTANCE.getLogsBefore(host.app, new Date()).isEmpty());
            assertTrue(LocationStore.loadLocationsBefore(host.app, System.currentTimeMillis()).isEmpty());
        } finally {
            // Stopping in finally keeps the host's server from outliving a failed assertion.
            host.stop();
        }
    }

    // The send history takes its first entry and appends the next ones.
    @Test
    public void sendLogHistoryKeepsEachEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DebugLogPrefs prefs = new DebugLogPrefs(context);
        prefs.appendSendLogHistory("t1", 12);
        prefs.appendSendLogHistory("t2", 5);
        // Entries join with a bar, each as time, count and a false flag separated by underscores.
        assertEquals("t1_12_false|t2_5_false", context.getSharedPreferences("logger_debug", 0).getString("send_log_history", null));
    }
}
