/*
 * Runs the scheduled job service end to end against a local SDK host and its fake server. start()
 * boots the SDK before every test and stop() shuts it down after, so no server or store state
 * carries over between tests. Each test first queues data or changes a setting, then runs a job by
 * its id. It then waits until the job reports finished or the server shows the expected uploads.
 * Order matters: data is queued before a job runs, and the server is stopped before the failing
 * send and restarted before the batch.
 */
package jp.evvetro.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobService;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import jp.evvetro.android.SdkHost;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.notification.store.BatchPrefs;
import jp.evvetro.android.store.LogRepository;
import jp.evvetro.android.store.SldRepository;
import jp.evvetro.android.store.SldStore;
import jp.evvetro.android.util.LocationHelper;

@RunWith(RobolectricTestRunner.class)
public class PPJobServiceTest {
    private SdkHost host;

    @Before
    public void start() throws Exception {
        host = new SdkHost().startSdk();
        // "[ok]" shows the start callback ran once and succeeded, so the jobs below run on a fully
        // started SDK.
        assertEquals("[ok]", host.started.toString());
    }

    @After
    public void stop() {
        host.stop();
    }

    // Logs written by the jobs wait for the batch job; an IMP job that cannot reach the server keeps its log for it;
    // the network batch job (3585) sends events, errors and location history and deletes them once sent.
    @Test
    public void queuedLogsAreSentByTheBatchJobAndKeptWhileSendsFail() throws Exception {
        // Three kinds of pending data are created. The first is an error log. The second is a
        // location sent with no Wi-Fi scan. The third is an impression saved as a log, which also
        // schedules the IMP adjustment job whose extras carry the log type.
        EventSender.reportError(host.app, ExceptionWrapper.wrap(new IOException("it's down")));
        Location here = new Location("gps");
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        LocationHelper.sendLocationWithWifi(host.app, here, null, null);
        EventSender.sendImpressionWithPersist(host.app, "n1", "title", "message", "app", null, null, null);
        assertEquals("IMP", host.job(PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_IMP).getExtras().getString("intent_key_send_log_type"));

        // With the server down, the IMP job's send fails, and the store check after it shows the
        // failed send keeps exactly one IMP row.
        host.server.stop();
        JobService imp = host.runJob(PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_IMP);
        SdkHost.await(() -> host.finished(imp));
        assertEquals(1, SldStore.getSldsByType(host.app, "IMP").size());

        host.restartServer();
        JobService batch = host.runJob(PPJobService.PP_JOB_ID_NETWORK_BATCH);
        // The wait needs three or more server lines and an empty log table: one line each for the
        // impression, the error and the location history.
        SdkHost.await(() -> host.server.logs().size() >= 3 && LogRepository.getLogs(host.app).isEmpty());
        String sent = String.join("\n", host.server.logs());
        assertTrue(sent, sent.contains("cp_act=IMP&cp_nid=n1"));
        // The error text arrives URL-encoded in the body: the apostrophe becomes %27 and the space
        // becomes %20.
        assertTrue(sent, sent.contains("cp_act=ppm2_error") && sent.contains("error_message=it%27s%20down"));
        assertTrue(sent, sent.contains("35.6812"));
        assertTrue(SldStore.getAllSlds(host.app).isEmpty());
        assertTrue(LogRepository.getLogs(host.app).isEmpty());
        List<?> history = SldRepository.getSldList(host.app);
        // The history read can return null when nothing is stored, so either null or an empty list
        // counts as cleared.
        assertTrue(history == null || history.isEmpty());
    }

    // The network batch job lists the S3 bucket again once the configured update interval has passed, not before.
    @Test
    public void s3ListIsRefreshedWhenItsIntervalHasPassed() throws Exception {
        // An update interval of 1 makes the stored listing stale once the 1100 ms sleep below has
        // passed, so the first run must list again and move the request time forward.
        host.app.getSharedPreferences("pp_app_config", 0).edit().putInt("s3_list_update_interval", 1).commit();
        long before = BatchPrefs.getS3ListRequestTime(host.app);
        Thread.sleep(1100);
        JobService first = host.runJob(PPJobService.PP_JOB_ID_NETWORK_BATCH);
        SdkHost.await(() -> host.finished(first));
        long listed = BatchPrefs.getS3ListRequestTime(host.app);
        assertTrue(listed > before);

        // Raising the interval to 10800 makes the listing just taken count as fresh, so the second
        // run must leave the request time exactly as the first run set it.
        host.app.getSharedPreferences("pp_app_config", 0).edit().putInt("s3_list_update_interval", 10800).commit();
        JobService second = host.runJob(PPJobService.PP_JOB_ID_NETWORK_BATCH);
        SdkHost.await(() -> host.finished(second));
        assertEquals(listed, BatchPrefs.getS3ListRequestTime(host.app));
    }

    // The offline batch job (3586) sends the user report once a day.
    @Test
    public void offlineBatchJobSendsTheDailyUserReportOnce() throws Exception {
        // Both runs fall on the same day, so only the first one may send a USER report, and the
        // count after the loop must be 1.
        for (int run = 0; run < 2; run++) {
            JobService batch = host.runJob(PPJobService.PP_JOB_ID_NOT_NETWORK_BATCH);
            SdkHost.await(() -> host.finished(batch));
        }
        long reports = host.server.logs().stream().filter(line -> line.contains("&cp_act=USER&")).count();
        assertEquals(1, reports);
    }
}
