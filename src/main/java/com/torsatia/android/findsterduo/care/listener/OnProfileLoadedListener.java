/*
 * Callback for loading a profile, receiving either the RemoteProfile or the network Error that
 * ended the load.
 */
package com.torsatia.android.findsterduo.care.listener;

import com.torsatia.android.findsterduo.care.object.RemoteProfile;
import com.torsatia.android.findsterduo.network.Error;

public interface OnProfileLoadedListener {
    void onProfileLoadedSuccess(final RemoteProfile profile);

    void onProfileLoadedError(final Error error);
}
