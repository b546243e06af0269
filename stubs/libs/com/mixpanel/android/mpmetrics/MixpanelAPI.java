// Stand-in for Mixpanel analytics: its work happens on Mixpanel's servers, not served here; it keeps what it is sent for tests to read.
package com.mixpanel.android.mpmetrics;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();
    /** Tracked events in order: name and properties (null for none). */
    public final List<Pair<String, JSONObject>> events = Collections.synchronizedList(new ArrayList<>());
    public String distinctId;
    private final People people = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = INSTANCES.get(token);
        if (api == null) INSTANCES.put(token, api = new MixpanelAPI());
        return api;
    }

    public void flush() {}

    public void identify(String id) { distinctId = id; }

    public void track(String event) { track(event, null); }

    public void track(String event, JSONObject properties) { events.add(new Pair<>(event, properties)); }

    public People getPeople() { return people; }

    public static class People {
        public final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());
        public String distinctId;
        public String pushRegistrationId;

        public void identify(String id) { distinctId = id; }

        public void set(String key, Object value) { properties.put(key, value); }

        public void setPushRegistrationId(String id) { pushRegistrationId = id; }

        public void clearPushRegistrationId() { pushRegistrationId = null; }

        /** In-app notifications come from Mixpanel's servers: there are none here. */
        public void showNotificationIfAvailable(Activity activity) {}
    }
}
