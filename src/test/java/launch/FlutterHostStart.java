package launch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.talvitia.sushipass.util.Setting;
import jp.co.quarotia.activity.MainActivity;
import o7.FlutterPluginHost;
import testsupport.DartSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Flutter-hosted app (MainActivity) under Robolectric, prints what the start did, then
 * plays Dart's startApplication on the bridge channel and prints the reply.
 * Run: mvn -q test -Dtest=FlutterHostStart
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("guid: " + Setting.loadGuid(activity));
        System.out.println("stored FCM token: " + Setting.loadGCMRegId(activity));
        System.out.println("bridge channel: " + FlutterPluginHost.Companion.get(activity).getMethodChannel().getName());
        System.out.println("platform view types: "
                + activity.getFlutterEngine().getPlatformViewsController().getViewTypes());
        DartSide.Reply reply = new DartSide(activity).call(FlutterPluginHost.CHANNEL_NAME, "startApplication", null);
        System.out.println("startApplication: " + reply.value);
    }
}
