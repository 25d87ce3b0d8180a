/*
 * Exercises the paper-ticket screens against the stub server, with device-1 saved as the device id
 * before each test. It covers the local store list, the number input that claims a paper ticket
 * for this device, and the status screen that polls the stub. Tickets are created on the stub and
 * their fields set directly, then read back through the screens. The status screen is built
 * through its own controller so tests can destroy it, and one test counts the Timer threads it
 * starts to check that polling stops once the screen is gone.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import java.util.HashSet;
import java.util.Set;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

/** Local (paper) tickets: the store list for them, registering a paper ticket, its status screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalTicketTest {
    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        app = RuntimeEnvironment.getApplication();
        // A claimed ticket takes this id as its guid, which is checked as paper.guid below.
        Setting.saveGuid(app, "device-1");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds the status screen directly after TicketingApp.seedTopTask, so the caller keeps the
     * controller for destroying it.
     */
    private static ActivityController<LocalTicketStatusActivity> openStatus(Intent intent) {
        TicketingApp.seedTopTask(LocalTicketStatusActivity.class);
        return Robolectric.buildActivity(LocalTicketStatusActivity.class, intent).setup();
    }

    /** The status screen's intent for a paper ticket of store 101, as the number screen starts it. */
    private Intent statusOf(Ticketing.Ticket paper) {
        // Both extras are JSON text: store 101 and the stub's detail record for the ticket.
        return new Intent(app, LocalTicketStatusActivity.class)
                .putExtra("STORE_INFO", stub.ticketing.stores.get("101").toString())
                .putExtra("ISSUED_TICKET", stub.ticketing.detail(paper).toString());
    }

    /** The app's requests run one after another: once a later task has run, every answer is in. */
    private static void finishRequests() throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countdown runs
        // only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The latch allows ten seconds; idling afterwards delivers what the finished tasks posted
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeRowOpensTheNumberScreenWhoseTicketTheStatusShows() throws Exception {
        Ticketing.Ticket paper = null;
        // Three local tickets for store 101; only the last, expected to be number 003, is kept and
        // checked later.
        for (int i = 0; i < 3; i++) {
            paper = stub.ticketing.newTicket(Ticketing.Ticket.LOCAL, "", "101");
        }
        paper.numAdult = 3;
        paper.numChild = 1;
        // Table type C is expected to show as the counter seat type on the status screen.
        paper.tableType = "C";
        Intent near = new Intent(app, LocalStoreSelectionActivity.class).putExtra("LATITUDE", 22.296f).putExtra("LONGTITUDE", 114.169f);
        LocalStoreSelectionActivity list = TicketingApp.start(LocalStoreSelectionActivity.class, near);
        ViewGroup rows = list.findViewById(R.id.scrollable_layout);
        // Rows appear once the store request answers; three are expected, Tsim Sha Tsui first and
        // Causeway Bay, store 101, second.
        TicketingApp.await(() -> rows.getChildCount() == 3);
        assertEquals("Harbour Sushi Tsim Sha Tsui", ((TextView) rows.getChildAt(0).findViewById(R.id.store_name_text)).getText());
        assertEquals("Harbour Sushi Causeway Bay", ((TextView) rows.getChildAt(1).findViewById(R.id.store_name_text)).getText());

        // The first store is closed: its button shows the closed alert and starts nothing.
        rows.getChildAt(0).findViewById(R.id.ticket_local_btn).performClick();
        AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.message_store_status_closed), shadowOf(closed).getMessage().toString());
        assertNull(shadowOf(list).getNextStartedActivity());

        rows.getChildAt(1).findViewById(R.id.ticket_local_btn).performClick();
        Intent toInput = shadowOf(list).getNextStartedActivity();
        assertEquals(LocalTicketInputActivity.class.getName(), toInput.getComponent().getClassName());
        assertEquals("101", new JSONObject(toInput.getStringExtra("STORE_INFO")).getString("id"));
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_LOCALTICKETING, toInput.getStringExtra(QuarotiaUtil.OPERATION_MODE));

        LocalTicketInputActivity input = TicketingApp.start(LocalTicketInputActivity.class, toInput);
        ((EditText) input.findViewById(R.id.editTextLocalTicketInput)).setText("3");
        input.findViewById(R.id.confirm_local_ticket_btn).performClick();
        TicketingApp.await(() -> shadowOf(input).peekNextStartedActivity() != null);
        Intent toStatus = shadowOf(input).getNextStartedActivity();
        assertEquals(LocalTicketStatusActivity.class.getName(), toStatus.getComponent().getClassName());
        assertEquals("device-1", paper.guid);

        ActivityController<LocalTicketStatusActivity> controller = openStatus(toStatus);
        LocalTicketStatusActivity status = controller.get();
        assertEquals("003", text(status, R.id.ticket_number));
        assertEquals("3", text(status, R.id.adults_number_value));
        assertEquals("1", text(status, R.id.children_number_value));
        assertEquals(status.getString(R.string.seat_type_counter), text(status, R.id.ticket_seat_type));
        // Destroying the controller ends the screen so its polling does not outlive the test.
        controller.destroy();
    }

    @Test
    public void aFailedStoreListTakesTheSpinnerAwayAndItsAlertGoesToTheTopPage() {
        // With the server stopped the store request fails: the spinner, the first dialog shown,
        // must be dismissed, and the error alert's negative button must start the top page from
        // the application context.
        stub.stop();
        TicketingApp.start(LocalStoreSelectionActivity.class, new Intent(app, LocalStoreSelectionActivity.class));
        TicketingApp.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TopPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paperTicketStatusFollowsTheServerAndStopsPollingWhenClosed() throws Exception {
        Ticketing.Ticket net = stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-2", "101");
        Ticketing.Ticket paper = stub.ticketing.newTicket(Ticketing.Ticket.LOCAL, "device-1", "101");
        Intent toStatus = statusOf(paper);

        // before the screen asks, the net ticket is seated and the paper ticket called
        net.status = "SEATED";
        paper.status = "MISSED";
        // Threads alive before the screen opens, so the Timer threads it starts can be told apart
        // below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<LocalTicketStatusActivity> controller = openStatus(toStatus);
        LocalTicketStatusActivity status = controller.get();
        // The ticket number shows at once from the intent; the queue figures arrive with a poll:
        // paper ticket 002 called as missed, net ticket 001 seated, waiting time 0.
        assertEquals("002", text(status, R.id.ticket_number));
        TicketingApp.await(() -> text(status, R.id.ticket_type_title).equals(status.getString(R.string.waiting_time_missed_ticket))
                && text(status, R.id.queue_one_content).equals("002"));
        assertEquals("001", text(status, R.id.queue_two_content));
        assertEquals("0", text(status, R.id.table_waiting_time_value));

        // A reservation seated after the screen opened is shown once the refresh button asks the
        // stub again.
        Ticketing.Ticket reservation = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "device-3", "101");
        reservation.status = "SEATED";
        status.findViewById(R.id.refresh_local_store_btn).performClick();
        TicketingApp.await(() -> text(status, R.id.reservation_queue_one_content).equals(reservation.number));

        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        // The screen runs exactly two java.util.Timer threads, named Timer- by default; after
        // pause, stop and destroy each must end within five seconds.
        assertEquals(2, timers.size());
        controller.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void paperTicketTheServerDoesNotHoldOpensNothingAndIsDropped() throws Exception {
        // This ticket keeps an empty guid, so no device owns it.
        Ticketing.Ticket paper = stub.ticketing.newTicket(Ticketing.Ticket.LOCAL, "", "101");
        Intent toInput = new Intent(app, LocalTicketInputActivity.class).putExtra("STORE_INFO", stub.ticketing.stores.get("101").toString());
        LocalTicketInputActivity input = TicketingApp.start(LocalTicketInputActivity.class, toInput);
        ((EditText) input.findViewById(R.id.editTextLocalTicketInput)).setText("7");
        input.findViewById(R.id.confirm_local_ticket_btn).performClick();
        // Typing 7 claims nothing: once every request has finished, no screen has opened and the
        // ticket's guid is still empty.
        finishRequests();
        assertNull(shadowOf(input).getNextStartedActivity());
        assertEquals("", paper.guid);

        // a stored paper ticket that the server no longer holds for this device is dropped
        Setting.saveLocalTicketing(app, stub.ticketing.detail(paper), stub.ticketing.stores.get("101"));
        ActivityController<LocalTicketStatusActivity> controller = openStatus(statusOf(paper));
        TicketingApp.await(() -> Setting.loadLocalTicketingInfo(app) == null);
        controller.destroy();
    }
}
