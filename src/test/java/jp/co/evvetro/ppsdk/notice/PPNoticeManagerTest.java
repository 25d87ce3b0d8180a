/*
 * Follows an SDK notice push from the app's FCM service to a posted notification, and then through
 * its tap on both sides of API 31. From API 31 the tap is an activity PendingIntent to
 * PPSDKNotificationTopActivity; below it, the tap is a broadcast that leaves a pending
 * PP3NNoticeService job. Either path must open the notice URL with ACTION_VIEW, report to the app
 * through log lines under tag PPSDKGeoEvent, and store exactly one click row for notice 41.
 * startSdk brings up the stub server and a started SDK before each test.
 */
package jp.co.evvetro.ppsdk.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import com.google.firebase.messaging.RemoteMessage;
import hk.co.akindo_quarotia.sushiroapp.R;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController;
import jp.co.quarotia.activity.PPSDKNotificationTopActivity;
import jp.co.quarotia.push.PushReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PPNoticeManagerTest {
    private static final String URL = "https://example.jp/campaign/41";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private StubServer server;

    @Before
    public void startSdk() throws Exception {
        server = Sdk.server();
        PPSDKManager sdk = Sdk.fresh();
        Sdk.start(sdk, Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a notice data message with id 41, a title, text, URL and start time; only the from
     * value decides whether it is the SDK's sender.
     */
    private static RemoteMessage push(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("notification_id", "41");
        bundle.putString("notification_title", "新メニュー");
        bundle.putString("notification_message", "本日から販売開始");
        bundle.putString("notification_url", URL);
        bundle.putString("push_start", "2026-08-01 10:00:00");
        return new RemoteMessage(bundle);
    }

    /**
     * The notice reaches the app's FCM service, which hands it to the SDK; it is offered to the
     * app's PPSDKNoticeReceiver and posted with the app's icon.
     */
    private Notification pushed() throws Exception {
        // A message from another sender must be refused by the SDK.
        assertFalse(PPNoticeManager.onMessageReceived(app, push("1234567")));
        // The real push comes from the registered sender and goes through the app's PushReceiver
        // service.
        Robolectric.buildService(PushReceiver.class).create().get().onMessageReceived(push(Sdk.SENDER_ID));
        // Posting is asynchronous, so the test waits for exactly one notification.
        Sdk.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private int clicks() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ppsdk3_notice.ppdb").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            // Counts click events for notice 41 only.
            return (int) DatabaseUtils.queryNumEntries(db, "notice_event", "notice_id = 41 AND notice_action = 'click'");
        }
    }

    private String openedUrl() throws Exception {
        Intent[] opened = new Intent[1];
        // The assignment inside the lambda keeps the first started activity for the checks below.
        Sdk.waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0].getDataString();
    }

    private static String appWasAsked(String what) {
        // Returns the latest log line under the tag that starts with the given name, or null if
        // there is none.
        return ShadowLog.getLogsForTag("PPSDKGeoEvent").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(what)).reduce((a, b) -> b).orElse(null);
    }

    /** Waits until the notice thread has run what was posted to it. */
    private static void noticeThreadIdle() throws Exception {
        // Posting a task to the controller's private handler and awaiting it means every task
        // posted earlier to that handler has run.
        Field field = PP3NNoticeController.class.getDeclaredField("mNoticeControllerHandler");
        field.setAccessible(true);
        CountDownLatch idle = new CountDownLatch(1);
        ((Handler) field.get(PP3NNoticeController.Companion.getInstance())).post(idle::countDown);
        idle.await();
    }

    @Test
    public void pushIsShownAndTapFromApi31OpensUrlRecordedOnce() throws Exception {
        Notification notification = pushed();
        // The small icon must be the app's push icon.
        assertEquals(R.drawable.push_ico, notification.getSmallIcon().getResId());
        assertEquals("新メニュー", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(appWasAsked("noticeWillPush"));

        PendingIntent tap = notification.contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        Intent tapped = shadowOf(tap).getSavedIntent();
        Robolectric.buildActivity(PPSDKNotificationTopActivity.class, tapped).setup();
        assertEquals(URL, openedUrl());
        // The click report must contain pushStart as the Date parsed from the push's start string,
        // printed through Date.toString by the concatenation.
        assertTrue(appWasAsked("noticeDidClick").contains("pushStart=" + new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss").parse("2026-08-01 10:00:00")));
        assertEquals(1, clicks());

        // The same tap delivered again is not handled twice.
        Robolectric.buildActivity(PPSDKNotificationTopActivity.class, tapped).setup();
        // Waiting on the notice thread makes sure a second click, had one been recorded, is
        // counted before the check.
        noticeThreadIdle();
        assertEquals(1, clicks());
    }

    @Test
    public void tapBeforeApi31GoesThroughOpenReceiverAndNoticeService() throws Exception {
        Intent tapped;
        int sdkInt = Build.VERSION.SDK_INT;
        // SDK_INT is set to R, the release before 31, and restored in finally so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            PendingIntent tap = pushed().contentIntent;
            assertTrue(shadowOf(tap).isBroadcastIntent());
            tapped = shadowOf(tap).getSavedIntent();
            // Sending the broadcast tap must enqueue a job for PP3NNoticeService.
            tap.send();
            // WorkManager's periodic jobs are pending beside it
            Sdk.waitFor(() -> app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                    .anyMatch(job -> job.getService().getClassName().equals(PP3NNoticeService.class.getName())));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }

        // The job's work: the tap handed to the service (JobScheduler's shadow keeps no work items).
        PP3NNoticeService service = Robolectric.setupService(PP3NNoticeService.class);
        // The work intent is the tap plus the proc kind DO_NOTICE_TAP.
        Intent work = new Intent(tapped).putExtra(PP3NNoticeService.NOTICE_SERVICE_PROC_KIND, PP3NNoticeService.DO_NOTICE_TAP);
        // onHandleWork runs on its own thread while openedUrl polls for the started activity.
        new Thread(() -> service.onHandleWork(work)).start();
        assertEquals(URL, openedUrl());
        assertNotNull(appWasAsked("noticeDidClick"));
        assertEquals(1, clicks());
    }
}
