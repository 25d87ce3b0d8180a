/*
 * Robolectric test of the startApplication bridge call. Settings are seeded on the application
 * before the activity starts, and the launch intent carries a server push and a deep link. The
 * first call must echo the stored state and both launch payloads, and it must initialise the
 * application and its tracking SDKs. A second call must leave the payloads out, so each is handed
 * over only once.
 */
package app.bridge.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.talvitia.sushipass.util.Setting;
import io.repro.android.Repro;
import jp.co.quarotia.QuarotiaFlutterApplication;
import jp.co.quarotia.activity.MainActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.Bridge;

@RunWith(RobolectricTestRunner.class)
public class StartAppLogicTest {

    @Test
    public void startApplicationRepliesStoredStateAndLaunchPayloadsAndInitialises() throws Exception {
        // Settings are saved on the application context before the bridge starts, so the activity
        // sees the same stored values.
        Context ctx = RuntimeEnvironment.getApplication();
        Setting.saveUserId(ctx, "user@example.com");
        Setting.savePassword(ctx, "secret1");
        Setting.saveCustomerId(ctx, "C100");
        Setting.saveMailConfirmed(ctx, true);
        Setting.saveNumberAdultsSaved(ctx, 3);
        Setting.saveNumberChildrenSaved(ctx, 1);
        Setting.setNumberTicketsCreated(ctx, 4);
        Setting.saveLastUpdatePopupVersion(ctx, 7);
        Setting.saveSelectedArea(ctx, "kowloon");
        // The push extra is a JSON string with a handler id and a kind, and the deeplink extra is
        // expected back unparsed.
        Intent launch = new Intent(ctx, MainActivity.class)
                .putExtra("received_server_push_data", "{\"notification_handler_id\":\"55\",\"notification_typ\":\"messageOnly\"}")
                .putExtra("deeplink", "{\"params\":\"store=12\"}");

        Bridge bridge = Bridge.start(launch);
        JSONObject reply = bridge.call("startApplication", null);

        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getBoolean("isInitialized"));
        // The guid in the reply is the one now held in settings.
        assertEquals(Setting.loadGuid(ctx), reply.getString("guid"));
        assertEquals(318, reply.getInt("versionCode"));
        assertEquals("hk", reply.getString("defaultRegion"));
        assertEquals("user@example.com", reply.getString("userId"));
        assertEquals("secret1", reply.getString("password"));
        assertEquals("C100", reply.getString("customerId"));
        assertTrue(reply.getBoolean("mailConfirmed"));
        assertEquals(3, reply.getInt("adults"));
        assertEquals(1, reply.getInt("children"));
        assertEquals(4, reply.getInt("reservedCnt"));
        assertEquals(7, reply.getInt("lastUpdatePopupVersion"));
        assertEquals("kowloon", reply.getString("selectedArea"));
        // isFirstRun comes back as the string "true" from before the call, and settings hold
        // "false" afterwards.
        assertEquals("true", reply.getString("isFirstRun"));
        // server_push_message is itself a JSON string, which must be parsed again to reach the
        // handler id.
        assertEquals("55", new JSONObject(reply.getString("server_push_message")).getString("notification_handler_id"));
        assertEquals("{\"params\":\"store=12\"}", reply.getString("deeplink_params"));

        assertEquals("false", Setting.isFirstRun(ctx));
        assertTrue(QuarotiaFlutterApplication.Companion.getStarted());
        assertTrue(((QuarotiaFlutterApplication) bridge.activity.getApplication()).isAppInitialized());
        // Both tracking SDKs are given the stored customer id as their user.
        assertEquals("C100", Repro.userId);
        assertNotNull(SFMCSdk.getInstance());
        assertEquals("C100", SFMCSdk.getInstance().getIdentity().getProfileId());
        // Starting the app also makes a runtime permission request.
        assertNotNull(shadowOf(bridge.activity).getLastRequestedPermission());

        // A second call on the same activity no longer carries the launch push or the deep link.
        JSONObject again = bridge.call("startApplication", null);
        assertFalse(again.has("server_push_message"));
        assertFalse(again.has("deeplink_params"));
    }
}
