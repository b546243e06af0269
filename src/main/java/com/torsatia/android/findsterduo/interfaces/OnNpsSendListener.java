/*
 * Callback pair for sending NPS: success passes an NpsResponse, failure a network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.nps.NpsResponse;
import com.torsatia.android.findsterduo.network.Error;

public interface OnNpsSendListener {

    void onNpsSendSuccess(NpsResponse npsResponse);

    void onNpsSendError(Error error);

}
