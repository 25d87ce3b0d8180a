/*
 * Checks where AutoLoginActivity leads from a store's reservation button for a member with a
 * stored login. It either opens the reservation input or, when the stored password no longer
 * works, the login screen in reservation mode. reserve() seeds the login and starts the screen
 * with store 101's JSON as STORE_INFO. It then waits for the next activity and checks that the
 * screen finishes and passes STORE_INFO on unchanged.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import com.talvitia.sushipass.util.QuarotiaUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginActivityTest {
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The store list's reservation button for a member logged in before, then the next screen. */
    private Intent reserve(String password) throws Exception {
        TicketingApp.storeLogin("member@example.com", password);
        // The store's JSON text, compared verbatim with what the next screen receives.
        String store = stub.ticketing.stores.get("101").toString();
        AutoLoginActivity auto = TicketingApp.start(AutoLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AutoLoginActivity.class).putExtra("STORE_INFO", store));
        TicketingApp.await(() -> shadowOf(auto).peekNextStartedActivity() != null);
        assertTrue(auto.isFinishing());
        Intent next = shadowOf(auto).getNextStartedActivity();
        assertEquals(store, next.getStringExtra("STORE_INFO"));
        return next;
    }

    @Test
    public void storedMemberGoesStraightToTheReservation() throws Exception {
        assertEquals(ReservationInputActivity.class.getName(), reserve("sushi123").getComponent().getClassName());
    }

    @Test
    public void failedLoginFallsBackToTheLoginScreen() throws Exception {
        // The stub's member uses sushi123, so this stored password is rejected.
        Intent next = reserve("changed-elsewhere");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, next.getStringExtra(QuarotiaUtil.OPERATION_MODE));
        // silently: only the login's spinner showed
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
    }
}
