/*
 * Forwards analytics calls to a fixed list of tracker adapters and logs activity and fragment
 * lifecycle steps. A process-wide instance is created once by initialize and fetched by
 * getInstance. Each public method loops over the adapters in the order the constructor added them
 * and passes the call on unchanged. Every lifecycle notification builds an Analytics record that
 * logActivity turns into a local log line, and the started and stopped notifications also send a
 * page view to every adapter. Maps built here reach each adapter as the same instance.
 */
package com.torsatia.android.findsterduo.analytics;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.analytics.Trackers.FirebaseAnalyticsTracker;
import com.torsatia.android.findsterduo.analytics.Trackers.InstabugAnalyticsTracker;
import com.torsatia.android.findsterduo.analytics.Trackers.IntercomAnalyticsTracker;
import com.torsatia.android.findsterduo.analytics.Trackers.MixpanelAnalyticsTracker;
import com.torsatia.android.findsterduo.analytics.interfaces.ActivityTracker;
import com.torsatia.android.findsterduo.analytics.interfaces.FragmentTracker;
import com.torsatia.android.findsterduo.analytics.interfaces.TrackerAdapter;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AnalyticsTrackers implements ActivityTracker, FragmentTracker {
    /**
     * Set once by initialize and never cleared, so it lasts for the life of the process.
     */
    private static AnalyticsTrackers sInstance;
    /**
     * Filled only in the constructor; the order set there is the order in which every forwarding
     * call reaches the adapters.
     */
    private List<TrackerAdapter> trackers = new ArrayList<>();

    /**
     * Adds four adapters; two receive the context and two are created without it.
     */
    private AnalyticsTrackers(Context context) {
        trackers.add(new InstabugAnalyticsTracker(context));
        trackers.add(new MixpanelAnalyticsTracker(context));
        trackers.add(new FirebaseAnalyticsTracker());
        trackers.add(new IntercomAnalyticsTracker());
    }

    /**
     * Must run exactly once; a second call throws IllegalStateException rather than replacing the
     * adapters. It is synchronized on the class together with getInstance, so a caller of
     * getInstance sees the fully built instance.
     */
    public synchronized static void initialize(Context context) {
        if (sInstance != null)
            throw new IllegalStateException("Extra call to initialize analytics trackers");

        sInstance = new AnalyticsTrackers(context);
    }

    /**
     * Throws if initialize has not run yet, so every caller depends on initialization happening
     * first.
     */
    public synchronized static AnalyticsTrackers getInstance() {
        if (sInstance == null)
            throw new IllegalStateException("Call initialize() before getInstance()");

        return sInstance;
    }

    /**
     * Sends the same value to every adapter under the shared email key; setUserID and setUserUuid
     * follow the same pattern with their own keys.
     */
    public void setUserEmail(String email) {
        for (TrackerAdapter tracker : trackers) {
            tracker.setUserProperty(AnalyticsConstants.USER_PROPERTY_EMAIL, email);
        }
    }

    public void setUserID(String id) {
        for (TrackerAdapter tracker : trackers) {
            tracker.setUserProperty(AnalyticsConstants.USER_PROPERTY_ID, id);
        }
    }

    public void setUserUuid(String uuid) {
        for (TrackerAdapter tracker : trackers) {
            tracker.setUserProperty(AnalyticsConstants.USER_PROPERTY_UUID, uuid);
        }
    }

    /**
     * Sets first name and then last name on each adapter in turn, so one adapter gets both before
     * the next gets either.
     */
    public void setUserName(String first, String last) {
        for (TrackerAdapter tracker : trackers) {
            tracker.setUserProperty(AnalyticsConstants.USER_PROPERTY_FIRST_NAME, first);
            tracker.setUserProperty(AnalyticsConstants.USER_PROPERTY_LAST_NAME, last);
        }
    }

    /**
     * Generic form for names without a dedicated setter, for keys like the Offline Regions or Care
     * Subscription names in AnalyticsConstants.
     */
    public void setUserProperty(String name, String value) {
        for (TrackerAdapter tracker : trackers) {
            tracker.setUserProperty(name, value);
        }
    }

    /**
     * Sends a page view without a timestamp, unlike the lifecycle paths below, which pass a Date.
     */
    public void trackScreenView(String screenName) {
        for (TrackerAdapter tracker : trackers) {
            tracker.logPageView(screenName);
        }
    }

    /**
     * Builds a map holding category "click", ui_component and target. For example,
     * trackClick("save_button", "profile") gives {category=click, ui_component=save_button,
     * target=profile}. The same map object goes to every adapter.
     */
    public void trackClick(String componentId, String target) {
        Map<String, Object> properties = new AnalyticsBuilder("event")
                .setCategory(AnalyticsConstants.Category.Click)
                .setProperty("ui_component", componentId)
                .setProperty("target", target)
                .get();

        for (TrackerAdapter tracker : trackers) {
            tracker.logEvent(properties);
        }
    }

    /**
     * Puts category, action and label into one map. A null argument is stored as a null value, not
     * left out, because HashMap accepts nulls.
     */
    public void trackEvent(String category, String action, String label) {
        Map<String, Object> properties = new AnalyticsBuilder("event")
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .get();

        for (TrackerAdapter tracker : trackers) {
            tracker.logEvent(properties);
        }
    }

    /**
     * Same as the three-argument form, but the map has no label key at all.
     */
    public void trackEvent(String category, String action) {
        Map<String, Object> properties = new AnalyticsBuilder("event")
                .setCategory(category)
                .setAction(action)
                .get();

        for (TrackerAdapter tracker : trackers) {
            tracker.logEvent(properties);
        }
    }

    /**
     * Forwards the caller's map as is to each adapter, with no keys added.
     */
    public void trackEvent(Map<String, Object> properties) {
        for (TrackerAdapter tracker : trackers) {
            tracker.logEvent(properties);
        }
    }

    /**
     * Uses each adapter's queue instead of logEvent; what happens to queued events is decided
     * inside each adapter.
     */
    public void queueEvent(Map<String, Object> properties) {
        for (TrackerAdapter tracker : trackers) {
            tracker.queue(properties);
        }
    }

    /**
     * Passes the outcome, channel and email to each adapter's sign-up hook; newLogin also passes
     * the login method.
     */
    public void newSignUp(boolean success, String channel, String email) {
        for (TrackerAdapter tracker : trackers) {
            tracker.logSignUp(success, channel, email);
        }
    }

    public void newLogin(boolean success, String channel, String email, String method) {
        for (TrackerAdapter tracker : trackers) {
            tracker.logLogin(success, channel, email, method);
        }
    }

    public void logOut() {
        for (TrackerAdapter tracker : trackers) {
            tracker.logLogout();
        }
    }

    /**
     * Resets user state in each adapter only; the singleton and its adapter list stay as they are.
     */
    public void clearUser() {
        for (TrackerAdapter tracker : trackers) {
            tracker.clearUser();
        }
    }

    public void flush() {
        for (TrackerAdapter tracker : trackers) {
            tracker.flush();
        }
    }

    @Override
    public void notifyActivityCreated(Activity activity) {
        trackActivity(activity, AnalyticsEvent.ACTIVITY_CREATED);
    }

    /**
     * Logs the step, then sends a page view. A BaseActivity decides through trackScreenView
     * whether to send it and names itself through screenName; any other activity is always
     * reported under its class's simple name. Each adapter gets its own new Date, so timestamps
     * across adapters can differ by the time the loop takes.
     */
    @Override
    public void notifyActivityStarted(Activity activity) {
        trackActivity(activity, AnalyticsEvent.ACTIVITY_STARTED);

        if (activity instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) activity;
            if (base.trackScreenView()) {
                for (TrackerAdapter tracker : trackers) {
                    tracker.logPageView(base.screenName(), new Date());
                }
            }
        } else {
            for (TrackerAdapter tracker : trackers) {
                tracker.logPageView(activity.getClass().getSimpleName(), new Date());
            }
        }
    }

    @Override
    public void notifyActivityResumed(Activity activity) {
        trackActivity(activity, AnalyticsEvent.ACTIVITY_RESUMED);
    }

    @Override
    public void notifyActivityPaused(Activity activity) {
        trackActivity(activity, AnalyticsEvent.ACTIVITY_PAUSED);
    }

    /**
     * Repeats the page-view logic of notifyActivityStarted, so a screen shown from start to stop
     * sends two page views to each adapter, one at each end.
     */
    @Override
    public void notifyActivityStopped(Activity activity) {
        trackActivity(activity, AnalyticsEvent.ACTIVITY_STOPPED);

        if (activity instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) activity;
            if (base.trackScreenView()) {
                for (TrackerAdapter tracker : trackers) {
                    tracker.logPageView(base.screenName(), new Date());
                }
            }
        } else {
            for (TrackerAdapter tracker : trackers) {
                tracker.logPageView(activity.getClass().getSimpleName(), new Date());
            }
        }
    }

    @Override
    public void notifyActivityDestroyed(Activity activity) {
        trackActivity(activity, AnalyticsEvent.ACTIVITY_DESTROYED);
    }

    /**
     * Click events only reach the local log here; nothing is sent to the adapters.
     */
    @Override
    public void notifyActivityClickEvent(Activity activity, View view) {
        logActivity(new Analytics(AnalyticsEvent.EVENT_CLICK, activity, view));
    }

    @Override
    public void notifyFragmentAttached(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_ATTACHED);
    }

    @Override
    public void notifyFragmentCreated(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_CREATED);
    }

    /**
     * Applies the same page-view rule as for activities: a BaseFragment decides for itself, and
     * any other fragment is named by its class.
     */
    @Override
    public void notifyFragmentStarted(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_STARTED);

        if (fragment instanceof BaseFragment) {
            BaseFragment base = (BaseFragment) fragment;
            if (base.trackScreenView()) {
                for (TrackerAdapter tracker : trackers) {
                    tracker.logPageView(base.screenName(), new Date());
                }
            }
        } else {
            for (TrackerAdapter tracker : trackers) {
                tracker.logPageView(fragment.getClass().getSimpleName(), new Date());
            }
        }
    }

    @Override
    public void notifyFragmentResumed(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_RESUMED);
    }

    @Override
    public void notifyFragmentPaused(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_PAUSED);
    }

    /**
     * Sends a second page view as the fragment stops, matching notifyFragmentStarted.
     */
    @Override
    public void notifyFragmentStoped(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_STOPPED);

        if (fragment instanceof BaseFragment) {
            BaseFragment base = (BaseFragment) fragment;
            if (base.trackScreenView()) {
                for (TrackerAdapter tracker : trackers) {
                    tracker.logPageView(base.screenName(), new Date());
                }
            }
        } else {
            for (TrackerAdapter tracker : trackers) {
                tracker.logPageView(fragment.getClass().getSimpleName(), new Date());
            }
        }
    }

    @Override
    public void notifyFragmentDetached(Activity activity, Fragment fragment) {
        trackFragment(activity, fragment, AnalyticsEvent.FRAGMENT_DETACHED);
    }

    /**
     * Activity records carry no fragment or view, so their fragment and view names stay at their
     * placeholders.
     */
    private void trackActivity(Activity activity, AnalyticsEvent analyticsEvent) {
        logActivity(new Analytics(analyticsEvent, activity));
    }

    private void trackFragment(Activity activity, Fragment fragment, AnalyticsEvent analyticsEvent) {
        logActivity(new Analytics(analyticsEvent, activity, fragment));
    }

    /**
     * Turns a record into one line logged under tag "Event" and sends nothing to the adapters.
     * Activity steps use the activity's simple name and fragment steps use only the fragment's, so
     * FRAGMENT_STARTED for a MapFragment gives "MapFragment started.". A click gives "Click -  "
     * followed by the activity name, view class and id name, for example "Click -  MainActivity:
     * Button (login_button)", or "(view_id)" when the id has no resource name.
     */
    private void logActivity(Analytics analytics) {
        StringBuilder logBuilder = new StringBuilder();

        switch (analytics.getEventType()) {
            case ACTIVITY_CREATED:
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(" created.");
                break;
            case ACTIVITY_STARTED:
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(" started.");
                break;
            case ACTIVITY_RESUMED:
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(" resumed.");
                break;
            case ACTIVITY_PAUSED:
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(" paused.");
                break;
            case ACTIVITY_STOPPED:
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(" stopped.");
                break;
            case ACTIVITY_DESTROYED:
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(" destroyed.");
                break;
            case FRAGMENT_ATTACHED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" attached.");
                break;
            case FRAGMENT_CREATED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" created.");
                break;
            case FRAGMENT_STARTED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" started.");
                break;
            case FRAGMENT_RESUMED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" resumed.");
                break;
            case FRAGMENT_PAUSED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" paused.");
                break;
            case FRAGMENT_STOPPED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" stopped.");
                break;
            case FRAGMENT_DETACHED:
                logBuilder.append(analytics.getFragmentName());
                logBuilder.append(" detached.");
                break;
            case EVENT_CLICK:
                logBuilder.append("Click -  ");
                logBuilder.append(analytics.getActivityName());
                logBuilder.append(": ");
                logBuilder.append(analytics.getViewName());
                logBuilder.append(" (");
                logBuilder.append(analytics.getViewNameID());
                logBuilder.append(")");
                break;
        }

        Log.i("Event", logBuilder.toString());
    }
}
