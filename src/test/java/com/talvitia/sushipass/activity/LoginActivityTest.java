/*
 * Drives the login screen under Robolectric against a stub ticketing server that setUp starts
 * fresh for each test and tearDown stops. Every test goes through login(), which opens the screen
 * with store 101 and an operation mode, fills in the email and password, and clicks the login
 * button. The test then either awaits the next started activity or awaits a dialog message read
 * through dialogMessage(). The cases cover a confirmed member, a wrong password, an unconfirmed
 * account and input refused locally. spinnersShown() counts progress dialogs, which shows whether
 * any request was made.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Credentials of the confirmed account that the stub server accepts; the first test expects
     * customer id C0001 for it.
     */
    private static final String MEMBER = "member@example.com";
    private static final String PASSWORD = "sushi123";
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private String store;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        // Store 101's JSON as text, the form the STORE_INFO extra carries into the screen and back
        // out in the next intent.
        store = stub.ticketing.stores.get("101").toString();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Opens the login screen in the mode, as the store list or the menus do, and logs in. */
    private LoginActivity login(String mode, String email, String password) {
        // The mode extra decides what follows a successful login: a reservation, net ticket or web
        // view screen, or only a dialog for user options.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("STORE_INFO", store).putExtra(QuarotiaUtil.OPERATION_MODE, mode);
        LoginActivity login = TicketingApp.start(LoginActivity.class, intent);
        ((EditText) login.findViewById(R.id.email_input_box)).setText(email);
        ((EditText) login.findViewById(R.id.password_input_box)).setText(password);
        // A validation refusal shows its dialog during this click, so callers can assert at once;
        // a server answer arrives later and has to be awaited.
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    private static String dialogMessage() {
        // Returns "" while no alert is showing or the latest one is the progress spinner, which is
        // itself an AlertDialog. An await on a message therefore keeps polling until the real
        // answer replaces the spinner.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static long spinnersShown() {
        // Counts every ProgressDialog shown so far in the run, so callers compare before and after
        // an action rather than against a fixed number.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void confirmedMemberIsStoredAndGoesOnByMode() throws Exception {
        LoginActivity login = login(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, MEMBER, PASSWORD);
        TicketingApp.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ReservationInputActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(store, next.getStringExtra("STORE_INFO"));
        // After forwarding to the next screen, the login screen finishes itself.
        assertTrue(login.isFinishing());
        assertEquals(MEMBER, Setting.loadUserId(app));
        assertEquals(PASSWORD, Setting.loadPassword(app));
        assertEquals("C0001", Setting.loadCustomerId(app));
        // The default shared preferences never hold the password as plain text, even though
        // Setting.loadPassword gives it back.
        for (Object stored : PreferenceManager.getDefaultSharedPreferences(app).getAll().values()) {
            assertFalse(String.valueOf(stored).contains(PASSWORD));
        }

        // Each row pairs a mode with the activity the login must open next.
        Object[][] modes = {
            {QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING, NetTicketingInputActivity.class},
            {QuarotiaUtil.OPERATION_MODE_IS_MYPAGE, WebViewActivity.class},
        };
        for (Object[] mode : modes) {
            // Clears the login saved by the previous pass, so each pass starts without a stored
            // login.
            Setting.removeLoginInformation(app);
            LoginActivity again = login((String) mode[0], MEMBER, PASSWORD);
            TicketingApp.await(() -> shadowOf(again).peekNextStartedActivity() != null);
            assertEquals(((Class<?>) mode[1]).getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        }
        // The user options mode opens no screen; success shows as the logged-in dialog instead.
        login(QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS, MEMBER, PASSWORD);
        TicketingApp.await(() -> dialogMessage().equals(app.getString(R.string.application_logged_in)));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStoresNothing() throws Exception {
        LoginActivity login = login(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, MEMBER, "sushi999");
        // The screen appends the server's error code to its text, which gives "…wrong(E403). "
        // with a trailing space.
        TicketingApp.await(() -> dialogMessage().equals("The email address or the password is wrong(E403). "));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Setting.loadPassword(app));
    }

    @Test
    public void unconfirmedAccountIsOfferedTheConfirmationMail() throws Exception {
        // A new account put straight into the stub's account map; the test expects the server to
        // report it as still awaiting confirmation.
        Ticketing.Account fresh = new Ticketing.Account();
        fresh.email = "new@example.com";
        fresh.password = "maki4567";
        fresh.customerId = "C0002";
        stub.ticketing.accounts.put(fresh.email, fresh);

        LoginActivity login = login(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, fresh.email, fresh.password);
        TicketingApp.await(() -> dialogMessage().equals(app.getString(R.string.warning_account_confirmation_required)));
        // Accepting the offer asks the server for the mail, which the stub records in
        // confirmationMails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingApp.await(() -> dialogMessage().equals(app.getString(R.string.application_password_send_confirmation_success)));
        assertEquals(fresh.email, stub.ticketing.confirmationMails.get(0));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Setting.loadUserId(app));
    }

    @Test
    public void badlyFormedEmailOrPasswordIsRefusedBeforeAnyRequest() {
        long spinners = spinnersShown();
        login(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, "member@example", PASSWORD);
        // No await here: email and password checks answer within the click.
        assertEquals(app.getString(R.string.waring_email_validation), dialogMessage());
        login(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, MEMBER, "sushi 123");
        assertEquals(app.getString(R.string.waring_password_validation), dialogMessage());
        // each screen's own start shows and closes one spinner; a request would show another
        assertEquals(spinners + 2, spinnersShown());
    }
}
