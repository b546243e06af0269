/*
 * Passes the user's identity to Instabug. The "email" property identifies the user, and logLogout
 * or clearUser wipe user attributes and log the user out. Every other tracker call does nothing,
 * and no state is kept between calls.
 */
package com.torsatia.android.findsterduo.analytics.Trackers;

import android.content.Context;

import com.torsatia.android.findsterduo.analytics.interfaces.TrackerAdapter;
import com.instabug.library.Instabug;

import java.util.Date;
import java.util.Map;

public class InstabugAnalyticsTracker implements TrackerAdapter {

    public InstabugAnalyticsTracker(Context context) {
    }

    @Override
    public void flush() {

    }

    @Override
    public void setUserProperty(String key, String value) {
        // A null key throws NullPointerException here; any key other than "email" is ignored.
        switch (key) {
            case "email":
                // The same email string is passed as both arguments.
                Instabug.identifyUser(value,value);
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
        clearUserData();
    }

    @Override
    public void clearUser() {
        clearUserData();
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

    private void clearUserData() {
        // Both logLogout and clearUser run these two steps, so either call fully resets the
        // Instabug user.
        Instabug.clearAllUserAttributes();
        Instabug.logoutUser();
    }

}
