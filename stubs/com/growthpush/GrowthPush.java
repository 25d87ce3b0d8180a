// Stand-in for the GrowthPush SDK (not served): it keeps the client's push token and tags as the
// service would have them registered.
package com.growthpush;

import java.util.HashMap;
import java.util.Map;

public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    private String registrationId;
    private final Map<String, String> tags = new HashMap<>();

    public static GrowthPush getInstance() {
        return instance;
    }

    public void registerClient(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setTag(String name, String value) {
        tags.put(name, value);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
