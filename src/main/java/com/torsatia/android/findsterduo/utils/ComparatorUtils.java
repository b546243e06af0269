/*
 * Comparators for sorting server lists of badge levels, groups and items and of leaderboard rows,
 * each ascending by one index or rank. All except DistanceComparator go through the shared helper,
 * which ranks a null after every real value.
 */
package com.torsatia.android.findsterduo.utils;

import com.torsatia.android.findsterduo.data.remote.RemoteBadgeGroup;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeItem;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevel;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboardData;

import java.util.Comparator;

/**
 * Orders for server lists, ascending; a missing index sorts last.
 */
public final class ComparatorUtils {

    private ComparatorUtils() {
    }

    /**
     * Nulls become Integer.MAX_VALUE, so (3, null) is negative and two nulls compare equal. A real
     * MAX_VALUE index ties with a missing one.
     */
    private static int compare(Integer a, Integer b) {
        return Integer.compare(a == null ? Integer.MAX_VALUE : a, b == null ? Integer.MAX_VALUE : b);
    }

    public static class BadgeLevelsComparator implements Comparator<RemoteBadgeLevel> {
        @Override
        public int compare(RemoteBadgeLevel a, RemoteBadgeLevel b) {
            return ComparatorUtils.compare(a.index, b.index);
        }
    }

    public static class BadgeGroupComparator implements Comparator<RemoteBadgeGroup> {
        @Override
        public int compare(RemoteBadgeGroup a, RemoteBadgeGroup b) {
            return ComparatorUtils.compare(a.listing_index, b.listing_index);
        }
    }

    public static class BadgeItemComparator implements Comparator<RemoteBadgeItem> {
        @Override
        public int compare(RemoteBadgeItem a, RemoteBadgeItem b) {
            return ComparatorUtils.compare(a.listing_index, b.listing_index);
        }
    }

    public static class DistanceComparator implements Comparator<RemoteLeaderboardData> {
        @Override
        public int compare(RemoteLeaderboardData a, RemoteLeaderboardData b) {
            // Compares the ranks directly, without the null mapping the other comparators use.
            return Integer.compare(a.getDistanceRank(), b.getDistanceRank());
        }
    }

    public static class PawsComparator implements Comparator<RemoteLeaderboardData> {
        @Override
        public int compare(RemoteLeaderboardData a, RemoteLeaderboardData b) {
            // Same null-last rule as the badge comparators, applied to the paws rank.
            return ComparatorUtils.compare(a.getPawsRank(), b.getPawsRank());
        }
    }
}
