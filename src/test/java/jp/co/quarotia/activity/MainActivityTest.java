/*
 * Starts MainActivity twice under Robolectric. The first start must store a guid and a push token,
 * give that token to Repro, register the zennetia platform view type and answer unknown bridge
 * methods as not implemented. The second start, after the first is destroyed, must find the same
 * guid and token rather than new ones.
 */
package jp.co.quarotia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.talvitia.sushipass.util.Setting;
import io.repro.android.Repro;
import o7.FlutterPluginHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.DartSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startKeepsOneGuidStoresTokenAndAttachesBridgeAndViews() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs what the start posted, so the stored values exist before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = first.get();
        String guid = Setting.loadGuid(activity);
        String token = Setting.loadGCMRegId(activity);
        assertNotNull(guid);
        assertNotNull(token);
        assertEquals(token, Repro.pushRegistrationId);
        assertTrue(activity.getFlutterEngine().getPlatformViewsController().getViewTypes()
                .contains("plugins.quarotia.views/zennetia"));
        // A method name the bridge does not handle must come back through Reply.notImplemented.
        DartSide.Reply reply = new DartSide(activity).call(FlutterPluginHost.CHANNEL_NAME, "noSuchMethod", null);
        assertTrue(reply.notImplemented);
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(guid, Setting.loadGuid(again));
        assertEquals(token, Setting.loadGCMRegId(again));
    }
}
