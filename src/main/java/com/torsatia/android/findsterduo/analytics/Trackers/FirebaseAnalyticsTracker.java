/*
 * Ties push-message topic subscriptions to the signed-in user through the tracker interface.
 * Setting the "id" property subscribes the device to two app-wide topics and two per-user topics,
 * and logLogout or clearUser unsubscribes them. All other tracker calls do nothing. No state is
 * kept: the user ID used to unsubscribe is read from AccountManager at that moment, so if it
 * already returns null the per-user topics stay subscribed.
 */
package com.torsatia.android.findsterduo.analytics.Trackers;

import com.torsatia.android.findsterduo.analytics.interfaces.TrackerAdapter;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.Map;

import org.droidparts.Injector;

public class FirebaseAnalyticsTracker implements TrackerAdapter {

    @Override
    public void flush() {

    }

    @Override
    public void setUserProperty(String key, String value) {
        // The key must be non-null, because a switch on a null String throws NullPointerException;
        // keys other than "id" have no effect.
        switch (key) {
            case "id":
                FirebaseMessaging.getInstance().subscribeToTopic("findster_duo");
                FirebaseMessaging.getInstance().subscribeToTopic("findster_duo" + ".production");
                // With value "42" these two calls subscribe to "findster_duo.user-42" and
                // "findster_duo.game.user-42". clearUserData rebuilds the same names to undo them.
                FirebaseMessaging.getInstance().subscribeToTopic("findster_duo" + ".user-" + value);
                FirebaseMessaging.getInstance().subscribeToTopic("findster_duo" + ".game.user-" + value);
                break;
            case "first_name":
                break;
            case "last_name":
                break;
            case "email":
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
        FirebaseMessaging.getInstance().unsubscribeFromTopic("findster_duo");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("findster_duo" + ".production");
        // The ID comes from AccountManager, not from the value given to setUserProperty, so both
        // must name the same user for the topics to match.
        String uId = Injector.getDependency(Injector.getApplicationContext(), AccountManager.class).getUserID();
        if (uId != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("findster_duo" + ".user-" + uId);
            FirebaseMessaging.getInstance().unsubscribeFromTopic("findster_duo" + ".game.user-" + uId);
        }
    }

}
