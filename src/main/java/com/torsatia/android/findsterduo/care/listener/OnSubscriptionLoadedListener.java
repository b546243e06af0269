/*
 * Callback for a subscription lookup with three outcomes: a loaded RemoteSubscription, no
 * subscription found, or an Error tagged with an id.
 */
package com.torsatia.android.findsterduo.care.listener;

import com.torsatia.android.findsterduo.care.object.RemoteSubscription;
import com.torsatia.android.findsterduo.network.Error;

public interface OnSubscriptionLoadedListener {
    void onSubscriptionLoaded(final RemoteSubscription subscription);

    void onSubscriptionNotFound();

    void onSubscriptionLoadedError(final String id, final Error error);
}
