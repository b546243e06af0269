/*
 * A serializable badge level holding display text, images, an index, a nested world description,
 * timestamps and a list of objectives. Identity is the numeric id: equals compares ids and
 * hashCode uses the id's int value.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemoteBadgeLevel implements Serializable {

    public Long id;
    public String identifier;
    public String title;
    public String description;
    public Integer index;
    public String image_url;
    public String big_image_url;
    public String image_name;

    public NewWorld world;

    public Date created_at;
    public Date updated_at;

    public List<RemoteBadgeLevelObjective> objectives;
    public List<RemoteBadgeLevelObjective> getObjectives() {
        // When objectives is null, each call returns a new empty list and the field stays null, so
        // additions to that list are not kept.
        return objectives == null ? new ArrayList<RemoteBadgeLevelObjective>() : objectives;
    }

    public int getId() {
        // A null id reads as 0; intValue keeps only the low 32 bits of a larger Long.
        return id == null ? 0 : id.intValue();
    }


    /**
     * NewWorld is an inner, non-static class, so each instance is bound to an enclosing
     * RemoteBadgeLevel.
     */
    public class NewWorld implements Serializable{
        public Integer id;
        public String name;
        public String title;
        public String description;
        public String image;
        public String big_image_url;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which matches equals.
        return id == null ? 0 : id.intValue();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;

        if (this == other) return true;

        if (!(other instanceof RemoteBadgeLevel)) return false;

        RemoteBadgeLevel otherLevel = (RemoteBadgeLevel)other;

        return id.equals(otherLevel.id);
    }

    @Override
    public String toString() {
        return "Level: " + title + ", index: " + index;
    }
}
