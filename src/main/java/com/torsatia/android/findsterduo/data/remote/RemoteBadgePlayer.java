/*
 * Records a badge held by a player, with level, badge, quantity, seen flag, share link and
 * timestamps. The numeric getters turn null into 0, and equality and hashing use id.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.Date;

public class RemoteBadgePlayer implements Serializable {

    public Long id;

    public Long player;

    public Integer level;
    public RemoteBadgeItem badge;
    public Integer quantity;
    public Boolean seen;

    public String share_url;

    public Date created_at;
    public Date updated_at;

    public RemoteBadgeItem getBadge() {
        return badge;
    }

    public int getQuantity() {
        return quantity == null ? 0 : quantity.intValue();
    }

    public int getLevelId() {
        return level == null ? 0 : level.intValue();
    }

    public boolean hasSeen(){
        // Unlike the numeric getters, a missing seen flag defaults to true, so an unset flag is
        // treated as already seen.
        return seen == null ? true : seen.booleanValue();
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.intValue();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        if (!(other instanceof RemoteBadgePlayer)) return false;

        RemoteBadgePlayer otherPlayer = (RemoteBadgePlayer)other;

        return id.equals(otherPlayer.id);
    }

    @Override
    public String toString() {
        // Prints the raw player id and level, so unset values show as null.
        return "Player: " + player + ", level: " + level;
    }

}
