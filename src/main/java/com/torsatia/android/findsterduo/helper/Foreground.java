package com.torsatia.android.findsterduo.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.droidparts.bus.EventBus;

/**
 * This class is used by other classes to detect whether the app is in foreground or background.
 */

public class Foreground implements Application.ActivityLifecycleCallbacks {

    private final String TAG = getClass().getSimpleName();

    /**
     * Registers only on the first call, so repeated init calls never double-count lifecycle
     * events. Must run before get() returns non-null.
     */
    public static void init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static Foreground get() {
        return instance;
    }

    private static Foreground instance;

    /**
     * Number of started but not yet stopped activities; above zero means the app is in foreground.
     */
    private static int count = 0;

    public boolean isForeground() {
        return count > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        /*
        *Intentionally empty. Defined by Interface.
        */
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Compares state before and after the change so the event fires only on a 0-to-1 or 1-to-0
        // transition, not when switching between activities.
        boolean before = count > 0;
        boolean now;
        now = ++count > 0;

        checkState(before, now);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    /*
    *Intentionally empty. Defined by Interface.
    */
    }

    @Override
    public void onActivityPaused(Activity activity) {
    /*
    *Intentionally empty. Defined by Interface.
    */
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean before = count > 0;
        boolean now;
        now = --count > 0;

        checkState(before, now);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    /*
    *Intentionally empty. Defined by Interface.
    */
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    /*
    *Intentionally empty. Defined by Interface.
    */
    }

    /**
     * Posts the new foreground flag on the bus only when it actually flips.
     */
    private void checkState(boolean before, boolean now) {
        if (before != now)
            EventBus.postEvent("trigger.event.app.state_changed", now);
    }
}
