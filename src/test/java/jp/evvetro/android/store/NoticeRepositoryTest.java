/*
 * Checks NoticeRepository's stored counters for one notice in the notification database.
 * saveNotices inserts the notice and getNotice reads it back by notification id. updateNotices
 * writes changed fields back, and incrementNoticeCount raises the counter read through badgeCount.
 * priority carries a counter value that the test changes from 1 to 2 through an update. The
 * database singleton is reset first and closed at the end.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.evvetro.android.data.entity.Notification2;
import jp.evvetro.android.data.provider.NotificationDatabase;

@RunWith(RobolectricTestRunner.class)
public class NoticeRepositoryTest {

    // Frequency counters of one notice: stored, updated, and the opened count raised on open.
    @Test
    public void countersAreStoredUpdatedAndOpenedCountRaised() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationDatabase.setInstance(null);
        Notification2 notice = new Notification2();
        notice.setNotificationId("n-1");
        notice.priority = 1;
        notice.setTitle2("tag-9");
        notice.setBody("2026/12/15 09:00:00.000");
        notice.setChannelId("2026-12-15");
        // saveNotices reports success as true, and the row is then keyed by notification id n-1.
        assertTrue(NoticeRepository.saveNotices(context, Collections.singletonList(notice)));

        Notification2 stored = NoticeRepository.getNotice(context, "n-1");
        assertEquals(1, stored.priority);
        assertEquals("2026-12-15", stored.channelId);
        // The stored copy read back is the one changed and passed to updateNotices, so the update
        // finds the existing row.
        stored.priority = 2;
        assertTrue(NoticeRepository.updateNotices(context, Collections.singletonList(stored)));
        // The increment is keyed by notification id alone, with no notice object needed.
        NoticeRepository.incrementNoticeCount(context, "n-1");

        Notification2 after = NoticeRepository.getNotice(context, "n-1");
        assertEquals(2, after.priority);
        // badgeCount was never set before, so the single increment must leave it at 1, and the
        // earlier update must not have reset it.
        assertEquals(1, after.badgeCount);
        // An id with no stored row gives null, not an empty notice.
        assertNull(NoticeRepository.getNotice(context, "n-2"));
        NotificationDatabase.factory.open(context).close();
    }
}
