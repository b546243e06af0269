/*
 * Models one form question with its answer options and the user's Response. Questions sort by
 * index, are equal when their identifiers match ignoring case, and map the raw type string to the
 * Type enum.
 */
package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.io.Serializable;
import java.util.List;

public class Question implements Comparable<Question>, Serializable {
    public String image;
    public String identifier;
    public String type;
    public String title;
    public Boolean required;
    public Boolean requires_enable;
    public Integer index;
    public List<ResponseOption> response_options;
    public Response response;

    public enum Type {
        TEXT,
        MULTIPLE_CHOICE,
        SINGLE_CHOICE,
        UNKNOWN
    }

    @Override
    public int compareTo(Question o) {
        // Sorts ascending by index; both questions need a non-null index, or unboxing throws
        // NullPointerException.
        return index.compareTo(o.index);
    }

    @Override
    public int hashCode() {
        // Hashes the identifier with case folded per character, matching equals, so two
        // questions whose identifiers differ only in case hash alike.
        int h = 0;
        for (int i = 0; i < identifier.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(identifier.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;

        if (!(obj instanceof Question))
            return false;

        Question other = (Question) obj;
        // This identifier must be non-null; for example "Q1" equals "q1".
        return this.identifier.equalsIgnoreCase(other.identifier);
    }

    // helper function
    public boolean isRequired() {
        // A null required flag counts as not required.
        return required != null && required;
    }

    public Type getType() {
        // Matching is exact and case-sensitive, so "Text" yields UNKNOWN; a null type throws
        // NullPointerException from the string switch.
        switch (type) {
            case "text":
                return Type.TEXT;
            case "multiple_choice":
                return Type.MULTIPLE_CHOICE;
            case "single_choice":
                return Type.SINGLE_CHOICE;
            default:
                return Type.UNKNOWN;
        }
    }
}
