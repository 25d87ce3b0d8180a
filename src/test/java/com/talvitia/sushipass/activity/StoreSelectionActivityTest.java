/*
 * Tests the store list, opened either from the top page, after its release check and the location
 * permission, or directly with coordinates. storeButtonOnReleasedApp() plays the top page's
 * for-result exchange with the release check by hand and feeds the result back. open() then waits
 * until the list shows its three rows. The static helpers locate(), open(), nearCausewayBay(),
 * rows() and storeId() are shared with the net ticket tests. The cases cover the distance order
 * with status-dependent buttons, a list without a position, a failed request, and the map screen.
 */
package com.talvitia.sushipass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;
import testsupport.TicketingApp;

@RunWith(RobolectricTestRunner.class)
public class StoreSelectionActivityTest {
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TicketingApp.startServer();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The device's position as the location listener stores it, with GPS on. */
    static void locate(float latitude, float longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // Turns GPS on in Robolectric's location manager and saves the position in Setting
        // directly, where the screen reads it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Setting.saveCurrentLatitude(app, latitude);
        Setting.saveCurrentLongitude(app, longitude);
    }

    /** Starts the store list as the top page sends it there, once its rows are shown. */
    static StoreSelectionActivity open(Intent intent) {
        StoreSelectionActivity list = TicketingApp.start(StoreSelectionActivity.class, intent);
        // The stub serves three stores; waiting for all three rows avoids reading a partly built
        // list.
        TicketingApp.await(() -> rows(list).getChildCount() == 3);
        return list;
    }

    /** The store list near Causeway Bay (store 101's doorstep). */
    static StoreSelectionActivity nearCausewayBay() {
        // These coordinates are store 101's own, so its distance comes out as 0.0 km.
        locate(22.28f, 114.184f);
        return open(new Intent(RuntimeEnvironment.getApplication(), StoreSelectionActivity.class)
                .putExtra("LATITUDE", 22.28f).putExtra("LONGTITUDE", 114.184f));
    }

    static ViewGroup rows(StoreSelectionActivity list) {
        return list.findViewById(R.id.scrollable_layout);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        // The drawable's source resource id, so a row's button image can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The top page's store button after the server's release check: what the top page now shows. */
    private TopPageActivity storeButtonOnReleasedApp() {
        // With RELEASE on the stub, the release check lets the store button go on.
        stub.ticketing.releaseStatus = "RELEASE";
        TopPageActivity top = TicketingApp.start(TopPageActivity.class);
        top.findViewById(R.id.mainpage_store_btn).performClick();
        // Robolectric does not run the activity started for a result, so the test starts
        // ReleaseStatusActivity from that intent itself. It waits until the activity finishes,
        // then hands its result code back through receiveResult.
        ShadowActivity.IntentForResult check = shadowOf(top).getNextStartedActivityForResult();
        ReleaseStatusActivity release = TicketingApp.start(ReleaseStatusActivity.class, check.intent);
        TicketingApp.await(release::isFinishing);
        shadowOf(top).receiveResult(check.intent, shadowOf(release).getResultCode(), null);
        return top;
    }

    private static StoreSelectionActivity storeListFrom(TopPageActivity top) {
        ShadowActivity.IntentForResult select = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(StoreSelectionActivity.class.getName(), select.intent.getComponent().getClassName());
        return open(select.intent);
    }

    @Test
    public void afterTheLocationPermissionListsTheNearestStoresWithStatusAndButtonsPerStatus() {
        locate(22.28f, 114.184f);
        TopPageActivity top = storeButtonOnReleasedApp();
        // With a position stored, the top page goes on to ask for fine location after the release
        // check.
        ShadowActivity.PermissionsRequest ask = shadowOf(top).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grants the permission in the shadow application first, then delivers the result the
        // system would send.
        top.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        StoreSelectionActivity list = storeListFrom(top);

        View causewayBay = rows(list).getChildAt(0);
        View tsimShaTsui = rows(list).getChildAt(1);
        View mongKok = rows(list).getChildAt(2);
        assertEquals("Harbour Sushi Causeway Bay", text(causewayBay, R.id.store_name_text));
        assertEquals("12 Yee Wo Street, Causeway Bay", text(causewayBay, R.id.store_address_text));
        // Distances are formatted with a leading space and one decimal. The rows are ordered
        // nearest first: 0.0, 2.4 and 4.6 km.
        assertEquals(" 0.0 km", text(causewayBay, R.id.store_distance_value));
        assertEquals("Groups waiting", text(causewayBay, R.id.store_status_message_text));
        assertEquals("about 30 groups", text(causewayBay, R.id.table_waiting_time_value));
        assertEquals(R.drawable.btn_net_ticket, image(causewayBay, R.id.net_ticket_btn));
        assertEquals(R.drawable.btn_reservation, image(causewayBay, R.id.reservation_btn));
        assertEquals("Harbour Sushi Tsim Sha Tsui", text(tsimShaTsui, R.id.store_name_text));
        assertEquals(" 2.4 km", text(tsimShaTsui, R.id.store_distance_value));
        assertEquals("Closed", text(tsimShaTsui, R.id.store_status_message_text));
        // The closed store's net ticket button is drawn disabled; clicking it shows the closed
        // message instead of opening a screen.
        assertEquals(R.drawable.btn_net_ticket_disabled, image(tsimShaTsui, R.id.net_ticket_btn));
        assertEquals(" 4.6 km", text(mongKok, R.id.store_distance_value));
        // Mong Kok shows the ticketing stop text and a disabled reservation button.
        assertEquals(View.VISIBLE, mongKok.findViewById(R.id.ticketing_stop_text).getVisibility());
        assertEquals(R.drawable.btn_reservation_disabled, image(mongKok, R.id.reservation_btn));

        causewayBay.findViewById(R.id.net_ticket_btn).performClick();
        Intent ticket = shadowOf(list).getNextStartedActivity();
        assertEquals(NetTicketingInputActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("101", storeId(ticket));
        causewayBay.findViewById(R.id.reservation_btn).performClick();
        // Reservation goes through the login screen in reservation mode rather than straight to
        // the reservation screen.
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, login.getStringExtra(QuarotiaUtil.OPERATION_MODE));
        tsimShaTsui.findViewById(R.id.net_ticket_btn).performClick();
        assertEquals(list.getString(R.string.message_store_status_closed), latestMessage());
        mongKok.findViewById(R.id.reservation_btn).performClick();
        assertEquals(list.getString(R.string.message_store_reservation_disabled), latestMessage());
    }

    @Test
    public void withoutAPositionAsksThenListsTheStoresWithoutCoordinates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TopPageActivity top = storeButtonOnReleasedApp();
        // The permission is granted but no position is saved, so the top page asks whether to use
        // geolocation.
        assertEquals(top.getString(R.string.waring_ask_to_use_geolocation), latestMessage());
        // Declining still opens the store list, without coordinates.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TicketingApp.await(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
        StoreSelectionActivity list = storeListFrom(top);

        // Without a position, the rows keep the server's order and every distance is 0.0 km.
        String[] inServerOrder = {"Harbour Sushi Causeway Bay", "Harbour Sushi Mong Kok", "Harbour Sushi Tsim Sha Tsui"};
        for (int i = 0; i < 3; i++) {
            assertEquals(inServerOrder[i], text(rows(list).getChildAt(i), R.id.store_name_text));
            assertEquals(" 0.0 km", text(rows(list).getChildAt(i), R.id.store_distance_value));
        }
    }

