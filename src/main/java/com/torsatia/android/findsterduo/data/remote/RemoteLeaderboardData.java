/*
 * Holds one leaderboard row with distance and paws values, their ranks and a pet type stored as an
 * enum ordinal. Getters turn missing numbers into 0 and a missing pet type into DOG. newInstace
 * builds a placeholder row from a Beacon whose numbers all sit at Integer.MAX_VALUE, so the row
 * compares above any real rank. Equality and hashing use uid alone, so list lookups such as
 * contains treat rows with the same uid as duplicates.
 */
package com.torsatia.android.findsterduo.data.remote;

import com.torsatia.android.findsterduo.data.local.Beacon;

import java.io.Serializable;

public class RemoteLeaderboardData implements Serializable {

    public String name;
    public Integer day;
    public Integer month;
    public Integer year;
    public String uid;
    public Integer distance;
    public Integer distance_rank;
    public Integer paws;
    public Integer paws_rank;
    public Integer pet_type;

    public String getName(){
        return name;
    }

    public String getUid() {
        return uid;
    }

    public double getDistance(){
        // Widens the Integer to double, with null giving 0.0; for example, 1200 becomes 1200.0.
        return distance != null ? distance : 0.0;
    }

    public int getDistanceRank(){
        return distance_rank == null ? 0 : distance_rank;
    }

    public int getPaws(){
        return paws != null ? paws : 0;
    }

    public Integer getPawsRank() {
        return paws_rank == null ? 0 : paws_rank;
    }

    public Beacon.Type getType(){
        if(pet_type == null){
            return Beacon.Type.DOG;
        }

        // Indexes Beacon.Type by ordinal, so pet_type must lie between 0 and the enum size minus
        // one. newInstace stores ordinal(), which maps back to the same constant here.
        return Beacon.Type.values()[pet_type];
    }

    public boolean isInRank() {
        return in_rank;
    }

    /**
     * Defaults to true; newInstace sets it to false for rows built from a Beacon rather than from
     * ranked data.
     */
    public boolean in_rank = true;

    public static RemoteLeaderboardData newInstace(Beacon beacon){
        // A null beacon yields null instead of a row.
        if(beacon == null) return null;
        RemoteLeaderboardData data = new RemoteLeaderboardData();
        data.distance = Integer.MAX_VALUE;
        data.distance_rank = Integer.MAX_VALUE;
        data.paws = Integer.MAX_VALUE;
        data.paws_rank = Integer.MAX_VALUE;
        data.uid = beacon.getUid();
        data.name = beacon.getName();
        data.pet_type = beacon.getType().ordinal();
        data.in_rank = false;

        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return  false;
        if(this == obj) return true;
        if(!(obj instanceof RemoteLeaderboardData)) return false;

        RemoteLeaderboardData other = (RemoteLeaderboardData)obj;

        // Calls equals on this.uid, so this row needs a non-null uid. hashCode also uses uid,
        // which keeps equal rows in the same hash bucket.
        return this.uid.equals(other.uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public String toString() {
        String out = "RemoteLeaderboardData - ";
        out += "Name: " + name;
        out += ", distance: " + distance + ", Rank: " + distance_rank;
        out += ", paws: " + paws + ", Rank: " + paws_rank;
        return out;
    }
}
