/*
 * Bundles one lifecycle or click event with the activity it concerns, plus an optional fragment
 * and view, so that the logger in AnalyticsTrackers can turn it into a readable line. The
 * constructors fill only the references they are given and leave the others null. Each name getter
 * then returns a fixed placeholder instead of failing. Fields are set once at construction and
 * only read afterward.
 */
package com.torsatia.android.findsterduo.analytics;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class Analytics {
    private AnalyticsEvent event;
    private Activity activity;
    private Fragment fragment;
    private View view;

    public Analytics(@NonNull AnalyticsEvent event, @NonNull Activity activity) {
        this.event = event;
        this.activity = activity;
    }

    public Analytics(@NonNull AnalyticsEvent event, @NonNull Activity activity, @NonNull View view) {
        this.event = event;
        this.activity = activity;
        this.view = view;
    }

    public Analytics(@NonNull AnalyticsEvent event, @NonNull Activity activity, @NonNull Fragment fragment) {
        this.event = event;
        this.activity = activity;
        this.fragment = fragment;
    }

    public Analytics(@NonNull AnalyticsEvent event, @NonNull Activity activity, @NonNull Fragment fragment, @NonNull View view) {
        this.event = event;
        this.activity = activity;
        this.fragment = fragment;
        this.view = view;
    }

    public AnalyticsEvent getEventType() {
        return event;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Uses the runtime class, so a subclass reports its own simple name rather than a declared
     * base type.
     */
    public String getActivityName() {
        if (activity == null)
            return "Activity";

        return activity.getClass().getSimpleName();
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getFragmentName() {
        if (fragment == null)
            return "Fragment";

        return fragment.getClass().getSimpleName();
    }

    public View getView() {
        return view;
    }

    public String getViewName() {
        if (view == null)
            return "View";

        return view.getClass().getSimpleName();
    }

    /**
     * Resolves the view's id to its resource entry name, so an id declared as login_button gives
     * "login_button". An id of zero or below, such as View.NO_ID (-1), skips the lookup. An id
     * with no backing resource makes the lookup throw, and the catch keeps the "view_id"
     * placeholder. The lookup reads resources through the activity, so the activity must be set.
     */
    public String getViewNameID() {
        if (view == null)
            return "view_id";

        String id = "view_id";
        if (view.getId() > 0) {
            try {
                id = activity.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // intentionally empty
            }
        }
        return id;
    }
}
