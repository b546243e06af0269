/*
 * Links the tracker interface to Intercom only for sign-out. logLogout and clearUser both call the
 * Intercom client's logout. setUserProperty recognises five keys but does nothing for any of them,
 * and the remaining methods are empty. The class keeps no state.
 */
package com.torsatia.android.findsterduo.analytics.Trackers;

import com.torsatia.android.findsterduo.analytics.interfaces.TrackerAdapter;

import io.intercom.android.sdk.Intercom;

import java.util.Date;
import java.util.Map;

public class IntercomAnalyticsTracker implements TrackerAdapter {

    @Override
    public void flush() {

    }

    @Override
    public void setUserProperty(String key, String value) {
        // Every listed key, and any other, reaches only a break, so user properties are never sent
        // to Intercom. A null key still throws NullPointerException from the String switch.
        switch (key) {
            case "id":
                break;
            case "first_name":
                break;
            case "last_name":
                break;
            case "email":
                break;
            case "uuid":
                break;
        }
    }

    @Override
    public void queue(Map<String, Object> valueMap) {

    }

    @Override
    public void logSignUp(boolean success, String error, String email) {

    }

    @Override
    public void logLogin(boolean success, String method, String code, String userId) {

    }

    @Override
    public void logLogout() {
        Intercom.client().logout();
    }

    @Override
    public void clearUser() {
        Intercom.client().logout();
    }

    @Override
    public void logEvent(Map<String, Object> eventMap) {

    }

    @Override
    public void logPageView(String pageName) {

    }

    @Override
    public void logPageView(String pageName, Date start) {

    }

    @Override
    public void logException(Throwable t) {

    }

}
