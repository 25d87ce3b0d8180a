// Stand-in for the beacon SDK's manager (not served; beacons are a device): it keeps the listener
// and the monitoring state. Monitoring starts once the beacon permissions are granted, and asks the
// resumed activity for them while they are not; no beacon is ever seen here.
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AIBeaconManager {
    private static final AIBeaconManager instance = new AIBeaconManager();

    public boolean isDebugEnabled;
    private Application application;
    private Activity resumedActivity;
    private Listener listener;
    private boolean monitoring;

    /** Receives the SDK's beacon events. */
    public interface Listener {
    }

    public static AIBeaconManager sharedInstance() {
        return instance;
    }

    /** True when the permission results are those of the beacon permission request and grant it. */
    public static boolean checkPermissionsGranted(int mode, String[] permissions, int[] grantResults) {
        return AIBeaconRequiredPermissions.contains(mode, permissions)
                && AIBeaconRequiredPermissions.conclusion(mode, permissions, grantResults);
    }

    public void init(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumedActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { resumedActivity = null; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    public void startAiBeaconMonitoring() {
        if (application == null) {
            throw new IllegalStateException("AIBeaconManager is not initialized");
        }
        monitoring = AIBeaconRequiredPermissions.requestPermission(
                resumedActivity != null ? resumedActivity : application, 0);
    }

    public boolean isMonitoring() {
        return monitoring;
    }
}
