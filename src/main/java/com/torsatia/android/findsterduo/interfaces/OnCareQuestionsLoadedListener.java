/*
 * Callback pair for loading care questions: success passes one RemoteCareQuestionsList, failure
 * passes a network Error.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteCareQuestionsList;
import com.torsatia.android.findsterduo.network.Error;

public interface OnCareQuestionsLoadedListener {
    void onCareQuestionsLoadedSuccess(RemoteCareQuestionsList questions);

    void onCareQuestionsLoadedError(Error error);
}
