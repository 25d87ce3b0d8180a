/*
 * Walks the reservation screen section by section for a member: party and seat type, then date,
 * then a free time slot, then reserve. setUp saves the device guid "device-1" and a login, which
 * the booked ticket's email then reflects. slot() finds a time slot button in the grid by its
 * start-time tag. After booking, the test checks the ticket the stub recorded and opens the status
 * screen from the intent the input screen fired.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class ReservationInputActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        Setting.saveGuid(app, "device-1");
        TicketingApp.storeLogin("member@example.com", "sushi123");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The time slot grid's button starting at the time (HHmmss). */
    private static Button slot(ViewGroup grid, String start) {
        // Each child of the grid is a row of buttons; a button's start time (HHmmss) sits under
        // the reservation_start_time_tag key.
        for (int row = 0; row < grid.getChildCount(); row++) {
            ViewGroup buttons = (ViewGroup) grid.getChildAt(row);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                if (start.equals(buttons.getChildAt(i).getTag(R.string.reservation_start_time_tag))) {
                    return (Button) buttons.getChildAt(i);
                }
            }
        }
        // A missing slot fails the test here instead of returning null.
        throw new AssertionError("no slot at " + start);
    }

    @Test
    public void partySeatDateAndFreeSlotAreReservedThenTheStatusOpens() throws Exception {
        String store = stub.ticketing.stores.get("101").toString();
        ReservationInputActivity input = TicketingApp.start(ReservationInputActivity.class, new Intent(app, ReservationInputActivity.class)
                .putExtra("STORE_INFO", store).putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION));
        // The default two adults plus one, and one child; the booked ticket later shows 3 and 1.
        input.findViewById(R.id.adults_plus_btn).performClick();
        input.findViewById(R.id.children_plus_btn).performClick();
        input.findViewById(R.id.table_seat_type_btn).performClick();
        input.findViewById(R.id.confirm_people_number_btn).performClick();
        TicketingApp.await(input, () -> input.findViewById(R.id.reservation_date_section).getVisibility() == View.VISIBLE);

        // the picker offers the days from tomorrow; the day after is chosen
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        // Formatted as yyyyMMdd with Locale.US, the form the stub stores as queueDate.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
        DatePicker picker = input.findViewById(R.id.reservation_date_picker);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        input.findViewById(R.id.confirm_date_btn).performClick();
        ViewGroup grid = input.findViewById(R.id.time_selector_placeholder);
        TicketingApp.await(input, () -> grid.getChildCount() > 0);
        // The over label stays hidden while the day still has slots.
        assertEquals(View.GONE, input.findViewById(R.id.reservation_over_label).getVisibility());

        slot(grid, "113000").performClick();
        View reserve = input.findViewById(R.id.confirm_reservation_btn);
        TicketingApp.await(input, reserve::isEnabled);
        TextView timeHeader = input.findViewById(R.id.section_header_time_text);
        // Slot 113000 shows as a quarter-hour range, "11:30 - 11:45".
        assertEquals("11:30 - 11:45", timeHeader.getText().toString());
        // looking at the party or time section again keeps the chosen day and time
        input.findViewById(R.id.section_header_people_nb).performClick();
        input.findViewById(R.id.section_header_time).performClick();
        assertTrue(reserve.isEnabled());
        assertEquals("11:30 - 11:45", timeHeader.getText().toString());
        // another day drops the time chosen for the first
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        // Only moving the picker, without confirming the date, already disables reserve and resets
        // the time header.
        assertFalse(reserve.isEnabled());
        assertEquals(input.getString(R.string.reservation_select_time), timeHeader.getText().toString());
        // Back on the first day, the slot has to be picked again before reserve is enabled.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        slot(grid, "113000").performClick();
        TicketingApp.await(input, reserve::isEnabled);

        reserve.performClick();
        TicketingApp.await(() -> shadowOf(input).peekNextStartedActivity() != null);
        Ticketing.Ticket booked = stub.ticketing.tickets.get(0);
        assertEquals(Ticketing.Ticket.RESERVATION, booked.kind);
        assertEquals("member@example.com", booked.email);
        assertEquals(date, booked.queueDate);
        assertEquals("113000", booked.start);
        assertEquals(3, booked.numAdult);
        assertEquals(1, booked.numChild);
        assertEquals("T", booked.tableType);
        // The reservation is also saved on the device.
        assertNotNull(Setting.loadReservationInfo(app));

        Intent status = shadowOf(input).getNextStartedActivity();
        assertEquals(ReservationStatusActivity.class.getName(), status.getComponent().getClassName());
        ReservationStatusActivity screen = TicketingApp.start(ReservationStatusActivity.class, status);
        // The status screen shows the number the stub gave the booking.
        assertEquals(booked.number, ((TextView) screen.findViewById(R.id.ticket_number)).getText().toString());
    }
}
