/*
 * Drives the app's FCM MessageService with data messages that carry a message text and one link
 * key (native, web, url or maido), then checks under Robolectric where each push leads. With the
 * app in front, the push starts AlertCustomActivityQuarotia, and its dialog's OK button opens the
 * top page with a growthpush extra. In the background, the push posts a notification under tag
 * "GrowthPush" plus the package name and id 1, and its tap goes through the
 * CustomGrowthPushNotificationIntent trampoline to the link's target. Each test gets its own stub
 * server from setUp and stops it in tearDown.
 */
package com.talvitia.sushipass.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import com.talvitia.sushipass.activity.LoginActivity;
import com.talvitia.sushipass.activity.TopPageActivity;
import com.talvitia.sushipass.activity.WebViewActivity;
import com.talvitia.sushipass.cloud.MessageService;
import com.talvitia.sushipass.util.QuarotiaUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;
import testsupport.TicketingApp;

/** GrowthPush pushes (a data message without a ticket type), as the ticketing app's FCM service hands them on. */
@RunWith(RobolectricTestRunner.class)
public class CustomGrowthPushReceiverHandlerTest {
    /**
     * Stub backend for one test; its url() gives the address expected for the logged-in maido
     * page.
     */
    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Builds the FCM data bundle from alternating key/value arguments, so receive("message", "A",
     * "web", "b/") puts message=A and web=b/; an odd argument count would index past the end. A
     * fresh service is created on each call, and the main looper is idled before delivery so work
     * posted during onCreate has run first.
     */
    private static void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void pushInFrontShowsTheMessageWhoseOkFollowsThePush() {
        // Seeds the top page as the running task, which is the in-front case this test covers.
        TicketingApp.seedTopTask(TopPageActivity.class);
        receive("message", "Tuna week starts today", "native", "booking");

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertCustomActivityQuarotia.class.getName(), alert.getComponent().getClassName());
        // Building the activity from the started intent with setup() runs its lifecycle, and the
        // dialog read next is expected to be shown by then.
        AlertCustomActivityQuarotia screen = Robolectric.buildActivity(AlertCustomActivityQuarotia.class, alert).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tuna week starts today", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TopPageActivity.class.getName(), next.getComponent().getClassName());
        // The top page must receive growthpush as the string "true", not as a boolean extra.
        assertEquals("true", next.getStringExtra("growthpush"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushInBackgroundPostsANotificationWhoseTapFollowsEachKindOfLink() throws Exception {
        // In the background no activity may start; the null assertion below checks this for every
        // row.
        TicketingApp.sendToBackground();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds the link key, the link value and the expected target class; a null target
        // means the tap must give a plain ACTION_VIEW of the value. The two maido rows differ only
        // in login state: the first runs logged out and expects LoginActivity, and the second runs
        // after storeLogin and expects WebViewActivity.
        String[][] links = {
            {"native", "top", TopPageActivity.class.getName()},
            {"native", "booking", TopPageActivity.class.getName()},
            {"web", "campaign/", WebViewActivity.class.getName()},
            {"url", "https://example.org/news", null},
            {"maido", "1", LoginActivity.class.getName()},
            {"maido", "1", WebViewActivity.class.getName()},
        };
        for (String[] link : links) {
            if (link[0].equals("maido") && link[2].equals(WebViewActivity.class.getName())) {
                // my page once a member is logged in
                TicketingApp.storeLogin("member@example.com", "sushi123");
            }
            receive("message", "See what is new", link[0], link[1]);
            assertNull(shadowOf(app).getNextStartedActivity());
            // Every row reads the same tag and id 1, which the final block relies on when two
            // pushes end in one notification.
            Notification notification = shadowOf(notifications).getNotification("GrowthPush" + app.getPackageName(), 1);
            assertEquals("See what is new", notification.extras.getString(Notification.EXTRA_TEXT));

            // Sending the content intent plays the user's tap; the trampoline it starts must
            // finish itself after starting the real target.
            notification.contentIntent.send();
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(CustomGrowthPushNotificationIntent.class.getName(), tap.getComponent().getClassName());
            CustomGrowthPushNotificationIntent trampoline =
                    Robolectric.buildActivity(CustomGrowthPushNotificationIntent.class, tap).setup().get();
            assertTrue(trampoline.isFinishing());
            Intent next = shadowOf(trampoline).getNextStartedActivity();
            if (link[2] == null) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(Uri.parse(link[1]), next.getData());
                continue;
            }
            assertEquals(link[2], next.getComponent().getClassName());
            if (link[0].equals("native")) {
                // Only a booking link carries growthpush=true; a top link must leave the extra
                // absent.
                assertEquals(link[1].equals("booking") ? "true" : null, next.getStringExtra("growthpush"));
            } else if (link[0].equals("web")) {
                // A web link is a path joined to a fixed base, so "campaign/" must become that
                // base followed by campaign/.
                assertEquals("http://www.restaurant-app.example/apps/zh_HK/campaign/", next.getStringExtra("url"));
            } else if (link[2].equals(LoginActivity.class.getName())) {
                // Logged out, the login screen is told through OPERATION_MODE to go on to my page.
                assertEquals(QuarotiaUtil.OPERATION_MODE_IS_MYPAGE, next.getStringExtra(QuarotiaUtil.OPERATION_MODE));
            } else {
                // Logged in, the web view opens the stub server's coupon my-page.
                assertEquals(stub.url("/maido/coupon/mypage"), next.getStringExtra("url"));
            }
        }

        // two pushes before a tap: the one notification left opens the later push
        receive("message", "Campaign", "web", "campaign/");
        receive("message", "News", "web", "news/");
        Notification later = shadowOf(notifications).getNotification("GrowthPush" + app.getPackageName(), 1);
        assertEquals("News", later.extras.getString(Notification.EXTRA_TEXT));
        later.contentIntent.send();
        CustomGrowthPushNotificationIntent trampoline = Robolectric.buildActivity(
                CustomGrowthPushNotificationIntent.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The news path proves that the tap follows the later push, not the earlier campaign.
        assertEquals("http://www.restaurant-app.example/apps/zh_HK/news/", shadowOf(trampoline).getNextStartedActivity().getStringExtra("url"));
    }
}
