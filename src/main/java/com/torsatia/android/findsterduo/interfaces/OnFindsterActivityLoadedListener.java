/*
 * Callback pair for an activity load: success passes a single ActivityData, not a list, and
 * failure an Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.network.Error;

public interface OnFindsterActivityLoadedListener {
    void onFindsterActivityLoadedSuccess(ActivityData examples);

    void onFindsterActivityLoadedError(Error error);
}
