/*
 * Serializable group of questions within a form; groups sort by index and are equal when their
 * identifiers match ignoring case.
 */
package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionGroup implements Comparable<QuestionGroup>, Serializable {
    public String image;
    public String title;
    public String identifier;
    public String description;
    public Integer index;
    public Integer not_completed;
    public Integer not_completed_mandatory;
    public List<Question> questions;

    @Override
    public int compareTo(QuestionGroup o) {
        // Sorts ascending by index; a null index on either side throws NullPointerException when
        // unboxed.
        return index.compareTo(o.index);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;

        if (!(obj instanceof QuestionGroup))
            return false;

        QuestionGroup other = (QuestionGroup) obj;
        return this.identifier.equalsIgnoreCase(other.identifier);
    }

    /**
     * Builds a new list of the identifiers of questions whose required flag is true, in list
     * order. The list is empty if none are required, and questions must be non-null.
     */
    public List<String> getMandatoryQuestions() {
        List<String> mandatoryQuestions = new ArrayList<>();
        for (Question question : questions) {
            if (question.isRequired()) {
                mandatoryQuestions.add(question.identifier);
            }
        }
        return mandatoryQuestions;
    }
}
