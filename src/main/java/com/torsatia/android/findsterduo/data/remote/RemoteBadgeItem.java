/*
 * A serializable badge definition with display text, image fields, a unit system, a listing index
 * and its group. Equality and hashing use identifier. The group getter supplies a fallback group
 * when none is set.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.Date;

public class RemoteBadgeItem implements Serializable{

    public Long id;
    public String identifier;
    public String title;
    public String description;
    public String subtitle;
    public String image_url;
    public String image_name;

    public String unit_system;

    public Integer listing_index;
    public RemoteBadgeGroup group;

    public Date created_at;
    public Date updated_at;

    public RemoteBadgeGroup getGroup() {
        // The fallback "Other" group has id and listing_index 1000 and is stored in the field, so
        // later calls return that same instance instead of creating another.
        if (group==null){
            group = new RemoteBadgeGroup();
            group.id = Long.valueOf(1000);
            group.identifier = "other";
            group.description = "Other";
            group.listing_index = 1000;
        }

        return group;
    }

    /**
     * The hash is taken from identifier, the same field that equals compares.
     */
    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        if (!(other instanceof RemoteBadgeItem)) return false;

        RemoteBadgeItem otherBadge = (RemoteBadgeItem)other;

        // Title, group and id are ignored, so two items with the same identifier are equal.
        return identifier.equals(otherBadge.identifier);
    }

    @Override
    public String toString() {
        return "Badge: " + title + ", index: " + listing_index;
    }

}
