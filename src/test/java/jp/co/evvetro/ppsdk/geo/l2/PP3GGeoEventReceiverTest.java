/*
 * Checks that a geofence entry broadcast reaches the app's geo receiver once the SDK has started
 * against the stub server. entered builds the intent in the form the platform delivers it, and the
 * test waits for the receiver's log lines under tag PPSDKGeoEvent.
 */
package jp.co.evvetro.ppsdk.geo.l2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.location.Geofence;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PP3GGeoEventReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A geofence event as the platform delivers it to the SDK's detect intent. */
    private static Intent entered(String geoId) {
        // A 150 m circle that never expires and has only the enter transition.
        Geofence geofence = new Geofence.Builder().setRequestId(geoId).setCircularRegion(35.6812, 139.7671, 150f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        return new Intent("jp.pp.geofence.detect")
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private static boolean appLogged(String message) {
        return ShadowLog.getLogsForTag("PPSDKGeoEvent").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void geofenceEventReachesAppGeoReceiver() throws Exception {
        StubServer server = Sdk.server();
        Sdk.start(Sdk.fresh(), Robolectric.buildActivity(Activity.class).setup().get());

        // setPackage limits the broadcast to this app.
        app.sendBroadcast(entered("101").setPackage(app.getPackageName()));
        // The id line is awaited first; the event line is then checked without waiting.
        Sdk.waitFor(() -> appLogged("ジオ検知(ジオID): 101"));
        assertTrue(appLogged("ジオ検知(ジオイベント:at)"));
        server.stop();
    }
}
