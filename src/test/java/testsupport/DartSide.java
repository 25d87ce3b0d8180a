/*
 * Stands in for Dart on the Flutter engine's messenger. call() sends a method to a native channel
 * and collects the answer in a Reply. Each channel named at construction records incoming native
 * calls in received, in arrival order, and answers each with success(null).
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;

/** Plays the Dart program: calls native channels and keeps what native code invokes on Dart. */
public final class DartSide {
    public final List<MethodCall> received = new ArrayList<>();
    private final FlutterActivity activity;

    public DartSide(FlutterActivity activity, String... listenOn) {
        this.activity = activity;
        for (String name : listenOn) {
            channel(name).setMethodCallHandler((call, result) -> {
                received.add(call);
                result.success(null);
            });
        }
    }

    public MethodChannel channel(String name) {
        // Each call builds a new MethodChannel on the same messenger. Setting a handler for a name
        // replaces any handler set earlier for that name.
        return new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartMessenger(), name);
    }

    /** Calls a native method and returns its reply once the main looper has run what it posted. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        channel(channel).invokeMethod(method, arguments, reply);
        // The answer may be posted rather than given at once, so the looper is idled before
        // returning. If nothing answers, answered stays false and value stays null.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        @Override public void success(Object result) { answered = true; value = result; }
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        @Override public void error(String code, String message, Object details) { answered = true; errorCode = code; }
        @Override public void notImplemented() { answered = true; notImplemented = true; }
    }
}
