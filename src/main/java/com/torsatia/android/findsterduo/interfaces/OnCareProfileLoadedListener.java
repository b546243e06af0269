/*
 * Callback pair for loading care profiles: success passes a list of FindsterForm, failure passes a
 * network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.careprofile.FindsterForm;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnCareProfileLoadedListener {
    void onCareProfileLoadedSuccess(List<FindsterForm> findsterForms);

    void onCareProfileLoadedError(Error error);
}
