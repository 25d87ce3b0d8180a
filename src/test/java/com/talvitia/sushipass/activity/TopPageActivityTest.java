/*
 * Robolectric tests of the top page against a stub server. They cover its controls, the highlight
 * for an open ticket and the version update screen. They also cover the store button's path
 * through the release check and trial warning, the maido bar's login and coupons, the banners, the
 * side menu items, logout and the web pages. Every test starts the server and saves the device id
 * "device-1" first; tests that need a member store the login themselves. Most screen starts are
 * checked as intents recorded by Robolectric. fromMenu wraps the side menu: it opens the drawer,
 * taps an item, waits for the start and checks that the drawer has closed.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
public class TopPageActivityTest {
    private static final String MEMBER = "member@example.com";
    private static final String PASSWORD = "sushi123";
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
        Setting.saveGuid(RuntimeEnvironment.getApplication(), "device-1");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static int imageOf(View view) {
        // Returns 0 while the view has no drawable, so a wait for a given image keeps polling
        // instead of failing on null.
        return ((ImageView) view).getDrawable() == null ? 0 : shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(TopPageActivity top, int id) {
        return ((TextView) top.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsControlsHighlightsTheOpenTicketAndAnnouncesANewVersion() throws Exception {
        stub.ticketing.newTicket(Ticketing.Ticket.MOBILE, "device-1", "101");
        // A version of 319 is expected to count as newer than the installed app, since the test
        // expects the update screen to start.
        stub.ticketing.config.put("android_mobile_app_version_expected", 319);

        TopPageActivity top = TicketingApp.start(TopPageActivity.class);

        assertTrue(top.mainView.getParent() instanceof DrawerLayout);
        assertEquals(View.VISIBLE, top.findViewById(R.id.mainpage_maido_bar).getVisibility());
        assertEquals(top.getString(R.string.text_facebook_twitter_top_page), textOf(top, R.id.fb_tw_text_area));
        // The ticket button only switches to its highlighted image once the open ticket has
        // loaded, so the image is polled for.
        TicketingApp.await(() -> imageOf(top.findViewById(R.id.mainpage_ticket_btn)) == R.drawable.mainpage_ticket_btn_highlighted);
        assertEquals(R.drawable.mainpage_store_btn, imageOf(top.findViewById(R.id.mainpage_store_btn)));
        Intent update = shadowOf(top).getNextStartedActivity();
        assertEquals(VersionUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update intent carries the stub's picture URL, and the screen started from it must
        // load that 240-pixel-wide bitmap.
        assertEquals(stub.url("/ticketing/images/update.png"), update.getStringExtra("picturePath"));
        // the update screen shows the server's picture (240 x 160), not its bundled one
        ImageView picture = TicketingApp.start(VersionUpdateActivity.class, update).findViewById(R.id.imageViewUpdates);
        TicketingApp.await(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 240);
    }

    @Test
    public void storeButtonChecksTheReleaseShowsTheTrialWarningThenGoesToStoreSelect() {
        Context app = RuntimeEnvironment.getApplication();
        // Location permission, an enabled GPS provider and a saved position are all set up, so the
        // store selection is reached with latitude 22.28.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Setting.saveCurrentLatitude(app, 22.28f);
        Setting.saveCurrentLongitude(app, 114.18f);
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);

        top.findViewById(R.id.mainpage_store_btn).performClick();
        ShadowActivity.IntentForResult check = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(ReleaseStatusActivity.class.getName(), check.intent.getComponent().getClassName());
        ReleaseStatusActivity release = TicketingApp.start(ReleaseStatusActivity.class, check.intent);
        TicketingApp.await(release::isFinishing);
        // The release check ends with result code 11 and leaves the app marked as not released,
        // and this is what leads to the trial warning.
        assertEquals(11, shadowOf(release).getResultCode());
        assertFalse(Setting.isAppRelease(app));

        // Robolectric does not deliver results between activities, so the release screen's code 11
        // is handed to the top page by hand.
        shadowOf(top).receiveResult(check.intent, 11, null);
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.warning_trial_popup), shadowOf(trial).getMessage().toString());
        trial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingApp.await(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult select = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(StoreSelectionActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(22.28f, select.intent.getFloatExtra("LATITUDE", 0), 0.001f);
    }

    @Test
    public void ticketButtonOpensTicketStatus() {
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        top.findViewById(R.id.mainpage_ticket_btn).performClick();
        assertEquals(TicketStatusActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maidoBarAsksLoginThenShowsTheMembersCouponsAndOpensMyPage() throws Exception {
        TicketingApp.seedTopTask(TopPageActivity.class);
        // The page is built through a controller so that the test can pause and resume it after
        // logging in.
        ActivityController<TopPageActivity> controller = Robolectric.buildActivity(TopPageActivity.class).setup();
        TopPageActivity top = controller.get();
        assertEquals(top.getString(R.string.application_messge_maido_interface_need_login), textOf(top, R.id.maido_bar_text_left));
        top.findViewById(R.id.mainpage_maido_btn).performClick();
        Intent login = shadowOf(top).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_MYPAGE, login.getStringExtra(QuarotiaUtil.OPERATION_MODE));

        TicketingApp.storeLogin(MEMBER, PASSWORD);
        // Pausing and resuming makes the page read the login stored just before it, and fetch the
        // member's coupons.
        controller.pause().resume();
        // The coupon end date is three days ahead and is formatted with an unpadded month and a
        // two-digit day. The counter image for two coupons must appear along with it.
        String until = new SimpleDateFormat("yyyy/M/dd").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)));
        TicketingApp.await(() -> textOf(top, R.id.maido_bar_text_left).equals("You have a coupon until " + until)
                && imageOf(top.findViewById(R.id.mainpage_maido_counter_btn)) == R.drawable.red_number_2);

        top.findViewById(R.id.maido_bar_icon).performClick();
        Intent myPage = shadowOf(top).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), myPage.getComponent().getClassName());
        assertEquals(stub.url("/maido/coupon/mypage"), myPage.getStringExtra("url"));
        // The my page intent carries the member's credentials as a Basic authorization value for
        // the web view.
        assertEquals("Basic bWVtYmVyQGV4YW1wbGUuY29tOnN1c2hpMTIz", myPage.getStringExtra(WebViewActivity.AUTHORIZATION_EXTRA));
    }

    @Test
    public void bannersOpenTheBrowser() {
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        top.findViewById(R.id.fb_banner).performClick();
        Intent facebook = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse("https://m.facebook.com/exampleshop/"), facebook.getData());
        top.findViewById(R.id.ig_banner).performClick();
        assertEquals(Uri.parse("https://www.instagram.com/exampleshop/"), shadowOf(top).getNextStartedActivity().getData());
    }

    /** The screen name the side menu is reported under. */
    private static final String SIDE_MENU = "\u30a2\u30d7\u30ea\u30b5\u30a4\u30c9\u30e1\u30cb\u30e5\u30fc";

    /** Opens the side menu, taps the item, and returns what it started once the menu has closed. */
    private static Intent fromMenu(TopPageActivity top, int item) {
        // The first test checks that the main view sits inside the DrawerLayout, which is why its
        // parent can be cast here.
        DrawerLayout drawer = (DrawerLayout) top.mainView.getParent();
        top.findViewById(R.id.frameLayout1).performClick();
        // The drawer opens from the END side with an animation, so the wait runs on this activity
        // until it is fully open.
        TicketingApp.await(top, () -> drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.VISIBLE, top.findViewById(R.id.header_menu_closetext).getVisibility());
        top.findViewById(item).performClick();
        TicketingApp.await(top, () -> shadowOf(top).peekNextStartedActivity() != null);
        // Tapping an item must close the drawer and bring back the header menu button in place of
        // the close text.
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.VISIBLE, top.findViewById(R.id.header_menu_btn).getVisibility());
        return shadowOf(top).getNextStartedActivity();
    }

    @Test
    public void drawerMenuStartsEachScreenAndLogsOut() throws Exception {
        TicketingApp.storeLogin(MEMBER, PASSWORD);
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        // Each row pairs a menu item with the screen it must start. The create and change account
        // items both lead to CreateAccountActivity and differ only in the extras checked below.
        Object[][] screens = {
            {R.id.user_login_btn, LoginActivity.class}, {R.id.create_account_btn, CreateAccountActivity.class},
            {R.id.change_password_btn, PasswordChangeActivity.class}, {R.id.reset_password_btn, PasswordResetActivity.class},
            {R.id.remove_account_btn, RemoveAccountActivity.class}, {R.id.change_account_btn, CreateAccountActivity.class},
        };
        // Earlier reports are counted first, so that only the reports made by the loop's openings
        // are compared afterwards.
        List<String> reported = FirebaseAnalytics.getInstance(top).screens;
        int sideMenuReports = Collections.frequency(reported, SIDE_MENU);
        for (Object[] screen : screens) {
            Intent started = fromMenu(top, (Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        // one screen report per opening
        assertEquals(sideMenuReports + screens.length, Collections.frequency(reported, SIDE_MENU));
        // With a login stored, the login item starts LoginActivity in user options mode, whereas
        // the maido bar gives my page mode.
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS, fromMenu(top, R.id.user_login_btn).getStringExtra(QuarotiaUtil.OPERATION_MODE));
        Intent changeAccount = fromMenu(top, R.id.change_account_btn);
        // The default of true means that a missing CREATION_MODE_EXTRA fails the check; the change
        // account item must pass false together with the current email.
        assertFalse(changeAccount.getBooleanExtra(CreateAccountActivity.CREATION_MODE_EXTRA, true));
        assertEquals(MEMBER, changeAccount.getStringExtra("currentEmail"));

        // Logout asks for confirmation first. After the positive button, the user id is cleared in
        // the background, so the test waits for it before checking that the login controls are
        // back.
        top.findViewById(R.id.user_logout_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.message_logout_question), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingApp.await(() -> Setting.loadUserId(top) == null);
        assertEquals(View.VISIBLE, top.findViewById(R.id.user_login_btn).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.user_logout_btn).getVisibility());
        assertEquals(top.getString(R.string.application_messge_maido_interface_need_login), textOf(top, R.id.maido_bar_text_left));
    }

    @Test
    public void termsPrivacyAndFaqOpenTheirWebPages() {
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        String[][] pages = {
            {"terms_of_use_btn", "http://www.conveyor-dining.example/apps/zh_HK/terms_of_service/"},
            {"privacy_btn", "http://www.conveyor-dining.example/apps/zh_HK/privacy/"},
            {"faq_btn", "http://www.conveyor-dining.example/apps/zh_HK/FAQ/"},
        };
        for (String[] page : pages) {
            // The items are looked up by resource name, so each row holds only a name string and
            // the URL it must open.
            Intent web = fromMenu(top, top.getResources().getIdentifier(page[0], "id", top.getPackageName()));
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(page[1], web.getStringExtra("url"));
        }
        WebViewActivity terms = TicketingApp.start(WebViewActivity.class, new Intent(top, WebViewActivity.class).putExtra("url", pages[0][1]));
        // A WebViewActivity started directly with the terms URL must load that exact URL into its
        // web view.
        assertEquals(pages[0][1], shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        // The web view screen has its own menu button, and tapping it must show its close text
        // once its menu has opened.
        terms.findViewById(R.id.frameLayout1_wb2).performClick();
        TicketingApp.await(terms, () -> terms.findViewById(R.id.header_menu_closetext_wb2).getVisibility() == View.VISIBLE);
    }
}
