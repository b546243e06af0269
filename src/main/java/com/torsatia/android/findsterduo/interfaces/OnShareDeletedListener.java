/*
 * Share deletion callbacks: an int id on success, an Error otherwise.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.network.Error;

public interface OnShareDeletedListener {

    void onShareDeletedSuccess(int remoteFindsterId);

    void onShareDeletedError(Error error);
}
