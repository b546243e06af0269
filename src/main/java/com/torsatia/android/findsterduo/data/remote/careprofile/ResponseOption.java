/*
 * Serializable answer choice, ordered by index and equal when identifiers match ignoring case. The
 * extra_comment string decides whether a free-text comment is offered or required.
 */
package com.torsatia.android.findsterduo.data.remote.careprofile;

import java.io.Serializable;

public class ResponseOption implements Comparable<ResponseOption>, Serializable {
    public String identifier;
    public String option_text;
    public Integer index;
    public String extra_comment; //available, required
    public String extra_comment_placeholder;

    @Override
    public int compareTo(ResponseOption o) {
        // A null index on either side throws NullPointerException when unboxed.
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

        if (!(obj instanceof ResponseOption))
            return false;

        ResponseOption other = (ResponseOption) obj;
        return this.identifier.equalsIgnoreCase(other.identifier);
    }

    // helper functions
    public boolean hasExtraComment() {
        // Case-insensitive: "Available" or "REQUIRED" gives true; null or any other value gives
        // false.
        return extra_comment != null && (extra_comment.equalsIgnoreCase("available") || extra_comment.equalsIgnoreCase("required"));
    }

    public boolean isExtraCommentRequired() {
        // Whenever this is true, hasExtraComment is also true.
        return extra_comment != null && extra_comment.equalsIgnoreCase("required");
    }
}
