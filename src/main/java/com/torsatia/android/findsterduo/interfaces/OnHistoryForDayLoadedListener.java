/*
 * Callback pair for loading one day's history: success passes a HistoryEntry list, failure passes
 * a network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnHistoryForDayLoadedListener {
    void onHistoryForDayLoadedSuccess(List<HistoryEntry> examples);

    void onHistoryForDayLoadedError(Error error);
}
