package launch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.talvitia.sushipass.util.Setting;
import jp.co.quarotia.activity.MainActivity;
import o7.FlutterPluginHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Flutter-hosted app (MainActivity) under Robolectric and prints what the start did.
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
    }
}
