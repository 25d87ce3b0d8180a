/*
 * Drives PushReceiver with hand-built Firebase messages and checks where each push ends up. With
 * MainActivity in the foreground, a push goes to Dart as handleServerPush. In the background it
 * becomes a notification, and its tap queues it for Dart's confirmHasProcForReturnBG. With no app
 * running, the tap starts MainActivity with the push attached. Bridge plays Dart and records every
 * call native code makes on the bridge channel, so each test reads the latest entry of
 * bridge.dart.received.
 */
package jp.co.quarotia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.talvitia.sushipass.util.Setting;
import io.flutter.plugin.common.MethodCall;
import io.repro.android.Repro;
import java.util.Map;
import jp.co.quarotia.activity.DummyNotificationReceiverActivity;
import jp.co.quarotia.activity.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import push.PushType;
import push.handler.SfmcPushHandler;
import testsupport.Bridge;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * Builds the message data from alternating key/value strings, so ("message", "Hello") makes
     * one entry; an odd count throws on kv[i + 1]. Each call creates a new service instance.
     */
    private static void push(String... kv) {
        Bundle data = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            data.putString(kv[i], kv[i + 1]);
        }
        Robolectric.buildService(PushReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static Notification shown() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under a tag made of a fixed prefix and the package
        // name, with id 1.
        return shadowOf(nm).getNotification("GrowthPush" + ctx.getPackageName(), 1);
    }

    /**
     * The most recent call native code made on Dart; it throws an index exception when nothing has
     * been recorded.
     */
    private static MethodCall last(Bridge bridge) {
        return bridge.dart.received.get(bridge.dart.received.size() - 1);
    }

    @Test
    public void foregroundPushGoesToDartAsItsTypeWithItsMessageAndParams() throws Exception {
        Bridge bridge = Bridge.start();
        // Each row holds the expected pushType and message, then the key/value data to send, and
        // the loop strips the first two entries off. For example, the reservation row sends
        // ticket_type=MOBILE and message=Called, and expects pushType "reservation" with message
        // "Called". The deepLink row's message comes from rpr_body, and the sfmc row's from alert.
        String[][] pushes = {
                {"campaignAndNews", "Campaign", "web", "/campaign/1", "message", "Campaign"},
                {"deepLink", "Body", "rpr_title", "T", "rpr_body", "Body", "rpr_url", "app://menu"},
                {"maidoInformation", "Points", "maido", "1", "message", "Points"},
                {"questionnaire", "Survey", "native", "Questionnaire", "Questionnaire", "{\"title\":\"Q\",\"url\":\"https://q.example/1\"}", "message", "Survey"},
                {"reservation", "Called", "ticket_type", "MOBILE", "message", "Called"},
                {"sfmc", "Alert", "_sid", "SFMC", "title", "Title", "alert", "Alert"},
                {"messageOnly", "Hello", "message", "Hello"},
        };
        for (String[] p : pushes) {
            String[] data = new String[p.length - 2];
            System.arraycopy(p, 2, data, 0, data.length);
            push(data);
            // The forward to Dart is posted to the main looper, so it must run before the last
            // received call is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            MethodCall call = last(bridge);
            assertEquals("handleServerPush", call.method);
            Map<?, ?> args = (Map<?, ?>) call.arguments;
            assertEquals(p[0], args.get("pushType"));
            assertEquals(p[1], args.get("message"));
            // Here params only has to be valid JSON text; its content is checked only for the
            // questionnaire row.
            assertNotNull(new JSONObject((String) args.get("params")));
        }
        // Index 3 is the fourth row's push only if every earlier push added exactly one call. Its
        // params carry the url taken from the JSON text under the Questionnaire key.
        Map<?, ?> questionnaire = (Map<?, ?>) bridge.dart.received.get(3).arguments;
        assertEquals("https://q.example/1", new JSONObject((String) questionnaire.get("params")).getString("url"));
    }

    @Test
    public void backgroundPushIsNotifiedAndItsTapHandsItToDartOnce() throws Exception {
        Bridge bridge = Bridge.start();
        // Pausing and stopping MainActivity puts the app in the background, so the push must
        // become a notification rather than a Dart call.
        bridge.controller.pause().stop();
        push("ticket_type", "RESERVATION", "message", "Your table is ready");

        Notification notification = shown();
        // A background push goes to the quarotia_default channel, with the push's message as the
        // notification text.
        assertEquals("quarotia_default", notification.getChannelId());
        assertEquals("Your table is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap is replayed by starting DummyNotificationReceiverActivity with the intent saved
        // in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(DummyNotificationReceiverActivity.class, tap).setup();
        // Pending pushes are only asked for once MainActivity is back in the foreground.
        bridge.controller.restart().resume();

        // afterProcs is a JSON array held as text. Its first entry is the tapped push, with its
        // type, its message and its original data under notification_params.
        JSONArray procs = new JSONArray(bridge.call("confirmHasProcForReturnBG", null).getString("afterProcs"));
        JSONObject handed = procs.getJSONObject(0);
        assertEquals("reservation", handed.getString("notification_typ"));
        assertEquals("Your table is ready", handed.getString("notification_message"));
        assertEquals("RESERVATION", handed.getJSONObject("notification_params").getString("ticket_type"));
        // A second ask must return an empty array, so the queued push is handed over once and then
        // dropped.
        assertEquals("[]", bridge.call("confirmHasProcForReturnBG", null).getString("afterProcs"));
    }

    @Test
    public void sfmcPushIsNotifiedWithTheTitleAndMessageOfItsParams() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject params = new JSONObject().put("title", "Sale").put("message", "Half price today");
        // Calls the handler directly with params already parsed, without going through the
        // receiver. The notification's title and text must come from params, not from the intent.
        new SfmcPushHandler().handlePush(ctx, new Intent().putExtra("_sid", "SFMC"), PushType.Sfmc, params);
        Notification notification = shown();
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapWithoutARunningAppStartsItWithThePush() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.VIBRATE);
        push("message", "Hello", "sound", "true");
        Notification notification = shown();
        // A push with sound set to true goes to the cid channel, and that channel must exist in
        // the NotificationManager after posting.
        assertEquals("cid", notification.getChannelId());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("cid"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        DummyNotificationReceiverActivity dummy = Robolectric.buildActivity(DummyNotificationReceiverActivity.class, tap).setup().get();
        // With no MainActivity running, the tap must start MainActivity. The push travels as JSON
        // text in received_server_push_data, with notification_typ messageOnly, and the dummy
        // screen then finishes.
        Intent started = shadowOf(dummy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("received_server_push_data").contains("\"notification_typ\":\"messageOnly\""));
        assertTrue(dummy.isFinishing());
    }

    @Test
    public void reproPushIsMarkedOnceAndItsRichPushStillReachesTheHandlers() {
        Bridge bridge = Bridge.start();
        // Repro's received list is measured against its size before these pushes, not against
        // zero.
        int before = Repro.receivedPushes.size();
        push("repro", "r-1", "rpr_title", "T", "rpr_body", "Body", "rpr_url", "app://x");
        push("repro", "r-1", "rpr_title", "T", "rpr_body", "Body", "rpr_url", "app://x");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The same push sent twice with repro id r-1 must be marked by Repro once and reach Dart
        // once, as a deepLink push.
        assertEquals(before + 1, Repro.receivedPushes.size());
        assertEquals(1, bridge.dart.received.size());
        assertEquals("deepLink", ((Map<?, ?>) last(bridge).arguments).get("pushType"));
    }

    @Test
    public void newTokenIsStoredSentToReproAndToDartOnceInitialised() throws Exception {
        Bridge bridge = Bridge.start();
        PushReceiver receiver = Robolectric.buildService(PushReceiver.class).create().get();
        // Before Dart's startApplication, a new token is stored and given to Repro but must not be
        // sent to Dart.
        receiver.onNewToken("token-before-start");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("token-before-start", Setting.loadGCMRegId(bridge.activity));
        assertEquals("token-before-start", Repro.pushRegistrationId);
        assertTrue(bridge.dart.received.isEmpty());

        // After startApplication, the next token goes to Dart as onFcmToken, with the token under
        // "token".
        bridge.call("startApplication", null);
        receiver.onNewToken("token-after-start");
        // The looper is not idled here, so onNewToken must make the Dart call before it returns.
        MethodCall call = last(bridge);
        assertEquals("onFcmToken", call.method);
        assertEquals("token-after-start", ((Map<?, ?>) call.arguments).get("token"));
    }

    @Test
    public void deepLinkAndConfigurationChangeReachDart() {
        Bridge bridge = Bridge.start();
        // The deep link arrives as a deeplink extra on a new intent to the running MainActivity.
        // It must reach Dart as handleDeepLink, with the extra's text unchanged under "params".
        Intent link = new Intent(bridge.activity, MainActivity.class).putExtra("deeplink", "{\"params\":\"store=3\"}");
        bridge.controller.newIntent(link);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MethodCall call = last(bridge);
        assertEquals("handleDeepLink", call.method);
        assertEquals("{\"params\":\"store=3\"}", ((Map<?, ?>) call.arguments).get("params"));
        // Delivering the same intent again must add no call, so received stays at one.
        bridge.controller.newIntent(link);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, bridge.dart.received.size());

        // A copy of the current configuration is enough to make the activity forward
        // onConfigurationChanged to Dart.
        bridge.controller.configurationChange(new Configuration(bridge.activity.getResources().getConfiguration()));
        assertEquals("onConfigurationChanged", last(bridge).method);
        assertFalse(bridge.dart.received.isEmpty());
    }
}
