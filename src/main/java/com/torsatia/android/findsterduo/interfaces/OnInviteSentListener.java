/*
 * Callback pair for sending an invite: message string on success, Error otherwise.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.network.Error;

public interface OnInviteSentListener {
    void onInviteSentSuccess(String message);

    void onInviteSentError(Error error);
}
