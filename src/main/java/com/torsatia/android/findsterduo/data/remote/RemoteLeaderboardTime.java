package com.torsatia.android.findsterduo.data.remote;

import java.io.Serializable;
import java.util.ArrayList;

public class RemoteLeaderboardTime implements Serializable {

    public ArrayList<RemoteLeaderboardData> all;
    public ArrayList<RemoteLeaderboardData> user;

    /**
     *
     * @param minRank entries with a distance or paws rank below this value are included
     * @return the matching entries, without duplicates
     */
    public ArrayList<RemoteLeaderboardData> getAllTopFindsters(int minRank){
        ArrayList<RemoteLeaderboardData> ret = new ArrayList<>();
        for(int i = 0; i < all.size(); i++){
            RemoteLeaderboardData data = all.get(i);
            if(data.getDistanceRank() < minRank || data.getPawsRank() < minRank){
                if(!ret.contains(data))
                    ret.add(data);
            }
        }

        return ret;
    }
}
