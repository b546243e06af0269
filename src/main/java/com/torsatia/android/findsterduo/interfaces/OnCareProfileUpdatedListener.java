/*
 * Callback pair for a care profile update: success passes one FindsterForm, failure passes a
 * network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.careprofile.FindsterForm;
import com.torsatia.android.findsterduo.network.Error;

public interface OnCareProfileUpdatedListener {

    void onCareProfileUpdatedSuccess(FindsterForm form);

    void onCareProfileUpdatedError(Error error);
}
