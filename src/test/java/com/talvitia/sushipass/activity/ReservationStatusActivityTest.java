/*
 * Checks the reservation status screen for a reservation that reserve() creates directly on the
 * stub and saves with Setting.saveReservation. open() builds the screen with the store, start time
 * and ticket detail as extras, and runs it through setup so its server polling starts. Pausing and
 * resuming the controller makes the screen look at the server again. Each test pauses the
 * controller before tearDown stops the stub. The cases cover the shown reservation, the queues and
 * cancelling, and forgetting a reservation the server no longer holds while keeping the saved net
 * ticket.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.Setting;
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
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class ReservationStatusActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private JSONObject store;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        store = stub.ticketing.stores.get("101");
        Setting.saveGuid(app, "device-1");
        TicketingApp.storeLogin("member@example.com", "sushi123");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** A reservation for today at 11:30 made on this device, as the reservation screen stores it. */
    private Ticketing.Ticket reserve() {
        // newTicket assigns the number, and the fields are set afterwards. The stub's detail JSON
        // is then saved with the store, as the reservation screen would save it.
        Ticketing.Ticket reservation = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "device-1", "101");
        reservation.email = "member@example.com";
        reservation.start = "113000";
        reservation.end = "114500";
        reservation.numAdult = 2;
        reservation.numChild = 1;
        // "C" is a counter seat, which the screen shows as seat_type_counter.
        reservation.tableType = "C";
        Setting.saveReservation(app, stub.ticketing.detail(reservation), store);
        return reservation;
    }

    private ActivityController<ReservationStatusActivity> open(Ticketing.Ticket reservation) {
        TicketingApp.seedTopTask(ReservationStatusActivity.class);
        // The extras carry the store JSON text, the start time (HHmmss) and the ticket detail as
        // text.
        return Robolectric.buildActivity(ReservationStatusActivity.class, new Intent(app, ReservationStatusActivity.class)
                .putExtra("STORE_INFO", store.toString()).putExtra("TIME_INFO", reservation.start)
                .putExtra("ISSUED_TICKET", stub.ticketing.detail(reservation).toString())).setup();
    }

    private static String text(ReservationStatusActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheReservationAndQueuesAndCancelsThroughTheServer() {
        // the store has called a net ticket and an earlier reservation
        Ticketing.Ticket called = stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-2", "101");
        called.status = "SEATED";
        Ticketing.Ticket calledReservation = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "device-3", "101");
        calledReservation.status = "MISSED";
        Ticketing.Ticket reservation = reserve();
        ActivityController<ReservationStatusActivity> controller = open(reservation);
        ReservationStatusActivity screen = controller.get();
        assertEquals(reservation.number, text(screen, R.id.ticket_number));
        // start 113000 and end 114500 give "11:30-11:45", which has no spaces here.
        assertEquals("11:30-11:45", text(screen, R.id.date_label_timeslot));
        assertEquals("2", text(screen, R.id.adults_number_value));
        assertEquals("1", text(screen, R.id.children_number_value));
        assertEquals(app.getString(R.string.seat_type_counter), text(screen, R.id.ticket_seat_type));
        // The first call slots show the seated net ticket's number and the missed reservation's
        // number.
        TicketingApp.await(() -> text(screen, R.id.queue_one_content).equals(called.number)
                && text(screen, R.id.reservation_queue_one_content).equals(calledReservation.number));
        // No stamp is shown while the reservation is open.
        assertEquals(View.GONE, screen.findViewById(R.id.ticket_stamp_image).getVisibility());

        screen.findViewById(R.id.cancel_ticket_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.application_message_reservation_cancel_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Awaits both the stub's status and the success dialog, because the request and the
        // message complete after the click.
        TicketingApp.await(() -> "CANCELLED".equals(reservation.status) && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                .toString().equals(app.getString(R.string.application_message_reservation_cancel_success)));

        // the server no longer holds it open: the next look at the server forgets the saved reservation
        controller.pause().resume();
        TicketingApp.await(() -> Setting.loadReservationInfo(app) == null);
        // Pauses the screen before tearDown stops the stub.
        controller.pause();
    }

    @Test
    public void aReservationTheServerNoLongerHoldsIsForgottenNotTheNetTicket() throws Exception {
        Ticketing.Ticket netTicket = stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-1", "101");
        Setting.saveNetTicketing(app, stub.ticketing.detail(netTicket), store);
        Ticketing.Ticket reservation = reserve();
        // Clearing the stub removes both tickets from the server. Only the saved reservation is
        // then forgotten by this screen, while the saved net ticket stays.
        stub.ticketing.tickets.clear();
        ActivityController<ReservationStatusActivity> controller = open(reservation);
        TicketingApp.await(() -> Setting.loadReservationInfo(app) == null);
        assertNotNull(Setting.loadNetTicketingInfo(app));
        controller.pause();
    }
}
