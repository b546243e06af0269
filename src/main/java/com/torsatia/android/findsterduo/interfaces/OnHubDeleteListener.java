/*
 * Callback pair for deleting a Hub: success passes the Hub, failure an Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.network.Error;

public interface OnHubDeleteListener {
    void onHubDeleteSuccess(Hub hub);

    void onHubDeleteError(Error error);
}
