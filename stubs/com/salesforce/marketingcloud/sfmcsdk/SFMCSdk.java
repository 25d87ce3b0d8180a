// Stand-in for the Salesforce Marketing Cloud SDK (not served; a marketing service): configure checks
// that the push module has what it needs to register (application id, access token, server URL),
// and the identity keeps the profile id and attributes the app sets, as the contact would show them.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel;
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SFMCSdk {
    private static SFMCSdk sdk;
    private static final List<SFMCSdkReadyListener> waiting = new ArrayList<>();

    private final Identity identity = new Identity();
    public final SFMCSdkModuleConfig config;

    private SFMCSdk(SFMCSdkModuleConfig config) {
        this.config = config;
    }

    public static void setLogging(LogLevel level, LogListener listener) {
    }

    public static synchronized void configure(Context context, SFMCSdkModuleConfig config, InitializationListener listener) {
        MarketingCloudConfig push = config.pushModuleConfig;
        boolean usable = push != null && !isEmpty(push.applicationId) && !isEmpty(push.accessToken)
                && !isEmpty(push.marketingCloudServerUrl);
        if (usable) {
            sdk = new SFMCSdk(config);
            for (SFMCSdkReadyListener ready : waiting) {
                ready.ready(sdk);
            }
            waiting.clear();
        }
        listener.complete(new InitializationStatus(usable ? InitializationStatus.SUCCESS : InitializationStatus.FAILURE));
    }

    /** Hands the SDK to the listener once configured (at once if it already is). */
    public static synchronized void requestSdk(SFMCSdkReadyListener listener) {
        if (sdk != null) {
            listener.ready(sdk);
        } else {
            waiting.add(listener);
        }
    }

    public static synchronized SFMCSdk getInstance() {
        return sdk;
    }

    public Identity getIdentity() {
        return identity;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface SFMCSdkReadyListener {
        void ready(SFMCSdk sdk);
    }

    public static final class InitializationStatus {
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        private final int status;

        InitializationStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public static final class Identity {
        private String profileId;
        private final Map<String, String> attributes = new HashMap<>();

        public void setProfileId(String id) { profileId = id; }
        public void setProfileAttribute(String key, String value) { attributes.put(key, value); }
        public String getProfileId() { return profileId; }
        public Map<String, String> getProfileAttributes() { return attributes; }
    }
}