    @Test
    public void aFailedStoreListShowsTheErrorAndTakesTheSpinnerAway() {
        // Stopping the stub before the screen starts makes the store list request fail.
        stub.stop();
        StoreSelectionActivity list = TicketingApp.start(StoreSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreSelectionActivity.class).putExtra("LATITUDE", 0f).putExtra("LONGTITUDE", 0f));
        // Waits until the spinner is no longer the latest dialog, which means the error alert has
        // replaced it.
        TicketingApp.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(list.getString(R.string.error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("The server could not answer.(E002). ", latestMessage());
        // The first dialog shown, the spinner, has been closed.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        // A failed request adds no rows.
        assertEquals(0, rows(list).getChildCount());
    }

    @Test
    public void mapButtonShowsTheStoreWithAMarkerAndOpensDirections() {
        StoreSelectionActivity list = nearCausewayBay();
        rows(list).getChildAt(0).findViewById(R.id.map_options_btn).performClick();
        Intent show = shadowOf(list).getNextStartedActivity();
        StoreMap map = TicketingApp.start(StoreMap.class, show);

        // The map screen adds a fragment tagged "someTag1"; the rendered MapFragment sits among
        // that fragment's children.
        TicketingApp.await(() -> map.getFragmentManager().findFragmentByTag("someTag1") != null);
        MapFragment rendered = (MapFragment) map.getFragmentManager().findFragmentByTag("someTag1")
                .getChildFragmentManager().findFragmentById(R.id.map_fragment);
        GoogleMap[] shown = new GoogleMap[1];
        // shown[0] is read right after this call, so the callback has run before getMapAsync
        // returns here.
        rendered.getMapAsync(m -> shown[0] = m);
        assertEquals(1, shown[0].markers.size());
        assertEquals(22.28, shown[0].markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(114.184, shown[0].markers.get(0).getPosition().longitude, 1e-9);

        ((ViewGroup) map.linearLayout.getChildAt(3)).getChildAt(0).performClick();
        Intent directions = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions use the store's coordinates as the daddr destination.
        assertEquals(Uri.parse("http://maps.google.com/maps?f=d&daddr=22.28,114.184"), directions.getData());
    }

    /** The id of the store a screen was sent (STORE_INFO). */
    static String storeId(Intent intent) {
        try {
            // STORE_INFO holds the store JSON as text, and a parse failure turns into a test
            // failure.
            return new JSONObject(intent.getStringExtra("STORE_INFO")).getString("id");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
