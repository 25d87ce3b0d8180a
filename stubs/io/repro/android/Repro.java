// Stand-in for the Repro analytics SDK (not served): it records what the app sends, as the
// service's dashboard would show it.
package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import io.repro.android.tracking.SearchProperties;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Repro {
    public static String sdkToken;
    public static boolean pushEnabled;
    public static String userId;
    public static String pushRegistrationId;
    public static final List<String> eventNames = new ArrayList<>();
    public static final List<Map<String, Object>> eventProperties = new ArrayList<>();
    public static final List<SearchProperties> searches = new ArrayList<>();
    public static final Map<String, Object> userProfiles = new HashMap<>();
    public static final List<Bundle> receivedPushes = new ArrayList<>();
    public static final List<String> openedNotifications = new ArrayList<>();
    public static final List<WebView> trackedWebViews = new ArrayList<>();

    private Repro() {
    }

    public static void setup(Application application, String token) {
        sdkToken = token;
    }

    public static void enablePushNotification() {
        pushEnabled = true;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setPushRegistrationID(String id) {
        pushRegistrationId = id;
    }

    public static void track(String name, Map<String, Object> properties) {
        eventNames.add(name);
        eventProperties.add(properties);
    }

    public static void trackSearch(SearchProperties properties) {
        searches.add(properties);
    }

    public static void setStringUserProfile(String key, String value) {
        userProfiles.put(key, value);
    }

    public static void setDateUserProfile(String key, Date value) {
        userProfiles.put(key, value);
    }

    public static void markPushNotificationReceived(Context context, Bundle extras) {
        receivedPushes.add(extras);
    }

    public static void trackNotificationOpened(String reproKey) {
        openedNotifications.add(reproKey);
    }

    public static void startWebViewTracking(WebView webView, Object options) {
        trackedWebViews.add(webView);
    }
}
