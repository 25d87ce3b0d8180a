package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.network.request.NetworkRequestHelper;
import jp.co.evvetro.ppsdk.core.sdk.PP3CSDKController;
import jp.co.evvetro.ppsdk.core.sdk.SdkContext;
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController;
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** The push/geo SDK as the app starts it, pointed at the stub server. */
public final class Sdk {
    public static final String SENDER_ID = "240000000001";

    /**
     * The SDK keeps process-wide singletons, which outlive Robolectric's application of each test:
     * they are dropped and the SDK is started again as the application does.
     */
    public static PPSDKManager fresh() throws Exception {
        for (Class<?> owner : new Class<?>[] {PP3CSDKController.class, PP3NNoticeController.class, PP3GGeoController.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PPSDKManager.init(RuntimeEnvironment.getApplication());
        return PPSDKManager.sharedManager(RuntimeEnvironment.getApplication());
    }

    public static SdkContext context() {
        return PP3CSDKController.Companion.getInstance(RuntimeEnvironment.getApplication()).getMSdkContext();
    }

    public static StubServer server() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty(NetworkRequestHelper.SERVER_URL_PROPERTY, server.url(""));
        return server;
    }

    /** serviceStart's callback code (it answers on a thread of its own). */
    public static String serviceStart(PPSDKManager sdk, Activity activity, HashMap<String, String> option) throws Exception {
        String[] code = new String[1];
        CountDownLatch answered = new CountDownLatch(1);
        sdk.serviceStart(activity, option, (c, message) -> {
            code[0] = c;
            answered.countDown();
            return null;
        });
        if (!answered.await(20, TimeUnit.SECONDS)) {
            fail("serviceStart did not answer");
        }
        return code[0];
    }

    /** Starts the SDK against the stub server without asking for permissions. */
    public static void start(PPSDKManager sdk, Activity activity) throws Exception {
        HashMap<String, String> noDialogs = new HashMap<>();
        noDialogs.put(PPSDKManager.SDK_START_OPTION_REQUEST_LOCATION_PERMIT, "false");
        noDialogs.put(PPSDKManager.SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, "false");
        noDialogs.put(PPSDKManager.SDK_START_OPTION_REQUEST_PUSH_PERMIT, "false");
        assertEquals("0", serviceStart(sdk, activity, noDialogs));
    }

    /** Runs the main looper until the SDK's threads have brought about what is awaited. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
