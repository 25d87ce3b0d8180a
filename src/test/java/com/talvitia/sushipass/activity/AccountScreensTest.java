/*
 * Drives the account screens against a stub ticketing server started fresh for each test and
 * stopped after it. It checks both what the screens show and what the stub's account records hold.
 * Screens are opened through TicketingApp, and storeLogin seeds a stored login wherever a member
 * must be signed in. Alerts are read and dismissed through alert(), or through answer() when a
 * server round trip first shows a spinner. Each flow that changes the account on the server must
 * end with Setting.loadUserId returning null, while a failed local check leaves the stored login
 * in place.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AccountDetailsRequestHandler;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowWebView;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

/** Create, change and remove an account, change and reset the password, and the member's page. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The stub's seeded member: before any change it reads back as Chan Tai Man with birth date
     * 19850704, and PASSWORD is the one it accepts.
     */
    private static final String MEMBER = "member@example.com";
    private static final String PASSWORD = "sushi123";
    private StubServer stub;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Sets the field's text directly, without key events or focus changes.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The alert the screen shows now, closed with its button, as its message. */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return an alert an earlier alert() call already closed, so this
        // check fails instead of reading the same message twice.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        android.widget.Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        (ok.getVisibility() == android.view.View.VISIBLE ? ok : dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).performClick();
        // Idling the main looper runs whatever the click posted, such as starting the next screen
        // or finishing this one, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The dialog that shows the server's answer once the progress spinner is gone, as alert() gives it. */
    private static String answer() {
        // ProgressDialog is itself an AlertDialog, so while the request runs the latest alert is
        // the spinner; the answer is read only once a non-progress alert has replaced it.
        TicketingApp.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return alert();
    }

    @Test
    public void createAccountChecksTheFormThenTheConfirmScreenSendsTheNewAccountUnconfirmed() {
        CreateAccountActivity form = TicketingApp.start(CreateAccountActivity.class);
        form.findViewById(R.id.terms_of_service_btn).performClick();
        Intent terms = shadowOf(form).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // Both help links open WebViewActivity with a url extra under the zh_HK path.
        assertEquals("http://www.restaurant-app.example/apps/zh_HK/terms_of_service/", terms.getStringExtra("url"));
        form.findViewById(R.id.view_qa_btn).performClick();
        assertEquals("http://www.restaurant-app.example/apps/zh_HK/FAQ/", shadowOf(form).getNextStartedActivity().getStringExtra("url"));

        type(form, R.id.email_input_box, "new@example.com");
        type(form, R.id.password_input_box, "maguro1");
        // The confirmation differs from the password, so the warning alert must appear and no
        // confirm screen may start.
        type(form, R.id.password_confirm_input_box, "maguro2");
        type(form, R.id.last_name_kanji, "Wong");
        type(form, R.id.first_name_kanji, "Siu Ming");
        form.findViewById(R.id.create_new_account_checkbox).performClick();
        form.findViewById(R.id.create_new_account_btn).performClick();
        assertEquals(form.getString(R.string.warning_password_confirmation), alert());
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.password_confirm_input_box, "maguro1");
        form.findViewById(R.id.birthdate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May: the confirm screen must show 1990-05-09
        // and the stub must store 19900509.
        picker.updateDate(1990, 4, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.create_new_account_btn).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ConfirmAccountActivity.class.getName(), next.getComponent().getClassName());

        // The confirm screen gets the very intent the form started, so every field typed above
        // travels through its extras.
        ConfirmAccountActivity confirm = TicketingApp.start(ConfirmAccountActivity.class, next);
        // The displayed name is the last name, a space, then the first name.
        assertEquals("Wong Siu Ming", ((TextView) confirm.findViewById(R.id.confirm_name_text)).getText().toString());
        assertEquals("1990-05-09", ((TextView) confirm.findViewById(R.id.confirm_dob_text)).getText().toString());
        confirm.findViewById(R.id.confirm_create_account_btn).performClick();
        assertEquals(confirm.getString(R.string.application_account_created_success), answer());
        Ticketing.Account account = stub.ticketing.account("new@example.com", "maguro1");
        // A newly created account is stored unconfirmed, and the flow ends on the login screen in
        // user-options mode.
        assertFalse(account.confirmed);
        assertEquals("Wong", account.lastName);
        assertEquals("19900509", account.dob);
        Intent login = shadowOf(confirm).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS, login.getStringExtra(QuarotiaUtil.OPERATION_MODE));

        // the same address a second time: the server's refusal is shown
        ConfirmAccountActivity again = TicketingApp.start(ConfirmAccountActivity.class, next);
        again.findViewById(R.id.confirm_create_account_btn).performClick();
        assertEquals("already registered(409). ", answer());
    }

    @Test
    public void changeAccountShowsTheMembersDetailsAndSendsTheChangeThenLogsOut() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        // The handler fetches the stored member's details from the stub and starts the change
        // screen with them, which the test picks up as top's next started activity.
        new AccountDetailsRequestHandler(top).getAccountInfoAndOpenChangeAccountActivity();
        TicketingApp.await(() -> shadowOf(top).peekNextStartedActivity() != null);
        CreateAccountActivity form = TicketingApp.start(CreateAccountActivity.class, shadowOf(top).getNextStartedActivity());
        assertEquals(MEMBER, ((EditText) form.findViewById(R.id.email_input_box)).getText().toString());
        assertEquals("Chan", ((EditText) form.findViewById(R.id.last_name_kanji)).getText().toString());
        // The birth-date button no longer shows its placeholder, so the stub's date was filled in.
        assertFalse(form.getString(R.string.registration_birthdate).equals(
                ((TextView) form.findViewById(R.id.birthdate_btn)).getText().toString()));

        // A single space counts as a blank last name.
        type(form, R.id.last_name_kanji, " ");
        form.findViewById(R.id.create_new_account_btn).performClick();
        assertEquals(form.getString(R.string.application_warning_last_kanji_name_is_blank), alert());

        type(form, R.id.last_name_kanji, "Wong");
        // The change is sent with the current password typed twice; afterwards only the last name
        // differs in the stub's record.
        type(form, R.id.password_input_box, PASSWORD);
        type(form, R.id.password_confirm_input_box, PASSWORD);
        form.findViewById(R.id.create_new_account_btn).performClick();
        assertEquals(form.getString(R.string.applicaiton_update_account_success), answer());
        Ticketing.Account member = stub.ticketing.accounts.get(MEMBER);
        assertEquals("Wong", member.lastName);
        assertEquals("Tai Man", member.firstName);
        assertEquals("19850704", member.dob);
        // The stored login is cleared once the update succeeds.
        assertNull(Setting.loadUserId(app));
    }

    @Test
    public void aBirthDatePickedAfterTheScreenTurnsIsShown() {
        TicketingApp.seedTopTask(CreateAccountActivity.class);
        // Builds the screen through its own controller instead of TicketingApp.start, because the
        // test needs the controller to recreate it.
        ActivityController<CreateAccountActivity> controller = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        controller.get().findViewById(R.id.birthdate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() replaces the activity while the picker is open; the picked date must land on
        // the new instance, so form is taken from the controller.
        CreateAccountActivity form = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.getString(R.string.registration_birthdate).equals(
                ((TextView) form.findViewById(R.id.birthdate_btn)).getText().toString()));
    }

    @Test
    public void aMemberWithoutABirthDateGetsTheChangeScreen() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        // An empty dob on the stub account makes the change intent carry the email but no
        // currentDobYear extra.
        stub.ticketing.accounts.get(MEMBER).dob = "";
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        new AccountDetailsRequestHandler(top).getAccountInfoAndOpenChangeAccountActivity();
        TicketingApp.await(() -> shadowOf(top).peekNextStartedActivity() != null);
        Intent change = shadowOf(top).getNextStartedActivity();
        assertEquals(MEMBER, change.getStringExtra("currentEmail"));
        assertFalse(change.hasExtra("currentDobYear"));
    }

    @Test
    public void changePasswordSendsTheNewPasswordAndLogsOut() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        PasswordChangeActivity screen = TicketingApp.start(PasswordChangeActivity.class);
        type(screen, R.id.password_input_box, "toro99");
        type(screen, R.id.password_input_box_repeat, "toro98");
        screen.findViewById(R.id.password_chg_btn).performClick();
        // A mismatched repeat brings up the same confirmation warning the create form uses.
        assertEquals(screen.getString(R.string.warning_password_confirmation), alert());

        type(screen, R.id.password_input_box_repeat, "toro99");
        screen.findViewById(R.id.password_chg_btn).performClick();
        assertEquals(screen.getString(R.string.application_password_update_success), answer());
        // The stub now accepts toro99 for the member, the stored login is gone and the screen
        // finishes.
        assertEquals(MEMBER, stub.ticketing.account(MEMBER, "toro99").email);
        assertNull(Setting.loadUserId(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resetPasswordAsksTheServerForAKnownAddressAndLogsOut() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        PasswordResetActivity screen = TicketingApp.start(PasswordResetActivity.class);
        type(screen, R.id.password_reset_input_box, "member@example");
        screen.findViewById(R.id.password_rst_btn).performClick();
        // member@example is rejected by the screen's address check, and the stored login survives
        // the rejection.
        assertEquals(screen.getString(R.string.waring_email_validation), alert());
        assertEquals(MEMBER, Setting.loadUserId(app));

        // Spaces around a valid address still pass; the reset succeeds and logs out.
        type(screen, R.id.password_reset_input_box, " " + MEMBER + " ");
        screen.findViewById(R.id.password_rst_btn).performClick();
        assertEquals(screen.getString(R.string.application_password_reset_success), answer());
        assertNull(Setting.loadUserId(app));
    }

    @Test
    public void removeAccountRemovesTheMemberWithTheTypedLoginAndLogsOut() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        RemoveAccountActivity screen = TicketingApp.start(RemoveAccountActivity.class);
        // A bare name fails the address check; the button is reached through the screen's
        // mainView.
        type(screen, R.id.remove_account_email_address_input_box, "member");
        type(screen, R.id.remove_account_password_input_box, PASSWORD);
        screen.mainView.findViewById(R.id.remove_account_btn).performClick();
        assertEquals(screen.getString(R.string.waring_email_validation), alert());

        type(screen, R.id.remove_account_email_address_input_box, MEMBER);
        screen.mainView.findViewById(R.id.remove_account_btn).performClick();
        assertEquals(screen.getString(R.string.application_remove_account_success), answer());
        // After removal the stub holds no account under the address.
        assertFalse(stub.ticketing.accounts.containsKey(MEMBER));
        assertNull(Setting.loadUserId(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void myPageShowsTheStoredMembersPointsAndCoupons() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        // Opens the member page through ActivityFactory's intent; the shadow web view fetches
        // nothing, so its URL and Authorization header are replayed over HTTP by hand.
        WebViewActivity page = TicketingApp.start(WebViewActivity.class, ActivityFactory.goToMyPageIntent(app));
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        // what the web view fetches
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        connection.setRequestProperty("Authorization", web.getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page must name the member and show their points and coupon.
            assertTrue(html, html.contains("Chan Tai Man") && html.contains("7 points") && html.contains("Free miso soup"));
        }
    }
}
