/*
 * Robolectric tests for the bridge calls that read and write stored settings, each checked through
 * Setting's load methods on the activity context. Every test runs on a fresh Bridge made in start.
 * map builds argument maps from key-value pairs, and store nests them under settingParams for
 * storePreferences. Several tests also check that malformed input fails the call without changing
 * what was stored.
 */
package app.bridge.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.talvitia.sushipass.util.Setting;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.Bridge;

@RunWith(RobolectricTestRunner.class)
public class PreferencesBridgeTest {
    private Bridge bridge;
    private Context ctx;

    /**
     * Runs before each test, so every test gets its own started bridge and activity.
     */
    @Before
    public void start() {
        bridge = Bridge.start();
        ctx = bridge.activity;
    }

    /**
     * Turns alternating keys and values into a map: map("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Sends storePreferences with the pairs wrapped as the settingParams map and returns its
     * success flag.
     */
    private boolean store(Object... settingParams) throws Exception {
        return bridge.call("storePreferences", map("settingParams", map(settingParams))).getBoolean("success");
    }

    @Test
    public void storePreferencesKeepsEachSetting() throws Exception {
        // The marker key picks which setting is written, and the numeric string "9" is stored as
        // the int 9.
        assertTrue(store("lastUpdatePopupVersion", "1", "version", "9"));
        assertEquals(9, Setting.loadLastUpdatePopupVersion(ctx));
        // Mixed value types are accepted: counts come as ints, and store and reservation info come
        // as JSON strings that load back as JSONObjects.
        assertTrue(store("resevationReultForGoingNow", "1", "adults", 4, "children", 2,
                "storeInfoStr", "{\"storeId\":\"105\"}", "reserveInfoStr", "{\"number\":\"A12\"}"));
        assertEquals(4, (int) Setting.loadNumberAdultsSaved(ctx));
        assertEquals(2, (int) Setting.loadNumberChildrenSaved(ctx));
        assertEquals("A12", Setting.loadNetTicketingInfo(ctx).getString("number"));
        assertTrue(store("resevationReultForLater", "1", "storeInfoStr", "{\"storeId\":\"7\"}",
                "reserveInfoStr", "{\"time\":\"18:00\"}"));
        assertEquals("7", Setting.loadReservationStore(ctx).getString("storeId"));
        assertTrue(store("showRequestReview", "1"));
        // The review flag loads back as the string "true", not a boolean.
        assertEquals("true", Setting.isReviewAsked(ctx));
        assertTrue(store("lang", "en"));
        assertEquals("en", Setting.loadLanguage(ctx));
        assertTrue(store("reInsAnnDlg", "1"));
        // Storing reInsAnnDlg turns the re-install announcement flag off.
        assertFalse(Setting.isAnnounceReIns(ctx));
        assertTrue(store("localeSet", "1", "setDate", "2026-12-01", "locale", "zh_HK"));
        assertEquals("zh_HK", Setting.loadLocale(ctx));
        assertTrue(store("selectedArea", "kowloon"));
        assertEquals("kowloon", Setting.loadSelectedArea(ctx));

        // A version that is not a number fails the call.
        assertFalse(store("lastUpdatePopupVersion", "1", "version", "next"));
        // Settings given at the top level instead of under settingParams fail, and the stored
        // language stays "en".
        assertFalse(bridge.call("storePreferences", map("lang", "fr")).getBoolean("success"));
        assertEquals("en", Setting.loadLanguage(ctx));
    }

    @Test
    public void isAppFirstOpenReadsTheFlagStoredThroughFirstOpen() throws Exception {
        // Before anything is stored isFirstOpen is false, and storing firstOpen with a boolean
        // true makes it true.
        assertFalse(bridge.call("isAppFirstOpen", null).getBoolean("isFirstOpen"));
        assertTrue(store("firstOpen", true));
        assertTrue(bridge.call("isAppFirstOpen", null).getBoolean("isFirstOpen"));
    }

