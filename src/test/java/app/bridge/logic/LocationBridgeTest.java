/*
 * Robolectric tests that drive the location and beacon bridge calls through a started Bridge and
 * check the replies against shadowed permissions, location service state and preferences.
 * Permission state is changed on the shadow application and read back by each call. Location fixes
 * and permission results are followed by idling the main looper before replies are checked.
 * askPermission plays the user's answer to the permission dialog and returns the Dart-side reply,
 * which arrives only after that answer.
 */
package app.bridge.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import domain.AuthStatusManager;
import java.time.Duration;
import java.util.Collections;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.quarotia.QuarotiaFlutterApplication;
import o7.FlutterPluginHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import testsupport.Bridge;
import testsupport.DartSide;

@RunWith(RobolectricTestRunner.class)
public class LocationBridgeTest {
    /**
     * Fine then coarse location, in this order: askPermission checks the request against exactly
     * this array, so the order matters.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current wall-clock time.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationServiceStatFollowsPermissionAndService() throws Exception {
        // The three checks run in order on one bridge. No permission gives SERVICE_NOT_AUTHORIZED,
        // and a grant gives SERVICE_AVAILABLE. Turning the location service off while permission
        // is still granted gives SERVICE_DISABLED.
        Bridge bridge = Bridge.start();
        assertEquals(AuthStatusManager.SERVICE_NOT_AUTHORIZED, bridge.call("getLocationServiceStat", null).getInt("serviceStatus"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        assertEquals(AuthStatusManager.SERVICE_AVAILABLE, bridge.call("getLocationServiceStat", null).getInt("serviceStatus"));
        shadowOf((LocationManager) bridge.activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals(AuthStatusManager.SERVICE_DISABLED, bridge.call("getLocationServiceStat", null).getInt("serviceStatus"));
    }

    @Test
    public void currentLocationIsTheLatestFixWhileTheActivityRuns() throws Exception {
        // Permission is granted before Bridge.start, so the activity already runs with it when the
        // first fix arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Bridge bridge = Bridge.start();
        LocationManager lm = (LocationManager) bridge.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(22.28, 114.16));
        // Idling the main looper lets any delivery posted for the simulated fix run before the
        // bridge is asked.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject here = bridge.call("getCurrentLocation", null);
        assertTrue(here.getBoolean("success"));
        assertEquals(22.28, here.getDouble("latitude"), 1e-9);
        assertEquals(114.16, here.getDouble("longitude"), 1e-9);

        // After pause a new fix elsewhere is not taken up: the call still reports the first
        // latitude, 22.28, not 35.68.
        bridge.controller.pause();
        shadowOf(lm).simulateLocation(at(35.68, 139.76));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.28, bridge.call("getCurrentLocation", null).getDouble("latitude"), 1e-9);
        // Once permission is revoked the call fails, even though a fix was already held.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        assertFalse(bridge.call("getCurrentLocation", null).getBoolean("success"));
    }

    /**
     * Invokes openLocPermissionView as Dart would, then plays the user's choice into
     * onRequestPermissionsResult and returns the reply object for the caller to inspect.
     */
    private static DartSide.Reply askPermission(Bridge bridge, boolean grant) {
        DartSide.Reply reply = new DartSide.Reply();
        bridge.dart.channel(FlutterPluginHost.CHANNEL_NAME).invokeMethod("openLocPermissionView", null, reply);
        // The call must have made a runtime permission request with the location request code and
        // both location permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        assertEquals(AuthStatusManager.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // For a grant the shadow application's permissions change as well, so a later permission
        // check agrees with the result array.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        // Both entries of the result array carry the same answer, one per requested permission.
        bridge.activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[] {result, result});
        // Advancing the main looper by 500 ms runs any work posted with a delay up to that before
        // the reply is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return reply;
    }

    @Test
    public void permissionViewAnswersDartAfterTheUserDecides() throws Exception {
        Bridge bridge = Bridge.start();
        // A denial still answers Dart, with hasLocationAuth false in the JSON string reply.
        DartSide.Reply denied = askPermission(bridge, false);
        assertTrue(denied.answered);
        assertFalse(new JSONObject((String) denied.value).getBoolean("hasLocationAuth"));

        // Asking again on the same bridge after a denial, a grant answers with hasLocationAuth
        // true.
        DartSide.Reply granted = askPermission(bridge, true);
        assertTrue(granted.answered);
        assertTrue(new JSONObject((String) granted.value).getBoolean("hasLocationAuth"));
    }

    @Test
    public void beaconPushFlagIsStoredAndTheAppListens() throws Exception {
        Bridge bridge = Bridge.start();
        Application app = bridge.activity.getApplication();
        // The flag value is the string "1". The call stores aibeacon_push as true in the default
        // shared preferences and registers the application as the beacon manager's listener.
        assertTrue(bridge.call("AIBeaconPush", Collections.singletonMap("aibeaconPush", "1")).getBoolean("success"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("aibeacon_push", false));
        assertSame(app, AIBeaconManager.sharedInstance().getListener());

        // With beacon support switched off on the application, the same request still succeeds but
        // stores false. Reading with a default of true proves that a false was actually written.
        QuarotiaFlutterApplication.Companion.setAiBeaconEnabled(false);
        assertTrue(bridge.call("AIBeaconPush", Collections.singletonMap("aibeaconPush", "1")).getBoolean("success"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("aibeacon_push", true));
        // The application-wide switch is turned back on because it is static state that other
        // tests would see.
        QuarotiaFlutterApplication.Companion.setAiBeaconEnabled(true);
    }

    @Test
    public void beaconMonitoringStartsOnceItsPermissionsAreGranted() {
        Bridge bridge = Bridge.start();
        // Without location permissions, starting monitoring only requests them, so monitoring is
        // still off after the looper idles.
        bridge.activity.startBeaconMonitoring();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AIBeaconManager.sharedInstance().isMonitoring());
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // Exactly the permissions that were requested are granted, whatever they are.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every entry
        // reports a grant.
        int[] grants = new int[asked.length];
        bridge.activity.onRequestPermissionsResult(request.requestCode, asked, grants);
        // Monitoring is on straight after the result callback, without idling the looper.
        assertTrue(AIBeaconManager.sharedInstance().isMonitoring());
    }
}
