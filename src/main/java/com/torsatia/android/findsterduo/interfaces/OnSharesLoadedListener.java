/*
 * Callback pair for loading shares: success passes a RemoteFindster list, failure passes a network
 * Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnSharesLoadedListener {
    void onSharesLoadedSuccess(List<RemoteFindster> remoteFindsterList);

    void onSharesLoadedError(Error error);
}
