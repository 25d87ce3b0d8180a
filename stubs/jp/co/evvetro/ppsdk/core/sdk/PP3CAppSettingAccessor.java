// Stand-in for the push/geo SDK's app settings (missing; the one object SdkContext hands out as
// sdkState, appResourceSettings and appSettingAccessor). Stored values live in the SDK's preferences
// under PP3CAppSettingAccessorIF's keys; the app key, notice icon and label come from the app
// manifest's meta-data. Java, as the callers use both the setter-call form and null assignments.
package jp.co.evvetro.ppsdk.core.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF;

/**
 * Reads and writes the SDK settings through SdkPreferences, and reads the app key, notice icon and
 * notice label from the manifest meta-data anew on each call. When keys are absent, the start flag
 * defaults to false, geo, beacon and notice default to true, and versions and Firebase values
 * default to null.
 */
public class PP3CAppSettingAccessor {
    /** The SDK's own version; a library is kept only if its version equals it. */
    private static final String PPM_VER = "3.5.0";

    private final SdkContext sdk;
    private final SdkPreferences prefs;

    PP3CAppSettingAccessor(SdkContext sdk, SdkPreferences prefs) {
        this.sdk = sdk;
        this.prefs = prefs;
    }

    private Bundle metaData() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = sdk.getApplicationContext().getPackageManager()
                .getApplicationInfo(sdk.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
        // With no meta-data, an empty Bundle stands in, so the app key becomes "" and the icon
        // lookup gets 0.
        return info.metaData == null ? new Bundle() : info.metaData;
    }

    public String getAppAuthKey() throws PackageManager.NameNotFoundException {
        return metaData().getString(PP3CAppSettingAccessorIF.META_DATA_PPSDK_APP_ID, "");
    }

    public String getPpmVer() {
        return PPM_VER;
    }

    public boolean getPpsdkStart() {
        return prefs.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_SDK_START, false);
    }

    public void setPpsdkStart(boolean start) {
        prefs.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_SDK_START, start);
    }

    public boolean getGeoStart() {
        return prefs.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_GEO_START, true);
    }

    public void setGeoStart(boolean start) {
        prefs.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_GEO_START, start);
    }

    public boolean getBeaconStart() {
        return prefs.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_START, true);
    }

    public void setBeaconStart(boolean start) {
        prefs.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_START, start);
    }

    public boolean getNoticeStart() {
        return prefs.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_START, true);
    }

    public void setNoticeStart(boolean start) {
        prefs.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_START, start);
    }

    public String getNoticeVer() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_VER, null);
    }

    public void setNoticeVer(String ver) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_VER, ver);
    }

    public String getGeoVer() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_GEO_VER, null);
    }

    public void setGeoVer(String ver) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_GEO_VER, ver);
    }

    public String getAdidVer() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_ADID_VER, null);
    }

    public void setAdidVer(String ver) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_ADID_VER, ver);
    }

    public String getBeaconVer() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_VER, null);
    }

    public void setBeaconVer(String ver) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_VER, ver);
    }

    public void setRemoteconfigUpdateTime(long time) {
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_REMOTE_CONFIG, time);
    }

    public void setGeoResourceUpdateTime(long time) {
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_GEO_RESOURCE, time);
    }

    public void setBeaconResourceUpdateTime(long time) {
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_BEACON_RESOURCE, time);
    }

    public void setWifiUpdateTime(long time) {
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_WIFI_RESOURCE, time);
    }

    public void setNoticeResourceUpdateTime(long time) {
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE, time);
    }

    public void setGeoResourceMesh(int mesh) {
        // The int mesh is widened and stored as a long, like the update times.
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_GEO_RESOURCE_MESH, mesh);
    }

    public void setBeaconResourceMesh(int mesh) {
        prefs.putLong(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_RESOURCE_MESH, mesh);
    }

    public String getFirebaseApplicationID() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_APPLICATION_ID, null);
    }

    public void setFirebaseApplicationID(String id) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_APPLICATION_ID, id);
    }

    public String getFirebaseProjectID() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_PROJECT_ID, null);
    }

    public void setFirebaseProjectID(String id) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_PROJECT_ID, id);
    }

    public String getFirebaseSdkApiKey() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SDK_API_KEY, null);
    }

    public void setFirebaseSdkApiKey(String key) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SDK_API_KEY, key);
    }

    public String getFirebaseSenderID() {
        return prefs.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SENDER_ID, null);
    }

    public void setFirebaseSenderID(String id) {
        prefs.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SENDER_ID, id);
    }

    /** The notification icon from meta-data ppsdk3_notice_icon, else the app's icon. */
    public int getNoticeIcon() throws PackageManager.NameNotFoundException {
        int icon = metaData().getInt(PP3CAppSettingAccessorIF.META_DATA_PPSDK_NOTICE_ICON, 0);
        // A missing or zero meta-data icon falls back to the application's own icon.
        return icon != 0 ? icon : sdk.getApplicationContext().getApplicationInfo().icon;
    }

    /** The channel name from meta-data ppsdk3_notice_label; without it the caller falls back. */
    public String getNoticeLabel() throws PackageManager.NameNotFoundException {
        String label = metaData().getString(PP3CAppSettingAccessorIF.META_DATA_PPSDK_NOTICE_LABEL);
        if (label == null) {
            // An absent label throws instead of returning null.
            throw new IllegalStateException("no " + PP3CAppSettingAccessorIF.META_DATA_PPSDK_NOTICE_LABEL);
        }
        return label;
    }
}
