/*
 * Callback for creating a subscription; both outcomes carry a String id alongside either the
 * created RemoteSubscription or the Error.
 */
package com.torsatia.android.findsterduo.care.listener;

import com.torsatia.android.findsterduo.care.object.RemoteSubscription;
import com.torsatia.android.findsterduo.network.Error;

public interface OnSubscriptionCreatedListener {
    void onSubscriptionCreated(final String id, final RemoteSubscription subscription);

    void onSubscriptionCreatedError(final String id, final Error error);
}
