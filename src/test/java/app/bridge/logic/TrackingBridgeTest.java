/*
 * Robolectric tests for the tracking bridge calls, checked against the events, profiles and
 * configuration recorded by the Firebase Analytics, Repro and SFMC classes. Most calls pass their
 * arguments as one JSON string with single-quoted values. Each test clears the recorded lists or
 * flags it reads before acting. The tests cover how event types map to each target, how customer
 * ids and profiles are sent, when profiles are held back, and how login status and app start set
 * up SFMC.
 */
package app.bridge.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.tracking.ReproTracker;
import app.tracking.SfmcTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.talvitia.sushipass.util.Setting;
import io.repro.android.Repro;
import io.repro.android.tracking.SearchProperties;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import jp.co.quarotia.QuarotiaFlutterApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.Bridge;

@RunWith(RobolectricTestRunner.class)
public class TrackingBridgeTest {

    /**
     * Builds expected maps from alternating keys and values, keeping each value's type so that "3"
     * and 12 compare as different kinds.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Sends one trackingEvent and, if success is not true, fails with the JSON itself as the
     * message.
     */
    private static void track(Bridge bridge, String json) throws Exception {
        assertTrue(json, bridge.call("trackingEvent", json).getBoolean("success"));
    }

    @Test
    public void trackingEventSendsEachTypeToFirebaseAndRepro() throws Exception {
        Bridge bridge = Bridge.start();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(bridge.activity);
        firebase.eventNames.clear();
        firebase.eventParams.clear();
        Repro.eventNames.clear();
        Repro.eventProperties.clear();
        Repro.searches.clear();

        // onload logs a Firebase event named by view_name. Its repro part gives a Repro event,
        // also named by view_name, whose properties are className, event "show" and the remaining
        // repro fields.
        track(bridge, "{class_name:'Top',event_type:'onload',firebase:{view_name:'top'},repro:{view_name:'top',area:'hk'}}");
        // tap logs the Firebase event "UX" with btn_name as ITEM_NAME. Its params are merged into
        // the Repro properties as strings, so banner 3 becomes "3".
        track(bridge, "{class_name:'Top',event_type:'tap',params:{banner:3},firebase:{btn_name:'reserve'},"
                + "repro:{view_name:'top',btn_name:'reserve'}}");
        // complete also logs "UX", with event_name as ITEM_NAME. The Repro properties keep their
        // JSON types, so store stays the number 12.
        track(bridge, "{class_name:'Done',event_type:'complete',event_name:'reserved',firebase:{},repro:{view_name:'done',store:12}}");
        // search logs a Firebase event named by view_name, but goes to Repro as a search rather
        // than an event, with view_name as content id and keyword as search string.
        track(bridge, "{class_name:'Find',event_type:'search',keyword:'tuna',firebase:{view_name:'find'},repro:{view_name:'find'}}");
        // "all" is no target of its own in the code: alone it sends nothing anywhere.
        track(bridge, "{class_name:'Top',event_type:'onload',all:{view_name:'top'}}");

        // Firebase therefore sees four events and Repro three, since the search is recorded
        // separately.
        assertEquals(Arrays.asList("top", "UX", "UX", "find"), firebase.eventNames);
        assertEquals("reserve", firebase.eventParams.get(1).getString(FirebaseAnalytics.Param.ITEM_NAME));
        assertEquals("reserved", firebase.eventParams.get(2).getString(FirebaseAnalytics.Param.ITEM_NAME));

        assertEquals(Arrays.asList("top", "top", "done"), Repro.eventNames);
        assertEquals(map("className", "Top", "event", "show", "area", "hk"), Repro.eventProperties.get(0));
        assertEquals(map("className", "Top", "event", "tap", "buttonName", "reserve", "banner", "3"), Repro.eventProperties.get(1));
        assertEquals(map("className", "Done", "event", "complete", "eventName", "reserved", "store", 12), Repro.eventProperties.get(2));
        SearchProperties search = Repro.searches.get(0);
        assertEquals("find", search.getContentId());
        assertEquals("tuna", search.getSearchString());
        // The search extras carry an empty url and the class name.
        assertEquals(map("url", "", "className", "Find"), search.getExtras());

        // Without class_name the call fails and Repro records nothing more, so it still holds
        // three events.
        assertFalse(bridge.call("trackingEvent", "{event_type:'onload',repro:{view_name:'top'}}").getBoolean("success"));
        assertEquals(3, Repro.eventNames.size());
    }

