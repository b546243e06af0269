/*
 * Callback set for history loading, with an Error callback and two overloaded success callbacks.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnHistoryLoadedListener {
    void onHistoryLoadedSuccess(List<History> histories);

    void onHistoryLoadedError(Error error);

    /**
     * Overload taking HistoryEntry items plus a separate int size.
     */
    void onHistoryLoadedSuccess(List<HistoryEntry> data, int size);
}
