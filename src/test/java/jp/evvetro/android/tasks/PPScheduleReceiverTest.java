/*
 * Checks that a boot broadcast makes the schedule receiver arm both the batch check alarm and the
 * S3 list alarm. It then checks that firing the list alarm refreshes the listing time and arms the
 * next list alarm. The SDK host delivers the broadcast, fires alarms and finds them by action.
 * stop() runs in finally so a failed assertion still shuts the host down.
 */
package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.evvetro.android.SdkHost;
import jp.evvetro.android.notification.store.BatchPrefs;

@RunWith(RobolectricTestRunner.class)
public class PPScheduleReceiverTest {

    // After a boot the receiver re-arms the batch check and the S3 list alarm (due one update interval after the last
    // listing); when that alarm fires, the lists are fetched again and the alarm is armed anew.
    @Test
    public void bootArmsTheS3ListAlarmWhoseRunRefreshesTheList() throws Exception {
        SdkHost host = new SdkHost().startSdk();
        try {
            // With an interval of 1, the alarm is due 1000 ms after the last listing, as the
            // assertion below checks, so the interval is counted in seconds.
            host.app.getSharedPreferences("pp_app_config", 0).edit().putInt("s3_list_update_interval", 1).commit();
            host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
            SdkHost.await(() -> host.alarm("get_s3_list_alarm") != null);
            assertNotNull(host.alarm("jp.pp.android.schedulemanager.batch.job.check"));
            long listed = BatchPrefs.getS3ListRequestTime(host.app);
            // The trigger time is worked out from the stored listing time, not from the time of
            // the boot broadcast.
            assertEquals(listed + 1000, host.alarm("get_s3_list_alarm").triggerAtTime);

            // Sleeping 1100 ms puts the clock past that 1000 ms trigger, so the list alarm is due
            // when fireAlarms runs.
            Thread.sleep(1100);
            assertTrue(host.fireAlarms(0).contains("get_s3_list_alarm"));
            // The wait covers both the new listing time and the new alarm, since the two may be
            // set in either order.
            SdkHost.await(() -> BatchPrefs.getS3ListRequestTime(host.app) > listed && host.alarm("get_s3_list_alarm") != null);
            assertTrue(BatchPrefs.getS3ListRequestTime(host.app) > listed);
            // The new alarm is again due 1000 ms after the new listing, so every refresh re-arms
            // from its own time.
            assertEquals(BatchPrefs.getS3ListRequestTime(host.app) + 1000, host.alarm("get_s3_list_alarm").triggerAtTime);
        } finally {
            host.stop();
        }
    }
}
