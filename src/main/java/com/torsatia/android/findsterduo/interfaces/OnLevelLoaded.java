/*
 * Callback pair for loading a level: success passes a RemoteBadgeLevelPlayer, failure passes a
 * network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelPlayer;
import com.torsatia.android.findsterduo.network.Error;

public interface OnLevelLoaded {


    void onLevelLoadedSuccess(RemoteBadgeLevelPlayer remoteBadgeLevelPlayer);

    void onLevelLoadedError(Error error);
}
