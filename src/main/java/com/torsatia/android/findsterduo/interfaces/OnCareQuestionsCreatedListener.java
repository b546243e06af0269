/*
 * Callback pair for creating care questions; its error callback, unlike the others here, also
 * receives the RemoteCareQuestions.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteCareQuestions;
import com.torsatia.android.findsterduo.network.Error;

public interface OnCareQuestionsCreatedListener {
    void onCareQuestionsCreatedSuccess(RemoteCareQuestions questions);

    void onCareQuestionsCreatedError(RemoteCareQuestions questions, Error error);
}
