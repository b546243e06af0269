/*
 * Callback pair for setting leaderboard permission; success carries no data, failure an Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.network.Error;

public interface OnLeaderboardsPermissionSetListener {

    void onLeaderboardsPermissionSetSuccess();

    void onLeaderboardsPermissionSetError(Error error);

}
