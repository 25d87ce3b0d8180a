// Stand-in for the push/geo SDK's context (missing): the SDK's service locator. One component stands
// under several names (sdkState/appResourceSettings/appSettingAccessor, preferences/prefs/
// sharePreferenceAccessor, userData/userDataManager, debugLogger/debugLogGenerator), so what is set
// under one name is read under the others. Components read the application context through it, so
// PPSDKManager.sharedManager rebinding it reaches them all.
package jp.co.evvetro.ppsdk.core.sdk;

import android.content.Context;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.sdk.taskmanager.TaskManager;

/**
 * Builds every core component once and hands each one out, with the application context shared
 * through it. Several getters return the same instance, so a value set through one is read back
 * through the others. Components that read the context through it see any change made by
 * setApplicationContext.
 */
public class SdkContext implements PP3CSDKContextIF {
    private Context applicationContext;
    private final SdkDebugLogger debugLogger = new SdkDebugLogger();
    /**
     * Field initializers run in declaration order, so preferences exists before settings, userData
     * and deviceInfo receive it. Each gets a reference to this context while the context is still
     * being built.
     */
    private final SdkPreferences preferences = new SdkPreferences(this);
    private final PP3CAppSettingAccessor settings = new PP3CAppSettingAccessor(this, preferences);
    private final SdkUserData userData = new SdkUserData(preferences);
    private final SdkDeviceInfo deviceInfo = new SdkDeviceInfo(preferences);
    private final SdkNetworkAccessor networkAccessor = new SdkNetworkAccessor(this);
    private final SdkStateManager sdkStateManager = new SdkStateManager(settings);
    private final SdkLogSender rtLogSender = new SdkLogSender();
    private final LocationCheckIn locationCheckIn = new LocationCheckIn(this);
    private final TaskManager taskManager;
    private final SdkBuildConfig buildConfig = new SdkBuildConfig();
    private final PlainSdkPart s3ResourceManager = new PlainSdkPart("s3ResourceManager");
    private final PlainSdkPart s3TokenAccessor = new PlainSdkPart("s3TokenAccessor");
    private final PlainSdkPart remoteConfigAccessor = new PlainSdkPart("remoteConfigAccessor");
    private final PlainSdkPart locationDbAccessor = new PlainSdkPart("locationDbAccessor");
    private final PlainSdkPart dataSyncManager = new PlainSdkPart("dataSyncManager");
    private final PlainSdkPart eventLogger = new PlainSdkPart("eventLogger");
    private final PlainSdkPart userLogger = new PlainSdkPart("userLogger");
    private final PlainSdkPart wifiLogger = new PlainSdkPart("wifiLogger");
    private final PlainSdkPart locationUpdater = new PlainSdkPart("locationUpdater");
    private final PlainSdkPart uploadManager = new PlainSdkPart("uploadManager");
    private final PlainSdkPart stateNotifier = new PlainSdkPart("stateNotifier");
    private Object geoContext;
    private Object noticeContext;

    public SdkContext(Context context) {
        applicationContext = context.getApplicationContext();
        // TaskManager is created in the constructor, after all field initializers have run, so the
        // context it receives is fully built.
        taskManager = TaskManager.create(this);
    }

    @Override public Context getApplicationContext() { return applicationContext; }
    public void setApplicationContext(Context context) { applicationContext = context; }

    public SdkDebugLogger getDebugLogger() { return debugLogger; }
    @Override public SdkDebugLogger getDebugLogGenerator() { return debugLogger; }

    public PP3CAppSettingAccessor getSdkState() { return settings; }
    public PP3CAppSettingAccessor getAppResourceSettings() { return settings; }
    @Override public PP3CAppSettingAccessor getAppSettingAccessor() { return settings; }

    public SdkPreferences getPreferences() { return preferences; }
    public SdkPreferences getPrefs() { return preferences; }
    @Override public SdkPreferences getSharePreferenceAccessor() { return preferences; }

    public SdkUserData getUserData() { return userData; }
    @Override public SdkUserData getUserDataManager() { return userData; }

    public SdkDeviceInfo getDeviceInfo() { return deviceInfo; }
    public SdkNetworkAccessor getNetworkAccessor() { return networkAccessor; }
    public SdkStateManager getSdkStateManager() { return sdkStateManager; }
    public SdkLogSender getRtLogSender() { return rtLogSender; }
    public LocationCheckIn getLocationCheckIn() { return locationCheckIn; }
    @Override public TaskManager getTaskManager() { return taskManager; }
    public SdkBuildConfig getBuildConfig() { return buildConfig; }
    public PlainSdkPart getS3ResourceManager() { return s3ResourceManager; }
    public PlainSdkPart getS3TokenAccessor() { return s3TokenAccessor; }
    @Override public PlainSdkPart getRemoteConfigAccessor() { return remoteConfigAccessor; }
    public PlainSdkPart getLocationDbAccessor() { return locationDbAccessor; }
    public PlainSdkPart getDataSyncManager() { return dataSyncManager; }
    public PlainSdkPart getEventLogger() { return eventLogger; }
    public PlainSdkPart getUserLogger() { return userLogger; }
    public PlainSdkPart getWifiLogger() { return wifiLogger; }
    public PlainSdkPart getLocationUpdater() { return locationUpdater; }
    public PlainSdkPart getUploadManager() { return uploadManager; }
    public PlainSdkPart getStateNotifier() { return stateNotifier; }

    @Override public void setGeoContext(Object geoContext) { this.geoContext = geoContext; }
    @Override public void setNoticeContext(Object noticeContext) { this.noticeContext = noticeContext; }
}
