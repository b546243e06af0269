/*
 * A serializable badge group record with id, identifier, description, listing index and
 * timestamps. Equality and hashing rest on description alone, so id, identifier and listing_index
 * do not affect comparisons.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.Date;

public class RemoteBadgeGroup implements Serializable {
    public Long id;
    public String identifier;
    public String description;
    public Integer listing_index;

    public Date created_at;
    public Date updated_at;


    /**
     * The hash uses description, matching equals; it is zero when description is null.
     */
    @Override
    public int hashCode() {
        return description == null ? 0 : description.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        if (!(other instanceof RemoteBadgeGroup)) return false;

        RemoteBadgeGroup otherGroup = (RemoteBadgeGroup)other;

        return description.equals(otherGroup.description);
    }

    @Override
    public String toString() {
        // Unset id or index print as null in this text.
        return "Group: " + description + ", id: " + id + ", index: " + listing_index;
    }
}
