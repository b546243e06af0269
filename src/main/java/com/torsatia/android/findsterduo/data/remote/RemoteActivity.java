/*
 * Holds a summary stats entry and a per-day list; the getters return both unchanged, so either may
 * be null.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.List;

public class RemoteActivity {
    public RemoteDayStats summary;
    public List<RemoteDayStats> days;

    public List<RemoteDayStats> getDaysActivity(){
        return days;
    }

    public RemoteDayStats getWeekActivity(){
        return summary;
    }

}
