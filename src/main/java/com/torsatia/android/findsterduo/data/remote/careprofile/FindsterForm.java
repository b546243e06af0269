/*
 * Serializable holder for a form: its id, two Integer counters and the list of QuestionGroup
 * objects. Every nested class is also Serializable, so the whole tree serializes together.
 */
package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.io.Serializable;
import java.util.List;

public class FindsterForm implements Serializable {
    public Integer findster_id;
    public Integer not_completed;
    public Integer not_completed_mandatory;
    public List<QuestionGroup> form;
}
