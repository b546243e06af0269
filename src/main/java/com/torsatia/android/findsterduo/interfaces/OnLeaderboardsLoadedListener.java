/*
 * Callback pair for loading leaderboards: success passes one RemoteLeaderboard, failure passes a
 * network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboard;
import com.torsatia.android.findsterduo.network.Error;

public interface OnLeaderboardsLoadedListener {

    void onLeaderboardsLoadedSuccess(RemoteLeaderboard remoteLeaderboard);

    void onLeaderboardsLoadedError(Error error);
}
