/*
 * Turns app analytics calls into Mixpanel events and people properties. setUserProperty identifies
 * the user and fills in profile data from the hub, beacon and fence managers. logEvent builds an
 * event name from the map's category, action and sometimes label, swaps a device object for its
 * property maps, and tracks what is left. Two maps hold state between calls: queue keeps extra
 * walk properties until the matching start_walk or stop_walk event, and pageView keeps page start
 * times until the second logPageView call for that page. Every event name passes through sanitize
 * before tracking.
 */
package com.torsatia.android.findsterduo.analytics.Trackers;

import android.content.Context;

import com.torsatia.android.findsterduo.analytics.interfaces.TrackerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.AppOptimizationUtil;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.StringUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.droidparts.Injector;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalyticsTracker implements TrackerAdapter {

    private MixpanelAPI mMixpanel;
    /**
     * Maps a page name to its start time. An entry exists only between the first and second
     * logPageView(String, Date) calls for that page.
     */
    private Map<String, Date> pageView;
    /**
     * Keyed by category plus device address, with the same formula in queue() and the walk cases
     * of logEvent. Each entry is removed when it is used.
     */
    private Map<String, Map<String, Object>> queue;

    public MixpanelAnalyticsTracker(Context context) {
        mMixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        pageView = new HashMap<>();
        queue = new HashMap<>();
    }

    @Override
    public void flush() {
        mMixpanel.flush();
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Null keys or values are dropped before the switch, so no property is ever set to null.
        if (key == null || value == null) {
            return;
        }

        MixpanelAPI.People people = mMixpanel.getPeople();
        switch (key) {
            case "id":
                // Both the event identity and the people identity get the same ID, so later events
                // and profile fields join one user.
                mMixpanel.identify(value);
                people.identify(value);
                // The push registration ID is set only when Firebase already has a token;
                // otherwise it stays unset until a later "id" call.
                String pushToken = FirebaseInstanceId.getInstance().getToken();
                if (pushToken != null) {
                    people.setPushRegistrationId(pushToken);
                }

                people.set("OS", "Android");

                Context context = Injector.getApplicationContext();
                // These lists are read when the "id" property is set, so the counts reflect local
                // data at identify time and are not refreshed afterwards.
                List<Hub> hubs = Injector.getDependency(context, HubDataManager.class).getHubs();
                List<Beacon> beacons = Injector.getDependency(context, BeaconDataManager.class).getBeacons();
                List<Fence> fences = Injector.getDependency(context, FenceDataManager.class).getFences();
                people.set("Guardian Count", hubs.size());
                people.set("Findster Count", beacons.size());
                people.set("Fences Count", fences.size());
                // The account type comes from the first hub's model only: 0 gives "Findster Duo",
                // 4 gives "Findster Duo+", and no hubs or any other model gives "Unknown".
                if (hubs.isEmpty()) {
                    people.set("Account Type", "Unknown");
                } else {
                    if (hubs.get(0).getModel() == 0) {
                        people.set("Account Type", "Findster Duo");
                    } else if (hubs.get(0).getModel() == 4){
                        people.set("Account Type", "Findster Duo+");
                    } else {
                        people.set("Account Type", "Unknown");
                    }
                }

                Preferences preferences = new Preferences();
                people.set("Daily Reminder", preferences.isNotificationDailyReminderEnable());

                people.set("Ignore Battery Optimization", AppOptimizationUtil.isIgnoringBatteryOptimizations(context));

                break;
            // "uuid" is caught here so it does not fall through to the default case and become a
            // raw profile property.
            case "uuid":
                break;
            case "first_name":
                // Names and email go to Mixpanel's reserved "$" profile properties rather than
                // using the app's key names.
                people.set("$first_name", value);
                break;
            case "last_name":
                people.set("$last_name", value);
                break;
            case "email":
                people.set("$email", value);
                break;
            // Any unlisted key is stored on the profile under its own name.
            default:
                people.set(key, value);
                break;
        }
    }

    @Override
    public void queue(Map<String, Object> valueMap) {
        // A null map is ignored. The map is stored as given, so later changes the caller makes to
        // it show up when the entry is used.
        if (valueMap != null) {
            String category = (String) valueMap.get("category");
            String key = category;
            if (valueMap.containsKey("device")) {
                // With category "start_walk" and device address "AA:BB" the key is
                // "start_walkAA:BB"; without a device it is just the category. A second queue call
                // with the same key replaces the first map.
                key += ((BluetoohFindsterDevice) valueMap.get("device")).getAddress();
            }
            queue.put(key, valueMap);
        }
    }

    @Override
    public void logSignUp(boolean success, String error, String email) {
        try {
            // Gives "signup_success" or "signup_failure". sanitize then turns underscores into
            // spaces before capitalising.
            String mEvent = String.format("signup_%s",(success)?"success":"failure");

            JSONObject properties = new JSONObject();
            if (email != null) {
                properties.put("user_email", email);
            }
            if (error != null) {
                properties.put("error", error);
            }
            mMixpanel.track(sanitize(mEvent), properties);
        } catch (JSONException e) {

        }
    }

    @Override
    public void logLogin(boolean success, String method, String code, String userId) {
        try {
            String mEvent = String.format("login_%s",(success)?"success":"failure");
            JSONObject mProps = new JSONObject();
            // method is always included, even when null. The userId argument is sent under
            // "user_email", and code under "error".
            mProps.put("method", method);
            if (userId != null) {
                mProps.put("user_email", userId);
            }
            if (code != null) {
                mProps.put("error", code);
            }
            mMixpanel.track(sanitize(mEvent), mProps);
        } catch (JSONException e) {

        }
    }

    @Override
    public void logLogout() {
        // The logout event is tracked before clearUserData, so its flush sends this event along
        // with any other pending ones.
        mMixpanel.track(sanitize("logout"));
        clearUserData();
    }

    @Override
    public void clearUser() {
        clearUserData();
    }

    @Override
    public void logEvent(Map<String, Object> eventMap) {
        // The caller's map is changed in place: category, action, label and device can all be
        // removed before tracking.
        String category = (String) eventMap.get("category");
        String action = (String) eventMap.get("action");
        String label = (String) eventMap.get("label");
        // The switch throws NullPointerException on a null category. Any category not listed keeps
        // its bare name as the event name, and its "category" and "action" entries stay in the
        // properties.
        switch (category) {
            case "app":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "findster":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "guardian":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "fence":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "share":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "format":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "remove":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "walk":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            // These categories also append the label and drop it from the properties. For example,
            // category "pair", action "start" and label "hub" give "pair_start_hub", tracked as
            // the sanitised form of that name.
            case "pair":
                eventMap.remove("category");
                eventMap.remove("action");
                eventMap.remove("label");
                category = String.format("%s_%s_%s", category, action, label);
                break;
            case "care":
                eventMap.remove("category");
                eventMap.remove("action");
                eventMap.remove("label");
                category = String.format("%s_%s_%s", category, action, label);
                break;
            case "offline_region":
                eventMap.remove("category");
                eventMap.remove("action");
                eventMap.remove("label");
                category = String.format("%s_%s_%s", category, action, label);
                break;
            case "phone":
                eventMap.remove("category");
                eventMap.remove("action");
                eventMap.remove("label");
                category = String.format("%s_%s_%s", category, action, label);
                break;
            case "badge":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "troubleshoot":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "assistNow":
                eventMap.remove("category");
                eventMap.remove("action");
                eventMap.remove("label");
                category = String.format("%s_%s_%s", category, action, label);
                break;
            case "forgot_password":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "help_center":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "firmware_update":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "start_walk":
            case "stop_walk":
                // Merge the properties queued for this walk (per device) into the event
                String queueKey = category;
                if (eventMap.containsKey("device")) {
                    queueKey += ((BluetoohFindsterDevice) eventMap.get("device")).getAddress();
                }
                // The queued entry is removed even if it has neither "method" nor "ask_all", so it
                // can be used only once. Its other keys are discarded.
                if (queue.containsKey(queueKey)) {
                    Map<String, Object> queuedMap = queue.remove(queueKey);
                    if (queuedMap.containsKey("method")) {
                        eventMap.put("method", queuedMap.get("method"));
                    }
                    if (queuedMap.containsKey("ask_all")) {
                        eventMap.put("ask_all", queuedMap.get("ask_all"));
                    }
                }
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "offline_location_sync":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
            case "offline_activity_sync":
                eventMap.remove("category");
                eventMap.remove("action");
                category = String.format("%s_%s", category, action);
                break;
        }

        // Runs after the name is built, so the device object is replaced by its property, state
        // and connection maps before serialising.
        mapDeviceProperties(eventMap, true, true, true);

        try {
            JSONObject props = new JSONObject();
            for (Map.Entry<String, Object> existingProperty : eventMap.entrySet())  {
                // Null values are skipped rather than written as JSON nulls.
                if (existingProperty.getValue() != null) {
                    props.put(existingProperty.getKey(), existingProperty.getValue());
                }
            }
            mMixpanel.track(sanitize(category), props);
        } catch (JSONException e) {

        }

    }

    @Override
    public void logPageView(String pageName) {

    }

    @Override
    public synchronized void logPageView(String pageName, Date start) {
        // The first call for a page starts its timer, using the given start or now if start is
        // null. The second call ends it and emits page_view. Both calls use the shared map, hence
        // the synchronized method.
        if (!pageView.containsKey(pageName)) {
            pageView.put(pageName, start==null? new Date(): start);
        } else {
            Date startDate = pageView.get(pageName);
            Date endDate = new Date();
            // Integer division truncates: a start at 1000 ms and an end at 46999 ms give 45
            // seconds.
            long time = (endDate.getTime() - startDate.getTime())/1000; // seconds
            // Removing the entry lets the next call for this page start a new timer instead of
            // measuring from the old start.
            pageView.remove(pageName);
            try {
                JSONObject props = new JSONObject();
                props.put("page_name", pageName);
                props.put("page_time", time);
                String mEvent = "page_view";
                mMixpanel.track(sanitize(mEvent), props);
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void logException(Throwable t) {

    }

    /**
     * Removes the device object and merges in the chosen property groups, in order: properties,
     * then state, then connection. A later group overwrites a clashing key from an earlier one. If
     * there is no device key, or its value is null, the map is left as it is, apart from a null
     * device entry being removed.
     */
    private void mapDeviceProperties(Map<String, Object> valueMap, boolean properties, boolean state, boolean connection) {
        if (valueMap.containsKey("device")) {
            BluetoohFindsterDevice device = (BluetoohFindsterDevice) valueMap.remove("device");
            if (device != null) {
                if (properties) valueMap.putAll(device.getDeviceProperties(null));
                if (state) valueMap.putAll(device.getDeviceStateProperties(null));
                if (connection) valueMap.putAll(device.getDeviceConnectionProperties(null));
            }
        }
    }

    private void clearUserData() {
        // Flushing first sends any pending events before the push registration ID is cleared.
        flush();
        mMixpanel.getPeople().clearPushRegistrationId();
    }

    private String sanitize(Object data) {
        // Concatenating with an empty string turns a null argument into "null". Hyphens and
        // underscores become spaces, so "start_walk" becomes "start walk" before
        // StringUtils.capitalFirstLetter is applied.
        return StringUtils.capitalFirstLetter((data+"")
                .replace("-", " ")
                .replace("_", " ")
        );
    }

    /**
     * Writes the event name and its JSON properties to the debug log only; nothing is sent to
     * Mixpanel.
     */
    private void logEvent(String mEvent, JSONObject props) {
        Log.d("Mixpanel", "Event: "+mEvent+", Properties: "+props.toString());
    }
}
