// Stand-in for the push/geo SDK's context interface (the SDK's own source of it is missing): what a
// library (notice, geo) sees of SdkContext. Java, so that callers may use both the property form
// (applicationContext) and the method form (setNoticeVer(..), setGeoVer(..)).
package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.Context;
import jp.co.evvetro.ppsdk.core.sdk.PP3CAppSettingAccessor;
import jp.co.evvetro.ppsdk.core.sdk.PlainSdkPart;
import jp.co.evvetro.ppsdk.core.sdk.SdkPreferences;
import jp.co.evvetro.ppsdk.core.sdk.SdkUserData;
import jp.co.evvetro.ppsdk.core.sdk.taskmanager.TaskManager;

public interface PP3CSDKContextIF {
    Context getApplicationContext();

    PP3CDebugLogGeneratorIF getDebugLogGenerator();

    PP3CAppSettingAccessor getAppSettingAccessor();

    SdkPreferences getSharePreferenceAccessor();

    SdkUserData getUserDataManager();

    PlainSdkPart getRemoteConfigAccessor();

    TaskManager getTaskManager();

    void setGeoContext(Object geoContext);

    void setNoticeContext(Object noticeContext);
}
