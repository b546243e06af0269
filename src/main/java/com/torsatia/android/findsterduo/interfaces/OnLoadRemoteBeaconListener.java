/*
 * Callback pair for loading a remote beacon: success passes a RemoteFindster, failure an Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.network.Error;

public interface OnLoadRemoteBeaconListener {

    void onLoadRemoteBeaconSuccess(RemoteFindster remoteFindster);

    void onLoadRemoteBeaconError(Error error);
}
