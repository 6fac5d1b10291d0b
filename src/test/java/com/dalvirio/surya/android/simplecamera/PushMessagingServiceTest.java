/*
 * End-to-end tests of the SDK under Robolectric against a local SdkServer: setup starts the SDK
 * and listens for notice-action broadcasts, then tests feed FCM messages into PushMessagingService
 * as messaging-event intents or call PPSDKManager directly, and check posted notifications,
 * started activities, failure codes, stored frequency settings and server logs. Asynchronous work
 * is waited on with SdkHost.await and SdkHost.settle.
 */
package com.dalvirio.surya.android.simplecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvirio.surya.android.simplecamera.gui.ActivitySplash;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPElementInf;
import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.SdkHost;
import jp.evvetro.android.constants.ProjectNumberProvider;
import jp.evvetro.android.errorcause.NotificationDispatcher;
import jp.evvetro.android.notification.frequency.FrequencyConfigStore;
import jp.evvetro.android.tasks.PPFcmManager;
import server.SdkServer;

/** A server push reaches the app's FCM service, shows one notice, and a tap on it opens the notice's URL. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the host in setup so that teardown can stop it after every test.
     */
    private SdkServer server;
    /**
     * Every notice-action broadcast the SDK sends during a test, in arrival order; hasAction
     * searches it.
     */
    private final List<Intent> noticeActions = new ArrayList<>();
    /** Beacon tag 202, whose notices (in the stand-in bucket) are for member groups. */
    private final PPTagInf tag = new PPTagInf() {
        @Override
        public String getTargetTagDir() {
            return "beacon_tag_id";
        }

        @Override
        public String getTagId() {
            return "202";
        }

        @Override
        public String getEvent() {
            // The tag carries no event and no element; only its directory and id are used by these
            // tests.
            return null;
        }

        @Override
        public PPElementInf getElement() {
            return null;
        }
    };

    @Before
    public void startSdk() throws Exception {
        SdkHost host = new SdkHost();
        server = host.server;
        // Registered before the SDK starts so no early broadcast is missed; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                noticeActions.add(intent);
            }
        }, new IntentFilter("jp.evvetro.android.notification.PP_NOTIFICATION_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        // The notification permission is passed in so the SDK may post the notices checked below.
        host.startSdk(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void serverPushShowsNoticeOnceAndTapOpensUrl() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first push is awaited until exactly one notification is posted.
        push();
        SdkHost.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The second push repeats the same google.message_id and notice id; after settling, the
        // count must still be 1, so the repeat is dropped instead of posting a second notice.
        push();
        SdkHost.settle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // The saved intent is what a tap would deliver.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK", tap.getAction());
        // Delivers the tap to the splash screen; it may start several activities, so all of them
        // are drained and the list is printed if the assertion fails.
        Robolectric.buildActivity(ActivitySplash.class, tap).setup();
        List<String> opened = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened.add(started.getAction() + " " + started.getDataString());
        }
        assertTrue(opened.toString(), opened.contains(Intent.ACTION_VIEW + " https://example.com/notice/42"));
        // The OPEN_NOTIFICATION broadcast may come later than the activity start, so it is
        // awaited.
        SdkHost.await(() -> hasAction("OPEN_NOTIFICATION"));
    }

    /** A noticeList answer comes from FCM in two pages, the second first: joined by message_id, it reaches its pending request's handler. */
    @Test
    public void splitNoticeListAnswerReachesItsRequest() throws Exception {
        List<Integer> failures = new ArrayList<>();
        // Not kept in a variable; failures arrive only through the listener given here.
        new NotificationDispatcher(new PPNotificationListener() {
            @Override
            public void onFailureNotice(int errorCode) {
                failures.add(errorCode);
            }

            @Override
            public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
            }
        });
        HashMap<String, Object> request = new HashMap<>();
        request.put("tagInfo", tag);
        // The pending request is keyed by the message_id both pages carry; tagInfo links the
        // answer to the tag.
        PPFcmManager.Companion.obtain(app).getPendingRequests().put("req-7", request);
        String answer = "{\"status_code\":2000,\"app_frequency_config\":{\"push_limit\":7,\"push_interval_time\":0,"
                + "\"user_push_interval_time\":0,\"max_notice_count\":5,\"ng_start_time\":\"00:00\",\"ng_end_time\":\"00:00\"}}";
        // The JSON is split at character 40 into two pages; page 2-2 is sent first, and joining
        // the parts restores the exact string.
        answer("2-2", answer.substring(40), "req-7");
        SdkHost.settle();
        // With only one page in, the request must still be waiting.
        assertTrue(PPFcmManager.Companion.obtain(app).getPendingRequests().containsKey("req-7"));
        // The missing first page completes the answer; the join must put 2-1 before 2-2 or the
        // JSON would not parse.
        answer("2-1", answer.substring(0, 40), "req-7");
        // The completed answer must produce exactly one failure code, 1011, on the listener.
        SdkHost.await(() -> failures.equals(Arrays.asList(1011)));
        // push_limit 7 from the joined answer is saved in the frequency config.
        assertEquals(7, FrequencyConfigStore.loadConfig(app).pushLimit);
        // Once handled, the request is removed from the pending map.
        assertTrue(PPFcmManager.Companion.obtain(app).getPendingRequests().isEmpty());
    }

    /** An app notice click: a bad id gives 1001; a good one is sent as a click; once stopped, 1007. */
    @Test
    public void userAppNoticeClickIsCheckedAndSent() throws Exception {
        List<Integer> failures = new ArrayList<>();
        // An id that is not a number fails at once with 1001.
        PPSDKManager.didClickUserAppNotification(app, "not-a-number", failures::add);
        PPSDKManager.didClickUserAppNotification(app, "4242", failures::add);
        // A numeric id is sent to the server; its log must show cp_nid with that id.
        SdkHost.await(() -> server.logs().toString().contains("cp_nid=4242"));
        PPSDKManager.serviceStop(app);
        SdkHost.settle();
        // After serviceStop the same valid id fails with 1007.
        PPSDKManager.didClickUserAppNotification(app, "4242", failures::add);
        SdkHost.settle();
        // The exact list also proves the valid click before stopping added no failure.
        assertEquals(Arrays.asList(1001, 1007), failures);
    }

    /** A tag notice is refused on the caller's thread with notices off (1009) and once stopped (1007). */
    @Test
    public void tagNotificationIsRefusedSynchronously() {
        List<Integer> failures = new ArrayList<>();
        PPNotificationListener listener = new PPNotificationListener() {
            @Override
            public void onFailureNotice(int errorCode) {
                failures.add(errorCode);
            }

            @Override
            public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
            }
        };
        PPSettingsManager.setIsActiveNotification(app, false);
        PPSDKManager.sendTagNotification(app, tag, listener);
        PPSDKManager.serviceStop(app);
        PPSDKManager.sendTagNotification(app, tag, listener);
        // No await or settle is used, so both codes had to be delivered before each call returned.
        assertEquals(Arrays.asList(1009, 1007), failures);
    }

    /** The tag's notices are for member groups: the SDK fetches the member's user data and shows only group A's notice. */
    @Test
    public void memberGroupNoticeIsShownAfterTheUserInfoLookup() throws Exception {
        // Sets the member id; the SDK must register it with the server before the notice lookup
        // can find the member's groups.
        PPSettingsManager.setAppValue(app, "member0001");
        // Waits until the device has a UUID and the server's record for that UUID shows
        // member0001.
        SdkHost.await(() -> PPSDKManager.getPPUUID(app) != null && server.device(PPSDKManager.getPPUUID(app)) != null
                && "member0001".equals(server.device(PPSDKManager.getPPUUID(app)).optString("member_id")));
        PPSDKManager.sendTagNotification(app, tag, new PPNotificationListener() {
            @Override
            public void onFailureNotice(int errorCode) {
            }

            @Override
            public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
            }
        });
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits for the first notice, then settles so any later, unwanted notice would also appear
        // before the count of 1 is checked.
        SdkHost.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        SdkHost.settle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Only group A's notice may be shown.
        assertEquals("Members A", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }

    private void push() {
        // Every call uses the same google.message_id m-42, which is what makes the second push in
        // the first test a duplicate.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", ProjectNumberProvider.getProjectNumber())
                .putExtra("google.message_id", "m-42")
                .putExtra("request_type", "serverPush")
                .putExtra("pp2_asns_notice_id", "42")
                .putExtra("title", "Sale")
                .putExtra("message", "Today only")
                .putExtra("url", "https://example.com/notice/42");
        // Each call builds a fresh service instance and passes the intent through onStartCommand.
        Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 1);
    }

    private void answer(String page, String part, String messageId) {
        // google.message_id differs per page so the two pages are separate messages, while
        // message_id is shared and ties them to one pending request.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", ProjectNumberProvider.getProjectNumber())
                .putExtra("google.message_id", "m-" + page)
                .putExtra("request_type", "noticeList")
                .putExtra("message_id", messageId)
                .putExtra("response_page", page)
                .putExtra("response_data", part);
        Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 1);
    }

    /**
     * Matches on the notification_action_type extra of each collected broadcast; false when none
     * matches or none arrived.
     */
    private boolean hasAction(String type) {
        for (Intent intent : noticeActions) {
            if (type.equals(intent.getStringExtra("notification_action_type"))) {
                return true;
            }
        }
        return false;
    }
}
