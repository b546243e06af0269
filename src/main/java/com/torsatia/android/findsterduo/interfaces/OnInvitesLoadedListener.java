/*
 * Callback pair for loading invites: success passes a RemoteInvite list, failure passes a network
 * Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteInvite;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnInvitesLoadedListener {
    void onInvitesLoadedSuccess(List<RemoteInvite> remoteInviteList);

    void onInvitesLoadedError(Error error);
}
