/*
 * A serializable objective within a badge level, holding text, an identifier, a target quantity,
 * an unlocked count, timestamps and the badge it refers to. Equality compares ids, and the hash is
 * the id's int value, or zero when id is null.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.Date;

public class RemoteBadgeLevelObjective implements Serializable {

    public Long id;
    public String title;
    public String description;
    public String identifier;
    public Integer quantity;
    /**
     * As a primitive int this defaults to 0 when unset, while quantity may be null.
     */
    public int quantity_unlocked;

    public Date created_at;
    public Date updated_at;

    public RemoteBadgeItem badge;
    public RemoteBadgeItem getBadge() {
        return badge;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.intValue();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        if (!(other instanceof RemoteBadgeLevelObjective)) return false;

        RemoteBadgeLevelObjective otherObjective = (RemoteBadgeLevelObjective)other;

        return id.equals(otherObjective.id);
    }

    @Override
    public String toString() {
        return "Objective: " + title + ", identifier: " + identifier;
    }
}
