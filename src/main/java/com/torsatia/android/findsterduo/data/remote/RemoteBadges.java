/*
 * Wraps a list of player badges and a list of badge levels; the getters return the fields as they
 * are, possibly null.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.ArrayList;

public class RemoteBadges {

    public ArrayList<RemoteBadgePlayer> player_badges;
    public ArrayList<RemoteBadgeLevel> levels;

    public ArrayList<RemoteBadgePlayer> getPlayerBadges() {
        return player_badges;
    }

    public ArrayList<RemoteBadgeLevel> getLevels() {
        return levels;
    }
}
