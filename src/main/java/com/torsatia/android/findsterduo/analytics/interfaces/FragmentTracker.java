/*
 * Declares callbacks for fragment lifecycle steps, each paired with its host activity, so an
 * implementer can track fragments per activity; the interface itself holds no state or logic.
 */
package com.torsatia.android.findsterduo.analytics.interfaces;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public interface FragmentTracker {

    void notifyFragmentAttached(Activity activity, Fragment fragment);

    void notifyFragmentCreated(Activity activity, Fragment fragment);

    void notifyFragmentStarted(Activity activity, Fragment fragment);

    void notifyFragmentResumed(Activity activity, Fragment fragment);

    void notifyFragmentPaused(Activity activity, Fragment fragment);

    void notifyFragmentStoped(Activity activity, Fragment fragment);

    void notifyFragmentDetached(Activity activity, Fragment fragment);
}
