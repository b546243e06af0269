/*
 * Links a player id and a findster id to a badge level, with a viewed flag and a creation time.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.Date;

public class RemoteBadgeLevelPlayer implements Serializable {

    public Long id;

    public Long player;

    /**
     * Stays -1 until a findster id is assigned.
     */
    public Long findster_id = Long.valueOf(-1);

    public RemoteBadgeLevel level;

    public Boolean viewed;

    public Date created_at;

    public boolean isViewed() {
        // A missing viewed flag counts as not viewed.
        return viewed == null ? false : viewed;
    }

    @Override
    public String toString() {
        return "RemoteBadgeLevelPlayer - " + viewed + ", " + level.toString();
    }
}
