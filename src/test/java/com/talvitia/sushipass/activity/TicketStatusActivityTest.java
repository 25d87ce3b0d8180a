/*
 * Robolectric tests of the ticket status screen against a stub ticketing server. Each test starts
 * the server, saves the device id "device-1" and a member login, and creates one mobile ticket at
 * store "101". Each test then drives the screen and checks three things: which buttons become
 * enabled, which intents they start, and what ends up saved in Setting. The buttons turn on only
 * after the tickets have been loaded, so tests wait on isEnabled through TicketingApp.await before
 * tapping. tearDown pauses any reservation screen a test built, then stops the server in every
 * case.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class TicketStatusActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer stub;
    /**
     * Set only by the test that builds a ReservationStatusActivity itself, so that tearDown can
     * pause it; null in the other tests.
     */
    private ActivityController<ReservationStatusActivity> reservationScreen;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        Setting.saveGuid(app, "device-1");
        TicketingApp.storeLogin("member@example.com", "sushi123");
        // This is the first ticket the stub holds, so the offline test can read it back as
        // tickets.get(0).
        stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-1", "101");
    }

    @After
    public void tearDown() {
        if (reservationScreen != null) {
            reservationScreen.pause();
        }
        stub.stop();
    }

    /** Taps the button; the screen it opened. */
    static Intent opened(TicketStatusActivity check, int button) {
        // Robolectric only records the intent that a click starts, so the caller gets the intent
        // without any real screen being launched.
        check.findViewById(button).performClick();
        return shadowOf(check).getNextStartedActivity();
    }

    private static int image(TicketStatusActivity check, int button) {
        // Yields the resource id the button's drawable was built from, so a test can tell the
        // enabled image from the disabled one; the drawable must not be null here.
        return shadowOf(((ImageView) check.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openTicketsEnableTheirButtonsAndEachOpensItsStatusScreen() throws Exception {
        // The reservation is made on another device and tied to the member only through the email
        // that matches the stored login.
        Ticketing.Ticket booked = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "member-tablet", "103");
        booked.email = "member@example.com";
        StoreSelectionActivityTest.locate(22.28f, 114.184f);
        TicketStatusActivity check = TicketingApp.start(TicketStatusActivity.class);
        TicketingApp.await(() -> check.findViewById(R.id.open_net_ticket_btn).isEnabled()
                && check.findViewById(R.id.open_reservation_btn).isEnabled());
        assertEquals(R.drawable.btn_check_net_ticket_enabled, image(check, R.id.open_net_ticket_btn));
        assertEquals(R.drawable.btn_check_reservation_ticket_enabled, image(check, R.id.open_reservation_btn));
        // Loading the open tickets also saves the reservation, which the stub numbered "001".
        assertEquals("001", Setting.loadReservationInfo(app).getString("number"));

        Intent net = opened(check, R.id.open_net_ticket_btn);
        assertEquals(NetTicketStatusActivity.class.getName(), net.getComponent().getClassName());
        assertEquals("001", new JSONObject(net.getStringExtra("ISSUED_TICKET")).getString("number"));
        // The default 0 in this read means the assertion fails if the fromCheck extra is missing.
        assertEquals(1, net.getIntExtra("fromCheck", 0));
        Intent reservation = opened(check, R.id.open_reservation_btn);
        assertEquals(ReservationStatusActivity.class.getName(), reservation.getComponent().getClassName());
        assertEquals("103", StoreSelectionActivityTest.storeId(reservation));
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, reservation.getStringExtra(QuarotiaUtil.OPERATION_MODE));

        // The local ticket button first starts the release check for a result. The test runs that
        // screen itself, hands its result code back, and confirms the dialog. Only then does the
        // local store selection start.
        check.findViewById(R.id.open_local_ticket_btn).performClick();
        ShadowActivity.IntentForResult releaseCheck = shadowOf(check).getNextStartedActivityForResult();
        ReleaseStatusActivity release = TicketingApp.start(ReleaseStatusActivity.class, releaseCheck.intent);
        TicketingApp.await(release::isFinishing);
        shadowOf(check).receiveResult(releaseCheck.intent, shadowOf(release).getResultCode(), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The start comes after work that follows the dialog, so it is polled for rather than read
        // at once.
        TicketingApp.await(() -> shadowOf(check).peekNextStartedActivity() != null);
        Intent local = shadowOf(check).getNextStartedActivity();
        assertEquals(LocalStoreSelectionActivity.class.getName(), local.getComponent().getClassName());
        assertEquals(22.28f, local.getFloatExtra("LATITUDE", 0), 0.001f);
    }

    @Test
    public void offlineTheSavedTicketsAreShown() {
        // Both tickets are saved to Setting in the form the stub serves them, and then the server
        // is stopped. That way the buttons can only be enabled from the saved copies.
        Ticketing.Ticket booked = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "device-1", "103");
        Setting.saveNetTicketing(app, stub.ticketing.detail(stub.ticketing.tickets.get(0)), stub.ticketing.stores.get("101"));
        Setting.saveReservation(app, stub.ticketing.detail(booked), stub.ticketing.stores.get("103"));
        stub.stop();
        TicketStatusActivity check = TicketingApp.start(TicketStatusActivity.class);
        TicketingApp.await(() -> check.findViewById(R.id.open_net_ticket_btn).isEnabled()
                && check.findViewById(R.id.open_reservation_btn).isEnabled());
        assertEquals("103", StoreSelectionActivityTest.storeId(opened(check, R.id.open_reservation_btn)));
    }

    @Test
    public void aReservationThatEndsIsClearedAndTheSavedNetTicketKept() {
        Ticketing.Ticket booked = stub.ticketing.newTicket(Ticketing.Ticket.RESERVATION, "device-1", "103");
        TicketStatusActivity check = TicketingApp.start(TicketStatusActivity.class);
        TicketingApp.await(() -> check.findViewById(R.id.open_reservation_btn).isEnabled());
        Intent reservation = opened(check, R.id.open_reservation_btn);
        // The reservation is marked cancelled by its holder after its intent is taken, so the
        // status screen built next finds it ended.
        stub.ticketing.cancelledByHolder.add(booked);

        TicketingApp.seedTopTask(ReservationStatusActivity.class);
        reservationScreen = Robolectric.buildActivity(ReservationStatusActivity.class, reservation).setup();
        // The reservation is cleared in the background, so the test polls for its saved info to
        // become null; the net ticket saved beside it must survive.
        TicketingApp.await(() -> Setting.loadReservationInfo(app) == null);
        assertNotNull(Setting.loadNetTicketingInfo(app));
    }
}
