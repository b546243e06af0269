/*
 * Callback pair for loading new badges: success passes an ArrayList of RemoteBadgePlayer, failure
 * passes an Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.network.Error;

import java.util.ArrayList;

public interface OnNewBadgesLoaded {

    void onNewBadgesLoadedSuccess(ArrayList<RemoteBadgePlayer> remoteNewBadgesList);

    void onNewBadgesLoadedError(Error error);
}
