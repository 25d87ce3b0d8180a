/*
 * Checks the net ticket status screen under Robolectric against a stub server started for each
 * test. issuedTicket() chains the input screen tests' helpers to take a real ticket at store 101,
 * then builds the status screen from the intent they return. Its ActivityController is kept in the
 * screen field, so comeBack() can pause and resume it to restart polling, and tearDown can pause
 * it before the stub stops. Tests change a ticket's status on the stub, call comeBack(), and await
 * the screen's next look at the server. The cases cover the shown ticket and queues, status
 * stamps, and cancelling.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.Setting;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class NetTicketStatusActivityTest {
    private StubServer stub;
    /**
     * Holds the last opened status screen, so tearDown can pause it before the stub server stops.
     */
    private ActivityController<? extends GeneralActivity> screen;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
    }

    @After
    public void tearDown() {
        // Null when a test never opened a status screen.
        if (screen != null) {
            screen.pause();
        }
        stub.stop();
    }

    /** A party of two takes a net ticket at store 101; the status screen it opens. */
    private NetTicketStatusActivity issuedTicket() {
        Intent status = NetTicketingInputActivityTest.confirm(NetTicketingInputActivityTest.inputAtCausewayBay());
        TicketingApp.seedTopTask(NetTicketStatusActivity.class);
        // setup() runs the lifecycle through resume, so the screen's first look at the server
        // starts right away.
        ActivityController<NetTicketStatusActivity> controller = Robolectric.buildActivity(NetTicketStatusActivity.class, status).setup();
        screen = controller;
        return controller.get();
    }

    /** Leaving and coming back restarts the screen's polling at once. */
    private void comeBack() {
        screen.pause().resume();
    }

    private static String text(GeneralActivity status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    private static int stamp(GeneralActivity status) {
        ImageView stamp = status.findViewById(R.id.ticket_stamp_image);
        // Returns 0 while the stamp is hidden. Otherwise it returns the drawable resource the
        // image was created from, which compares directly with R.drawable ids.
        return stamp.getVisibility() == View.VISIBLE ? shadowOf(stamp.getDrawable()).getCreatedFromResId() : 0;
    }

    private static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private Ticketing.Ticket mine() {
        // The ticket issued by issuedTicket() is the last one the stub holds, because tests seed
        // their own tickets before opening the screen.
        return stub.ticketing.tickets.get(stub.ticketing.tickets.size() - 1);
    }

    @Test
    public void showsTheTicketTheGroupsAheadAndTheNumbersCalledThenGoesHome() {
        // Tickets share one number sequence, so these take 001 to 003 and the party gets 004. 001
        // is seated and 003 missed, so both show as called numbers. 002 still waits, which makes
        // the one group ahead.
        stub.ticketing.newTicket(Ticketing.Ticket.LOCAL, "paper", "101").status = "SEATED";
        stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "another-device", "101");
        stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "member-device", "101").status = "MISSED";
        NetTicketStatusActivity status = issuedTicket();

        assertEquals("004", text(status, R.id.ticket_number));
        assertTrue(text(status, R.id.txt_issue_date).startsWith(new SimpleDateFormat("yyyy/M/d").format(new Date())));
        assertEquals("2", text(status, R.id.adults_number_value));
        assertEquals("0", text(status, R.id.children_number_value));
        assertEquals("Table", text(status, R.id.ticket_seat_type));
        TicketingApp.await(() -> text(status, R.id.table_waiting_time_value).equals("1")
                && text(status, R.id.queue_one_content).equals("001"));
        assertEquals("Groups ahead of you", text(status, R.id.store_status_message_text));
        // Only one net ticket number has been called, so the second call slot shows "---".
        assertEquals("---", text(status, R.id.queue_two_content));
        assertEquals("003", text(status, R.id.reservation_queue_one_content));
        assertEquals(View.VISIBLE, status.findViewById(R.id.cancel_ticket_btn).getVisibility());

        status.findViewById(R.id.header_back_btn).performClick();
        Intent home = shadowOf(status).getNextStartedActivity();
        assertEquals(TopPageActivity.class.getName(), home.getComponent().getClassName());
        // Back goes to the top page with CLEAR_TOP rather than just finishing.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void calledSeatedAndStoreCancelledTicketsShowTheirStamps() {
        NetTicketStatusActivity status = issuedTicket();
        // Only the stub changes here; the screen sees it on its next poll, which comeBack() starts
        // at once.
        mine().status = "MISSED";
        comeBack();
        TicketingApp.await(() -> text(status, R.id.store_status_message_text).equals(status.getString(R.string.waiting_time_missed_ticket)));
        // A missed ticket also raises the pending popup.
        assertEquals(status.getString(R.string.popup_pending_status_message), latestMessage());

        mine().status = "SEATED";
        comeBack();
        TicketingApp.await(() -> stamp(status) == R.drawable.stamp_thanks);
        assertEquals(status.getString(R.string.waiting_time_seated_ticket), text(status, R.id.store_status_message_text));
        // A seated ticket can no longer be cancelled, so its cancel button is gone.
        assertEquals(View.GONE, status.findViewById(R.id.cancel_ticket_btn).getVisibility());

        mine().status = "CANCELLED";
        comeBack();
        TicketingApp.await(() -> stamp(status) == R.drawable.stamp_cancel);
        assertEquals(status.getString(R.string.waiting_time_cancelled_ticket), text(status, R.id.store_status_message_text));
    }

    @Test
    public void cancelAsksThenTheServerCancelsAndTheSavedTicketIsCleared() {
        NetTicketStatusActivity status = issuedTicket();
        status.findViewById(R.id.cancel_ticket_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(status.getString(R.string.application_message_net_ticket_cancel_information), shadowOf(confirm).getMessage().toString());
        // Accepting the confirmation sends the cancel request; the success message appears once
        // the server answers.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingApp.await(() -> latestMessage().equals(status.getString(R.string.application_message_net_ticket_cancel_success)));
        assertEquals("CANCELLED", mine().status);

        comeBack();
        // On the restarted poll, the screen finds the ticket cancelled and clears the saved
        // ticket.
        TicketingApp.await(() -> Setting.loadNetTicketingInfo(status) == null);
        assertEquals(status.getString(R.string.waiting_time_notime_label), text(status, R.id.store_status_message_text));
        // With no saved ticket left, the cancel button goes straight to the top page without a
        // confirmation.
        status.findViewById(R.id.cancel_ticket_btn).performClick();
        assertEquals(TopPageActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }
}
