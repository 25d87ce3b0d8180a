/*
 * Tests the net ticket input screen, reached by tapping store 101's net ticket button on the store
 * list near Causeway Bay. inputAtCausewayBay() and confirm() are static so the status screen tests
 * can chain them. They use whatever stub server the calling test started. The cases cover the
 * issued ticket and the values saved to Setting, the party limits per seat type with the
 * split-table warning, and a ticket refused by the store.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.Setting;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class NetTicketingInputActivityTest {
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Store 101's net ticket button on the store list: the input screen it opens. */
    static NetTicketingInputActivity inputAtCausewayBay() {
        StoreSelectionActivity list = StoreSelectionActivityTest.nearCausewayBay();
        // The first row is store 101, the nearest to the Causeway Bay position the list was opened
        // at.
        StoreSelectionActivityTest.rows(list).getChildAt(0).findViewById(R.id.net_ticket_btn).performClick();
        // Starts the input screen from the intent the list's button fired, as the system would.
        return TicketingApp.start(NetTicketingInputActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** Confirms the party on the input screen: the status screen it opens once the ticket is issued. */
    static Intent confirm(NetTicketingInputActivity input) {
        input.findViewById(R.id.confirm_net_ticket_btn).performClick();
        // The status screen only opens once the server has issued the ticket, so this waits for
        // that intent.
        TicketingApp.await(() -> shadowOf(input).peekNextStartedActivity() != null);
        return shadowOf(input).getNextStartedActivity();
    }

    private static void tap(NetTicketingInputActivity input, int id, int times) {
        for (int i = 0; i < times; i++) {
            input.findViewById(id).performClick();
        }
    }


    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    private static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void confirmedPartyGetsANumberedTicketSavedAndOpensItsStatus() throws Exception {
        // One earlier ticket at store 101 takes number 001, so the party's ticket becomes 002.
        stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "another-device", "101");
        NetTicketingInputActivity input = inputAtCausewayBay();
        assertEquals("Harbour Sushi Causeway Bay", text(input.findViewById(R.id.store_name_text)));
        assertEquals("2", text(input.findViewById(R.id.nb_of_adults_text)));
        tap(input, R.id.children_plus_btn, 2);

        Intent status = confirm(input);
        assertEquals(NetTicketStatusActivity.class.getName(), status.getComponent().getClassName());
        JSONObject issued = new JSONObject(status.getStringExtra("ISSUED_TICKET"));
        assertEquals("002", issued.getString("number"));
        // Index 1, because index 0 is the ticket seeded above.
        Ticketing.Ticket onServer = stub.ticketing.tickets.get(1);
        // The ticket carries the screen's device guid.
        assertEquals(input.getGuid(), onServer.guid);
        assertEquals(2, onServer.numAdult);
        assertEquals(2, onServer.numChild);
        // No seat type was tapped, and the ticket is for a table ("T").
        assertEquals("T", onServer.tableType);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("002", Setting.loadNetTicketingInfo(app).getString("number"));
        assertEquals("101", Setting.loadNetTicketingStore(app).getString("id"));
        assertEquals(2, (int) Setting.loadNumberChildrenSaved(app));
        // The count of tickets this device created, which is 1 after the first.
        assertEquals(1, (int) Setting.loadNumberTicketsCreated(app));
    }

    @Test
    public void partyPastTheSeatsLimitsIsStoppedAndALargeTableAsksToSplit() throws Exception {
        NetTicketingInputActivity input = inputAtCausewayBay();
        // On counter seats with the default two adults, a third adult is refused with the limit 2
        // in the message, and the count stays at 2.
        tap(input, R.id.counter_seat_type_btn, 1);
        tap(input, R.id.adults_plus_btn, 1);
        assertEquals(input.getString(R.string.popup_error_maximum_counter, 2), latestMessage());
        assertEquals("2", text(input.findViewById(R.id.nb_of_adults_text)));
        tap(input, R.id.table_seat_type_btn, 1);
        tap(input, R.id.children_plus_btn, 1);
        // Two adults and a child is three people against the counter limit of 2, so confirming
        // shows the same limit message, and no ticket is issued (checked below).
        tap(input, R.id.counter_seat_type_btn, 1);
        input.findViewById(R.id.confirm_net_ticket_btn).performClick();
        assertEquals(input.getString(R.string.popup_error_maximum_counter, 2), latestMessage());

        tap(input, R.id.table_seat_type_btn, 1);
        // Back on a table with 6 adults and 1 child, confirming asks whether the party may be
        // split.
        tap(input, R.id.adults_plus_btn, 4);
        input.findViewById(R.id.confirm_net_ticket_btn).performClick();
        AlertDialog split = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(input.getString(R.string.warning_split_table), shadowOf(split).getMessage().toString());
        // Declining closes the question without any request, so the stub still holds no ticket.
        split.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TicketingApp.await(() -> !split.isShowing());
        assertTrue(stub.ticketing.tickets.isEmpty());

        input.findViewById(R.id.confirm_net_ticket_btn).performClick();
        // Accepting the split issues one ticket with the party as entered: 6 adults and 1 child.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingApp.await(() -> shadowOf(input).peekNextStartedActivity() != null);
        assertEquals(6, stub.ticketing.tickets.get(0).numAdult);
        assertEquals(1, stub.ticketing.tickets.get(0).numChild);
    }

    @Test
    public void ticketTheServerRefusesIsNeitherSavedNorShown() throws Exception {
        NetTicketingInputActivity input = inputAtCausewayBay();
        // Net ticketing is stopped on the stub after the screen opened, so the refusal comes from
        // the confirm request itself.
        stub.ticketing.stores.get("101").put("netTicketStatus", "STOPPED");
        input.findViewById(R.id.confirm_net_ticket_btn).performClick();
        // Awaits the prefix first, because the latest dialog may still be another one; the exact
        // text, with its code, is compared once it is there.
        TicketingApp.await(() -> latestMessage().startsWith("The store"));
        assertEquals("The store is not taking net tickets now(E10). ", latestMessage());
        assertNull(shadowOf(input).getNextStartedActivity());
        assertNull(Setting.loadNetTicketingInfo(input));
    }
}
