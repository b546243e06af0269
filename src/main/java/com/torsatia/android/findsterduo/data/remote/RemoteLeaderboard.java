/*
 * Groups day, week, month and total leaderboards with two visibility flags.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteLeaderboard {

    public RemoteLeaderboardTime day;
    public RemoteLeaderboardTime week;
    public RemoteLeaderboardTime month;
    public RemoteLeaderboardTime total;
    public Boolean leaderboards_visible;
    public Boolean v;

    public boolean hasPermission(){
        // Returns true whenever the flag is present, even when its value is false; only null means
        // no permission.
        return this.leaderboards_visible != null;
    }
}
