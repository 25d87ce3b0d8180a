/*
 * Wraps a started MainActivity, its controller and a DartSide that listens on the bridge channel.
 * Tests can then drive the lifecycle, call bridge methods as Dart and read what native code sent.
 * start() without an argument builds the activity with a null intent.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import jp.co.quarotia.activity.MainActivity;
import o7.FlutterPluginHost;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and plays Dart on the bridge channel. */
public final class Bridge {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartSide dart;

    private Bridge(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The looper is idled before the Dart side is attached, so calls native code makes on Dart
        // during start are not in dart.received.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        dart = new DartSide(activity, FlutterPluginHost.CHANNEL_NAME);
    }

    public static Bridge start() {
        return new Bridge(null);
    }

    public static Bridge start(Intent intent) {
        return new Bridge(intent);
    }

    /** Calls a bridge method as Dart does and returns the JSON reply. */
    public JSONObject call(String method, Object arguments) {
        DartSide.Reply reply = dart.call(FlutterPluginHost.CHANNEL_NAME, method, arguments);
        try {
            // Every bridge reply is expected as JSON object text. A null, non-string or malformed
            // reply fails the test with the method name and the raw reply.
            return new JSONObject((String) reply.value);
        } catch (Exception e) {
            throw new AssertionError(method + " replied " + reply.value, e);
        }
    }
}