    @Test
    public void sendCustomerId2GPStoresTheIdAndSendsUserAndProfiles() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now afternoon: the date profile must still go out at midnight.
        int hourUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the UTC offset that makes local time 15:00 now. At 03:00 UTC the offset is 12,
        // giving GMT+12; at 20:00 UTC it is 19, which the next line turns into GMT-5.
        int offset = (15 - hourUtc + 24) % 24;
        // Offsets above 14 are written as negative ones, which keeps the zone between GMT-9 and
        // GMT+14.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 14 ? "-" + (24 - offset) : "+" + offset)));
        try {
            Bridge bridge = Bridge.start();
            Context ctx = bridge.activity;
            Repro.userProfiles.clear();
            // save:true stores the customer id as well as sending it.
            assertTrue(bridge.call("sendCustomerId2GP", "{customerId:'C7',save:true,"
                    + "profiles:{'最終予約完了日':'2024-03-05',member:true,rank:'gold',nick:null}}").getBoolean("success"));

            assertEquals("C7", Setting.loadCustomerId(ctx));
            assertEquals("C7", Repro.userId);
            // The date-named profile is sent as a Date at local midnight of that day, with
            // GregorianCalendar months counted from 0. The boolean goes as the string "true", and
            // the null nick is left out.
            assertEquals(map("最終予約完了日", new GregorianCalendar(2024, 2, 5).getTime(), "member", "true", "rank", "gold"),
                    Repro.userProfiles);

            // Without save the new id goes to Repro but the stored id stays C7. Without customerId
            // the call fails.
            assertTrue(bridge.call("sendCustomerId2GP", "{customerId:'C8'}").getBoolean("success"));
            assertEquals("C7", Setting.loadCustomerId(ctx));
            assertEquals("C8", Repro.userId);
            assertFalse(bridge.call("sendCustomerId2GP", "{save:true}").getBoolean("success"));
        } finally {
            // The default zone is restored even if an assertion fails, so later tests run in the
            // original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void applyUserProfileSendsProfilesOnlyOnceTheUserIsKnown() throws Exception {
        Bridge bridge = Bridge.start();
        // Marks the user id as not yet sent, so profiles applied now are held back even though the
        // call still succeeds.
        ReproTracker.Companion.setUserIdSent(false);
        Repro.userProfiles.clear();
        assertTrue(bridge.call("applyUserProfile", "{rank:'silver'}").getBoolean("success"));
        assertTrue(Repro.userProfiles.isEmpty());

        // Only profiles applied after a customer id is sent go out: the earlier silver rank never
        // appears, and the number 4 arrives as the string "4".
        bridge.call("sendCustomerId2GP", "{customerId:'C9'}");
        assertTrue(bridge.call("applyUserProfile", "{rank:'gold',visits:4}").getBoolean("success"));
        assertEquals(map("rank", "gold", "visits", "4"), Repro.userProfiles);
    }

    @Test
    public void loginStatusSendsTheLoginStateAndStartConfiguresSfmc() throws Exception {
        Bridge bridge = Bridge.start();
        // loginStatus is sent before startApplication, yet the LoginStatus attribute reads "login"
        // once the start call has set up SFMC.
        bridge.call("loginStatus", "{loginStatus:'1'}");
        assertTrue(bridge.call("startApplication", null).getBoolean("success"));

        assertTrue(SfmcTracker.Companion.isSfmcInitialized());
        // The push module config carries the application id, access token, server url, mid and
        // sender id that startApplication configured.
        MarketingCloudConfig push = SFMCSdk.getInstance().config.pushModuleConfig;
        assertEquals("sfmc-application-id", push.applicationId);
        assertEquals("sfmc-access-token", push.accessToken);
        assertEquals("http://127.0.0.1/sfmc/", push.marketingCloudServerUrl);
        assertEquals("sfmc-mid", push.mid);
        assertEquals("firebase-sender-id", push.senderId);
        Map<String, String> attributes = SFMCSdk.getInstance().getIdentity().getProfileAttributes();
        assertEquals("login", attributes.get("LoginStatus"));

        // After start, a logout changes the same attribute map read above to "logout" and leaves
        // SFMC initialised.
        bridge.call("loginStatus", "{loginStatus:'0'}");
        assertEquals("logout", attributes.get("LoginStatus"));
        assertTrue(SfmcTracker.Companion.isSfmcInitialized());
    }

    @Test
    public void applicationStartSetsUpReproAndSendsTheStoredToken() {
        // onCreate is called again on the existing application to rerun start-up with a saved push
        // token.
        QuarotiaFlutterApplication app = (QuarotiaFlutterApplication) RuntimeEnvironment.getApplication();
        Setting.saveGCMRegId(app, "stored-token");
        Repro.sdkToken = null;
        // The Repro token and push flag are cleared first, which shows that onCreate sets them.
        Repro.pushEnabled = false;
        app.onCreate();
        assertEquals("repro-sdk-token", Repro.sdkToken);
        assertTrue(Repro.pushEnabled);
        // The token saved under the GCM registration id setting becomes Repro's push registration
        // id.
        assertEquals("stored-token", Repro.pushRegistrationId);
    }
}
