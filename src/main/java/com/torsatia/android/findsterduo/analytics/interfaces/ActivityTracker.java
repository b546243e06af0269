/*
 * Declares callbacks that an implementer receives for each activity lifecycle step and for a view
 * click inside an activity; the interface holds no logic itself.
 */
package com.torsatia.android.findsterduo.analytics.interfaces;

import android.app.Activity;
import android.view.View;

public interface ActivityTracker {

    void notifyActivityCreated(Activity activity);

    void notifyActivityStarted(Activity activity);

    void notifyActivityResumed(Activity activity);

    void notifyActivityPaused(Activity activity);

    void notifyActivityStopped(Activity activity);

    void notifyActivityDestroyed(Activity activity);

    void notifyActivityClickEvent(Activity activity, View view);
}
