/*
 * Callback pair for a breed load: success delivers a list of RemoteFindsterBreed, failure delivers
 * a network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnBreedLoadedListener {

    void onBreedLoadedListenerSuccess(List<RemoteFindsterBreed> breeds);

    void onBreedLoadedListenerError(Error error);
}
