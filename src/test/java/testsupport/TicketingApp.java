package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import com.talvitia.sushipass.activity.TopPageActivity;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import stubserver.StubServer;
import stubserver.Ticketing;

/**
 * Runs the ticketing app against the stub server: points the app's server settings at it, seeds
 * the running task as a device reports it, and waits for the app's HTTP calls to come back.
 */
public final class TicketingApp {
    private TicketingApp() {
    }

    /** A stub server with the ticketing data, the app's base and coupon URLs pointing at it. */
    public static StubServer startServer() throws Exception {
        StubServer stub = StubServer.start();
        System.setProperty(QuarotiaUtil.BASE_URL_PROPERTY, stub.url(Ticketing.BASE));
        System.setProperty(QuarotiaUtil.MAIDO_API_URL_PROPERTY, stub.url(Ticketing.MAIDO));
        return stub;
    }

    /** The top task as a device reports it while the activity opens (QuarotiaBaseActivity reads it). */
    public static void seedTopTask(Class<? extends Activity> top) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        task.baseActivity = task.topActivity;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The app's process in the background, its task (the top page) still alive, as after the home button. */
    public static void sendToBackground() {
        seedTopTask(TopPageActivity.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        seedTopTask(screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from background tasks). */
    public static void await(BooleanSupplier condition) {
        await(null, condition);
    }

    /**
     * As above, drawing the screen's frames meanwhile, as a device does, so that animations (the
     * side menu sliding) run their course.
     */
    public static void await(Activity screen, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (screen != null) {
                View decor = screen.getWindow().getDecorView();
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                        Bitmap.Config.ARGB_8888)));
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A member logged in on this device before (the login screen stores the same). */
    public static void storeLogin(String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Setting.saveUserId(app, email);
        Setting.savePassword(app, password);
    }
}
