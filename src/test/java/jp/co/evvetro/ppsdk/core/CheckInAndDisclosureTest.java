/*
 * Exercises two PPSDKManager features on a started SDK backed by a stub server: location check-in
 * and the user information disclosure. Check-in reads the last known network location granted to
 * the app and reports it through a callback with code "0". Disclosure either shows a dialog whose
 * OK runs the caller's callback, or starts a web view activity that loads the server's userinfo
 * endpoint with an Authorization header. Before each test, startSdk builds a fresh SDK and a plain
 * activity, and stopServer shuts the stub down afterwards.
 */
package jp.co.evvetro.ppsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.HashMap;
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CheckInAndDisclosureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private PPSDKManager sdk;
    private Activity activity;

    @Before
    public void startSdk() throws Exception {
        server = Sdk.server();
        sdk = Sdk.fresh();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.start(sdk, activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void checkInAnswersWithTheDeviceLocation() {
        // Permission and a last known NETWORK_PROVIDER fix are set before the call, because the
        // check-in must answer with exactly these coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // One-element arrays let the lambda store results; they are read right after the call, so
        // the callback must have run by the time the call returns.
        String[] code = new String[1];
        PPCheckInResult[] result = new PPCheckInResult[1];
        sdk.updateLocationAndCheckIn(activity, null, (c, message, r) -> {
            code[0] = c;
            result[0] = r;
            return null;
        });
        assertEquals("0", code[0]);
        // A delta of 0 means the coordinates must come back unchanged.
        assertEquals(35.6812, result[0].getLatitude(), 0);
        assertEquals(139.7671, result[0].getLongitude(), 0);
    }

    @Test
    public void disclosureShowsWhatTheServerHoldsAndCallsBack() throws Exception {
        boolean[] back = new boolean[1];
        sdk.showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.Dialog, new HashMap<>(), () -> {
            back[0] = true;
            return null;
        });
        // The dialog is not shown at once, so the test polls with Sdk.waitFor.
        Sdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        // The message must include this SDK's PPUUID and the count line with 1; the whole shown
        // text doubles as the failure message.
        assertTrue(shown, shown.contains("端末ID: " + sdk.getPPUUID()) && shown.contains("認証回数: 1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback is not assumed to run during the click, so this polls too.
        Sdk.waitFor(() -> back[0]);

        sdk.showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.WebView, new HashMap<>(), () -> null);
        // The WebView type starts its screen from the caller activity, so the started intent is
        // read from that activity's shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        PP3CUserInformationDisclosureWebViewActivity screen =
                Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity.class, started).setup().get();
        // The web view is taken as the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url("/api/userinfo?")));
        // The header joins the PP3API-USERINFO scheme and the app auth key with a space.
        assertEquals("PP3API-USERINFO ppsdk3-app-auth-key", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
