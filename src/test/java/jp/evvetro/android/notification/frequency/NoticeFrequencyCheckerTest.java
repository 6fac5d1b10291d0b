/*
 * Checks NoticeFrequencyChecker's push interval by giving it last-push times formatted as UTC
 * strings a few minutes in the past.
 */
package jp.evvetro.android.notification.frequency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.evvetro.android.data.entity.Notification2;

@RunWith(RobolectricTestRunner.class)
public class NoticeFrequencyCheckerTest {

    /** A notice pushed within its interval waits; one pushed longer ago may go again. */
    @Test
    public void pushIntervalBlocksOnlyRecentPush() {
        ErrorFrequency frequency = new ErrorFrequency();
        // With an interval of 5, a push 1 minute ago is blocked and one 10 minutes ago is allowed,
        // so the unit behaves as minutes.
        frequency.pushIntervalTime = 5;
        Notification2 notice = new Notification2();
        assertFalse(NoticeFrequencyChecker.canSendNotice(frequency, notice, utcMinutesAgo(1)));
        assertTrue(NoticeFrequencyChecker.canSendNotice(frequency, notice, utcMinutesAgo(10)));
    }

    private static String utcMinutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal keeps the multiply out of int overflow; 10 minutes is 600000 ms back
        // from now.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }
}
