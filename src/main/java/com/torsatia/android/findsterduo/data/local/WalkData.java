/*
 * Stores one walk as a row of the "walk" table through the DroidParts Entity base. A row holds
 * start and end timestamps, an ended flag, a random uid, a count of recorded locations, and beacon
 * and activity-stats references marked eager. The Beacon constructor also creates an ActivityData
 * marked as a walk source with an undefined period, built from the walk's initial timestamps.
 * Equality and hashing come from uid alone.
 */
package com.torsatia.android.findsterduo.data.local;

import java.util.Date;
import java.util.UUID;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "walk")
public class WalkData extends Entity {


    @Column(name = "start_ts")
    private Date startTs;

    @Column(name = "end_ts")
    private Date endTs = startTs = new Date();  //Initialize here per default

    @Column(name = "is_ended")
    private boolean ended = false;

    @Column(name="uid")
    private String uid = UUID.randomUUID().toString();  //Generate unique id for internal use

    @Column(name="locations", nullable=true)
    private Integer num_locations = 0; //Count num locations

    @Column(eager=true,name = "findster")
    private Beacon findster;


    @Column(eager=true,name="stats", nullable=true)
    private ActivityData stats;

    public WalkData() {


    }

    public WalkData(Beacon findster) {

        this();

        this.findster = findster;

        // At this point startTs and endTs are still the same instance, so the stats start with a
        // zero-length span.
        stats = new ActivityData(findster, startTs, endTs); //end will always be start
        stats.setSource(ActivityData.Source.WALK);
        stats.setPeriod(ActivityData.Period.UNDEFINED);

    }

    public void setFindster(Beacon findster) {
        this.findster = findster;
    }

    public void setStartTs(Date startTs) {
        this.startTs = startTs;
    }

    public void setEndTs(Date endTs) {
        this.endTs = endTs;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setStats(ActivityData stats) {
        this.stats = stats;
    }

    public Date getStartTs() {
        return startTs;
    }

    public Date getEndTs() {
        return endTs;
    }

    public ActivityData getStats() {
        return stats;
    }

    public String getUid() {
        return uid;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Returns the beacon given to the constructor or to setFindster.
     */
    public Beacon torsaTia() {
        return findster;
    }

    public void incrementNumLocations(){
        if (num_locations==null)
            num_locations = 0;

        num_locations++;
    }

    public int getNumLocations(){
        if (num_locations==null)
            num_locations = 0;

        return num_locations;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        if (!(other instanceof WalkData)) return false;

        WalkData otherWalkData = (WalkData)other;

        // Timestamps, state and beacon are ignored, so two walks with the same uid are equal.
        return uid.equals(otherWalkData.getUid());
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

}
