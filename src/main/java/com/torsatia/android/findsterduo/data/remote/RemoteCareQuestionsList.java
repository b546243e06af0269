/*
 * Wraps a list of care-question records; the list starts unset and may be null.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.List;

public class RemoteCareQuestionsList {

    public List<RemoteCareQuestions> questions;
}
