/*
 * Success-or-error callback pair for loading a day's ActivityData: success delivers a list,
 * failure delivers a network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnActivityForDayLoadedListener {
    void onActivityForDayLoadedSuccess(List<ActivityData> examples);

    void onActivityForDayLoadedError(Error error);
}
