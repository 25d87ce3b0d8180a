/*
 * Robolectric tests of the push service MessageService against a stub ticketing server. They cover
 * how the token is stored and handed on, how a ticket message becomes a notice screen or a status
 * bar notification depending on whether the app is in front, and what tapping that notice opens.
 * The helpers build the service, turn key-value pairs into a RemoteMessage, and tap a notice.
 * Tapping a notice starts a status screen only after the open tickets have been fetched, so tap
 * waits for that start. Each test starts the server and saves device id "device-1" first.
 */
package com.talvitia.sushipass.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.growthpush.GrowthPush;
import com.talvitia.sushipass.activity.NetTicketStatusActivity;
import com.talvitia.sushipass.activity.ReservationStatusActivity;
import com.talvitia.sushipass.activity.TopPageActivity;
import com.talvitia.sushipass.push.QuarotiaNotificationActivity;
import com.talvitia.sushipass.util.Setting;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

/** Ticket pushes: the ticketing app's FCM service, its notice and the tap to the ticket. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        app = RuntimeEnvironment.getApplication();
        Setting.saveGuid(app, "device-1");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    static MessageService service() {
        // Idling the main looper after create lets the work posted during creation run, which
        // includes saving the current token.
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * The arguments alternate key and value: data("message", "hi", "ticket_type", "MOBILE") puts
     * two strings in the bundle. An odd count makes the last key's value read past the end and
     * throws.
     */
    static RemoteMessage data(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Taps the notice and returns the status screen it opens once the open tickets have come. */
    private static Intent tap(Intent notice) {
        QuarotiaNotificationActivity screen = Robolectric.buildActivity(QuarotiaNotificationActivity.class, notice).setup().get();
        // The notice's layout is the first child of the content view, and its first child is the
        // message text, which must match the intent's "message" extra.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(notice.getStringExtra("message"), ((TextView) layout.getChildAt(0)).getText().toString());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough. The notice finishes at once, and the status
        // screen starts later once the tickets arrive.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(screen.isFinishing());
        TicketingApp.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void tokenIsStoredAndANewOneRegisteredWithGrowthPush() throws Exception {
        MessageService service = service();
        String current = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(current, Setting.loadGCMRegId(app));

        // A new token must replace the stored one and also be registered with GrowthPush.
        service.onNewToken("token-2");
        assertEquals("token-2", Setting.loadGCMRegId(app));
        assertEquals("token-2", GrowthPush.getInstance().getRegistrationId());
    }

    @Test
    public void ticketPushInFrontOpensTheNoticeWhoseTapOpensTheNetTicket() throws Exception {
        Ticketing.Ticket ticket = stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-1", "101");
        // Seeding the top page as the front task makes the service open the notice screen
        // directly, and the notice names that page as its parent.
        TicketingApp.seedTopTask(TopPageActivity.class);

        service().onMessageReceived(data("message", "Your number is coming up", "ticket_type", "MOBILE"));
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(QuarotiaNotificationActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(TopPageActivity.class.getName(), notice.getStringExtra("parent"));

        Intent status = tap(notice);
        assertEquals(NetTicketStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(ticket.number, new JSONObject(status.getStringExtra("ISSUED_TICKET")).getString("number"));
        assertEquals("101", new JSONObject(status.getStringExtra("STORE_INFO")).getString("id"));
    }

    @Test
    public void ticketPushInBackgroundPostsANotificationWhoseTapOpensTheReservation() throws Exception {
        stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-1", "101");
        Ticketing.Ticket reservation = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "device-1", "103");
        // With the app in the background no screen starts; instead a notification with id 1
        // carries the message text.
        TicketingApp.sendToBackground();

        service().onMessageReceived(data("message", "Your table is ready", "ticket_type", "RESERVATION"));
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Your table is ready", notification.extras.getString(Notification.EXTRA_TEXT));

        // The notification's content intent holds the same kind of notice intent, so tapping it
        // follows the same path as the notice in front.
        Intent status = tap(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(ReservationStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(reservation.number, new JSONObject(status.getStringExtra("ISSUED_TICKET")).getString("number"));
        assertEquals("103", new JSONObject(status.getStringExtra("STORE_INFO")).getString("id"));
    }

    @Test
    public void blankPushIsDroppedAndTheTicketOnTopIsNotOpenedAgain() throws Exception {
        stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-1", "101");
        TicketingApp.seedTopTask(NetTicketStatusActivity.class);
        MessageService service = service();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message of only a space is dropped, so neither a screen nor a notification appears.
        service.onMessageReceived(data("message", " ", "ticket_type", "MOBILE"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());

        // The net ticket status screen is seeded on top, so tapping this notice must not start
        // that screen again.
        service.onMessageReceived(data("message", "Please come back", "ticket_type", "MOBILE"));
        QuarotiaNotificationActivity screen = Robolectric.buildActivity(QuarotiaNotificationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the app's requests run one after another: once a later task has run, the answer is in
        CountDownLatch answered = new CountDownLatch(1);
        // The latch waits up to 10 seconds for the queued task, and the main looper is then idled
        // so the answer's handling runs before the check.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
