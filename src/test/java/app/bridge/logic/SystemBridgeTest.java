/*
 * Robolectric tests for the device and system bridge calls, each run on its own started Bridge.
 * Each test changes one piece of shadowed state, such as the notification setting, the active
 * network, window attributes or the stored area. It then checks the reply or the effect on the
 * activity. Several tests also check that a call with missing or malformed arguments reports
 * failure.
 */
package app.bridge.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;
import com.talvitia.sushipass.util.Setting;
import java.util.Collections;
import jp.co.quarotia.activity.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import testsupport.Bridge;

@RunWith(RobolectricTestRunner.class)
public class SystemBridgeTest {

    @Test
    public void confirmHasProcForReturnBGHandsALaunchPushOnOnce() throws Exception {
        // A launch push is queued for the first confirmHasProcForReturnBG call. afterProcs is a
        // JSON array string whose first entry is the push, and the next call returns the empty
        // array "[]".
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("received_server_push_data", "{\"notification_handler_id\":\"9\",\"notification_typ\":\"sfmc\"}");
        Bridge bridge = Bridge.start(launch);
        JSONArray procs = new JSONArray(bridge.call("confirmHasProcForReturnBG", null).getString("afterProcs"));
        assertEquals("9", procs.getJSONObject(0).getString("notification_handler_id"));
        assertEquals("[]", bridge.call("confirmHasProcForReturnBG", null).getString("afterProcs"));
    }

    @Test
    public void applyEnvParams2NativeNeedsParams() throws Exception {
        Bridge bridge = Bridge.start();
        // A map of env params succeeds, while no arguments at all fails.
        assertTrue(bridge.call("applyEnvParams2Native", Collections.singletonMap("env", "prd")).getBoolean("success"));
        assertFalse(bridge.call("applyEnvParams2Native", null).getBoolean("success"));
    }

    @Test
    public void changeSoftInputModeSetsTheWindowMode() throws Exception {
        Bridge bridge = Bridge.start();
        assertTrue(bridge.call("changeSoftInputMode", Collections.singletonMap("softInputMode", "adjustPan")).getBoolean("success"));
        // softInputMode also holds state bits, so only the adjust bits are compared, after masking
        // with SOFT_INPUT_MASK_ADJUST.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                bridge.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void changeBrightnessRaisesToFullAndRestores() throws Exception {
        Bridge bridge = Bridge.start();
        WindowManager.LayoutParams params = bridge.activity.getWindow().getAttributes();
        // A starting brightness of 0.4 is set first, so the restore step has a known value to
        // return to.
        params.screenBrightness = 0.4f;
        bridge.activity.getWindow().setAttributes(params);

        // brightnessUp "1" sets full brightness 1.0, and "0" puts back the earlier 0.4, so the
        // previous value is kept across calls.
        bridge.call("changeBrightness", Collections.singletonMap("brightnessUp", "1"));
        assertEquals(1.0f, bridge.activity.getWindow().getAttributes().screenBrightness, 0.0f);
        bridge.call("changeBrightness", Collections.singletonMap("brightnessUp", "0"));
        assertEquals(0.4f, bridge.activity.getWindow().getAttributes().screenBrightness, 0.0f);
        // With no arguments the reply carries an exception entry.
        assertTrue(bridge.call("changeBrightness", null).has("exception"));
    }

    @Test
    public void hasReceiveSrvPushAuthFollowsTheNotificationSetting() throws Exception {
        Bridge bridge = Bridge.start();
        // Notifications are enabled by default, which gives the Enabled code, and switching them
        // off gives Disabled.
        assertEquals(PushAuthStatus.Enabled.code(), bridge.call("hasReceiveSrvPushAuth", null).getInt("hasAuth"));
        shadowOf((NotificationManager) bridge.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(PushAuthStatus.Disabled.code(), bridge.call("hasReceiveSrvPushAuth", null).getInt("hasAuth"));
    }

    @Test
    public void isAvailableNetworkFollowsTheActiveNetwork() throws Exception {
        Bridge bridge = Bridge.start();
        assertTrue(bridge.call("isAvailableNetwork", null).getBoolean("isAvailable"));
        // With no active network info, the call reports no network.
        shadowOf((ConnectivityManager) bridge.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(bridge.call("isAvailableNetwork", null).getBoolean("isAvailable"));
    }

    @Test
    public void appKillEndsTheApp() {
        Bridge bridge = Bridge.start();
        // appKill is sent straight over the channel by its literal name, which equals
        // FlutterPluginHost.CHANNEL_NAME, and no reply is read. The checks are that the activity
        // is finishing and the shadow recorded a kill of this process.
        bridge.dart.call("jp.co.quarotia/native_bridge", "appKill", null);
        assertTrue(bridge.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void localeAndRegionComeFromTheDeviceAndTheStoredArea() throws Exception {
        Bridge bridge = Bridge.start();
        // The expected locale is the BCP 47 language tag of the first configured locale.
        assertEquals(bridge.activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag(),
                bridge.call("getDeviceLocale", null).getString("locale"));
        // Without a stored area the default region is "hk", and a stored area replaces it.
        assertEquals("hk", bridge.call("getDefaultRegion", null).getString("defaultRegion"));
        Setting.saveSelectedArea(bridge.activity, "newTerritories");
        assertEquals("newTerritories", bridge.call("getDefaultRegion", null).getString("defaultRegion"));
    }

    @Test
    public void manageNewsIdsKeepsReadIdsPerNoticeType() throws Exception {
        Bridge bridge = Bridge.start();
        // Read ids are kept per notice type under readIdList keys, as JSON array strings.
        // readIdList.campaign comes back as "[]" because nothing was saved for it.
        JSONObject saved = bridge.call("manageNewsIds", Collections.singletonMap("readIdList.announcement", "[\"12\",\"15\"]"));
        assertEquals("[\"12\",\"15\"]", saved.getString("readIdList.announcement"));
        assertEquals("[]", saved.getString("readIdList.campaign"));
        // A call with no arguments just reads back what was saved.
        assertEquals("[\"12\",\"15\"]", bridge.call("manageNewsIds", null).getString("readIdList.announcement"));
        // A comma-separated list that is not a JSON array fails.
        assertFalse(bridge.call("manageNewsIds", Collections.singletonMap("readIdList.campaign", "12,15")).getBoolean("success"));
    }

    @Test
    public void openAppSettingViewAndOpenUrlOnOtherAppStartTheirScreens() throws Exception {
        Bridge bridge = Bridge.start();
        assertTrue(bridge.call("openAppSettingView", null).getBoolean("success"));
        // getNextStartedActivity pops started intents in order, so each check sees the intent from
        // the call just made.
        Intent settings = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data URI names this app's package as its scheme-specific part.
        assertEquals(bridge.activity.getPackageName(), settings.getData().getSchemeSpecificPart());

        assertTrue(bridge.call("openUrlOnOtherApp", Collections.singletonMap("url", "https://www.example.com/menu")).getBoolean("success"));
        Intent view = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/menu", view.getDataString());
        // Without a url the call fails.
        assertFalse(bridge.call("openUrlOnOtherApp", null).getBoolean("success"));
    }
}
