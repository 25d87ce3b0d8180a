/*
 * Tests PPSDKManager's service lifecycle and user settings under Robolectric. serviceStart is
 * checked on success and on failure. On success, the SDK records the Firebase sender ID and asks
 * for location permissions through MainActivity in two steps: fine and coarse first, then
 * background. The failure cases are a refused auth key, no network and a stopped server. Another
 * test stops the SDK while a local HttpServer holds its app-authentication reply open, and checks
 * that the late reply changes nothing. The last test covers the input rules for segments, log link
 * id and push member id, the lasting PPUUID and the default service flags.
 */
package jp.co.evvetro.ppsdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import jp.co.evvetro.ppsdk.core.network.request.NetworkRequestHelper;
import jp.co.quarotia.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PPSDKManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serviceStartAuthenticatesThenAsksPermissionsThroughMainActivity() throws Exception {
        StubServer server = Sdk.server();
        PPSDKManager sdk = Sdk.fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Sdk.serviceStart returns the result code, and "0" marks the successful start.
        assertEquals("0", Sdk.serviceStart(sdk, activity, null));
        assertTrue(sdk.getServiceFlag());
        assertEquals(Sdk.SENDER_ID, Sdk.context().getAppSettingAccessor().getFirebaseSenderID());

        // The first permission request comes after start returns, so the test waits for it.
        Sdk.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(62301, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);

        // The user allows location: MainActivity hands the result on and the SDK asks for background location.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Handing two granted results (0 is PERMISSION_GRANTED) back through MainActivity must
        // lead to a second request for background location alone.
        activity.onRequestPermissionsResult(62301, request.requestedPermissions, new int[] {0, 0});
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(62303, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);

        sdk.serviceStop();
        assertFalse(sdk.getServiceFlag());
        server.stop();
    }

    @Test
    public void serviceStartReportsRefusedKeyAndNoServerOrNetwork() throws Exception {
        StubServer server = Sdk.server();
        PPSDKManager sdk = Sdk.fresh();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Replacing the auth key in the manifest metadata must give code "1003" and leave the
        // service off.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ppsdk3_app_auth_key", "someone-elses-key");
        assertEquals("1003", Sdk.serviceStart(sdk, activity, null));
        assertFalse(sdk.getServiceFlag());

        // Offline, the server is not asked (it would refuse the key again).
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the code is "1002"; the original network info is kept so it can
        // be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("1002", Sdk.serviceStart(sdk, activity, null));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.stop();
        // With the network back but the server stopped, the code is "1002" again, the same as
        // having no network.
        assertEquals("1002", Sdk.serviceStart(sdk, activity, null));
        assertFalse(sdk.getServiceFlag());
    }

    @Test
    public void serviceStopDuringAppAuthenticationKeepsTheSdkStopped() throws Exception {
        // asked signals that the auth request reached the server; stopped holds the reply until
        // serviceStop has run, which fixes the order stop-then-reply.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back for the server URL property
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/appauth", exchange -> {
            asked.countDown();
            try {
                stopped.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Empty credential, resource-time, config and firebase objects form a minimal auth
            // reply.
            byte[] body = "{\"credential\":{},\"app_resource_update_time\":{},\"app_config\":{},\"firebase\":{}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the SDK's server URL property at this local server before the SDK is created and
        // started.
        System.setProperty(NetworkRequestHelper.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        PPSDKManager sdk = Sdk.fresh();
        List<String> codes = new ArrayList<>();
        sdk.serviceStart(Robolectric.buildActivity(Activity.class).setup().get(), null, (code, message) -> {
            codes.add(code);
            return null;
        });
        // The auth thread is read by reflection from the private mAppAuthThread field so the test
        // can join it.
        Field field = PPSDKManager.class.getDeclaredField("mAppAuthThread");
        field.setAccessible(true);
        Thread auth = (Thread) field.get(sdk);

        assertTrue(asked.await(20, TimeUnit.SECONDS));
        sdk.serviceStop();
        stopped.countDown();
        // Once the held reply is released, the thread must end within 20 seconds without any
        // result code reaching the callback.
        auth.join(20000);
        assertFalse(auth.isAlive());
        assertTrue(codes.toString(), codes.isEmpty());
        assertFalse(sdk.getServiceFlag());
        server.stop(0);
    }

    @Test
    public void userDataAndServiceFlagsKeepOnlyWhatPassesTheRules() throws Exception {
        PPSDKManager sdk = Sdk.fresh();

        // Segment rules as tested: "area" with "tokyo23" is kept, while a key with an underscore
        // and a ten-digit value are both refused, so only one pair is stored.
        assertTrue(sdk.setUserSegmentWithKey("area", "tokyo23"));
        assertFalse(sdk.setUserSegmentWithKey("area_2", "tokyo"));
        assertFalse(sdk.setUserSegmentWithKey("visits", "1234567890"));
        assertEquals("tokyo23", sdk.getUserSegmentWithKey("area"));
        assertEquals(1, sdk.getUserSegmentHash().size());
        sdk.clearUserSegment();
        assertTrue(sdk.getUserSegmentHash().isEmpty());

        // The log link id allows at most 160 characters: 161 is refused, and 160 is kept whole.
        assertFalse(sdk.setLogLinkId("x".repeat(161)));
        assertTrue(sdk.setLogLinkId("x".repeat(160)));
        assertEquals(160, sdk.getLogLinkId().length());
        // A hyphen makes the push member id invalid.
        assertFalse(sdk.setPushMemberId("member-1"));
        assertTrue(sdk.setPushMemberId("member1"));
        assertEquals("member1", sdk.getPushMemberId());

        String uuid = sdk.getPPUUID();
        assertNotNull(uuid);
        // A second fresh manager returns the same PPUUID, so the id outlives the instance.
        assertEquals(uuid, Sdk.fresh().getPPUUID());
        assertNull(sdk.getDeviceToken());

        // Notice starts on; turning notice and geo off must leave the beacon flag on.
        assertTrue(sdk.getNoticeServiceFlag());
        sdk.setNoticeServiceFlag(false);
        sdk.setGeoServiceFlag(false);
        assertFalse(sdk.getNoticeServiceFlag());
        assertFalse(sdk.getGeoServiceFlag());
        assertTrue(sdk.getBeaconServiceFlag());
    }
}