    @Test
    public void countupReservedAsksForReviewFromTheThresholdUntilAsked() throws Exception {
        // Starting from one created ticket, each countupReserved call adds one. A count of 2 is
        // below the default review threshold, and a count of 3 reaches it.
        Setting.setNumberTicketsCreated(ctx, 1);
        JSONObject second = bridge.call("countupReserved", null);
        assertEquals(2, second.getInt("reservedCnt"));
        assertFalse(second.getBoolean("shouldAskReview"));
        assertTrue(bridge.call("countupReserved", null).getBoolean("shouldAskReview"));
        // Once the review has been asked, shouldAskReview stays false even though the count of 4
        // is past the given threshold of 2.
        assertTrue(store("showRequestReview", "1"));
        JSONObject asked = bridge.call("countupReserved", map("shouldRequestReviewCount", 2));
        assertEquals(4, asked.getInt("reservedCnt"));
        assertTrue(asked.getBoolean("isReviewAsked"));
        assertFalse(asked.getBoolean("shouldAskReview"));

        // A threshold that is not a number fails with an exception entry, and the count is left at
        // 4, so parsing happens before the increment.
        JSONObject bad = bridge.call("countupReserved", map("shouldRequestReviewCount", "often"));
        assertFalse(bad.getBoolean("success"));
        assertTrue(bad.has("exception"));
        assertEquals(4, (int) Setting.loadNumberTicketsCreated(ctx));
    }

    @Test
    public void clearCachedReservationsClearsOnlyTheNamedCache() throws Exception {
        // The same ticket and store JSON is saved into all three caches, so each clear can be
        // checked against the others.
        JSONObject store = new JSONObject("{\"storeId\":\"1\"}");
        JSONObject ticket = new JSONObject("{\"number\":\"1\"}");
        Setting.saveNetTicketing(ctx, ticket, store);
        Setting.saveReservation(ctx, ticket, store);
        Setting.saveLocalTicketing(ctx, ticket, store);

        // Each cachedType clears only its own cache: the net ticketing cache survives clearing
        // RESERVATION.
        assertTrue(bridge.call("clearCachedReservations", map("cachedType", "RESERVATION")).getBoolean("success"));
        assertNull(Setting.loadReservationInfo(ctx));
        assertEquals("1", Setting.loadNetTicketingInfo(ctx).getString("number"));
        assertTrue(bridge.call("clearCachedReservations", map("cachedType", "NETTICKETING")).getBoolean("success"));
        assertNull(Setting.loadNetTicketingInfo(ctx));
        // ALL is not an accepted type, so the call fails and the local ticket cache is untouched.
        assertFalse(bridge.call("clearCachedReservations", map("cachedType", "ALL")).getBoolean("success"));
        assertEquals("1", Setting.loadLocalTicketingInfo(ctx).getString("number"));
        assertTrue(bridge.call("clearCachedReservations", map("cachedType", "LOCALTICKETS")).getBoolean("success"));
        assertNull(Setting.loadLocalTicketingInfo(ctx));
    }

    @Test
    public void saveUserAndPassStoresTheLoginThatClearUserInfoRemoves() throws Exception {
        // Without a password the call fails and no user id is written.
        assertFalse(bridge.call("saveUserAndPass", map("userId", "a@example.com")).getBoolean("success"));
        assertNull(Setting.loadUserId(ctx));

        assertTrue(bridge.call("saveUserAndPass",
                map("userId", "a@example.com", "password", "pw-2", "mailConfirmed", true)).getBoolean("success"));
        assertEquals("a@example.com", Setting.loadUserId(ctx));
        assertEquals("pw-2", Setting.loadPassword(ctx));
        assertTrue(Setting.loadMailConfirmed(ctx));
        // A full save also sets loginWhenOnce.
        assertTrue(Setting.loadLoginWhenOnce(ctx));

        // clearUserInfo takes no arguments and removes both the user id and the password.
        assertTrue(bridge.call("clearUserInfo", null).getBoolean("success"));
        assertNull(Setting.loadUserId(ctx));
        assertNull(Setting.loadPassword(ctx));
    }
}
