/*
 * User update callbacks; failures arrive as a String-to-String map, not an Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteUser;

import java.util.Map;

public interface OnUpdateUserListener {
    void onUpdateUserSuccess(RemoteUser remoteUser);

    void onUpdateUserError(Map<String, String> errors);

}
