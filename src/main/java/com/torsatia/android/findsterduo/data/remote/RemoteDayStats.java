package com.torsatia.android.findsterduo.data.remote;

import java.util.Calendar;
import java.util.Date;

/**
 * Day statistics: the time fields are stored in seconds and the getters return milliseconds.
 */
public class RemoteDayStats {

    public Long id;
    public Long user;
    public RemoteFindster findster;

    public String date;
    public Integer year;
    public Integer month;
    public Integer week;
    public Integer day;

    public Long time_resting;    //In seconds, not Milliseconds. Multiply by 1000 to get milliseconds
    public Long time_walking;    //In seconds, not Milliseconds. Multiply by 1000 to get milliseconds
    public Integer distance;
    public Integer paws;
    public Integer calories;

    public Double activity_level_min;
    public Double activity_level_max;
    public Double activity_level_average;

    public Double velocity_min;
    public Double velocity_max;
    public Double velocity_average;

    public Integer entries;
    public Integer entries_with_latlong;
    public Integer entries_without_latlong;

    public Date last_synced_at;
    public Date last_synced_at_utc;

    public int getNumEntriesWithPosition(){
        // When the with-position count is null, the total entries count is used instead, then 0.
        return entries_with_latlong == null ? (entries == null ? 0 : entries) : entries_with_latlong;
    }

    public int getNumEntriesWithoutPosition(){
        return entries_without_latlong == null ? 0 : entries_without_latlong;
    }

    public int getDistance(){
        return distance == null ? 0 : distance;
    }

    public int getPaws(){
        return paws == null ? 0 : paws;
    }

    public int getCalories(){
        return calories == null ? 0 : calories;
    }

    public long getRestingTime(){
        return time_resting == null ? 0 : (time_resting * 1000);    //Seconds to milliseconds
    }

    public long getWalkingTime(){
        return time_walking == null ? 0 : (time_walking * 1000);    //Seconds to milliseconds
    }


    public void incrementDistance(int distance_incr){
        distance = distance == null ? 0 : distance;

        distance += distance_incr;
    }

    public void incrementPaws(int paws_increment){
        paws = paws == null ? 0 : paws;

        paws += paws_increment;
    }

    public void incrementCalories(int cal_incr){
        calories = calories == null ? 0 : calories;

        calories += cal_incr;
    }

    /**
     * time_ms is converted to whole seconds, so the remainder is dropped: adding 1999 ms adds 1 s,
     * and adding 999 ms adds nothing.
     */
    public void incrementRestingTime(long time_ms){
        time_resting = time_resting == null ? 0L : time_resting;

        time_resting += ((time_ms) / 1000);
    }

    public void incrementWalkingTime(long time_ms){
        time_walking = time_walking == null ? 0L : time_walking;

        time_walking += ((time_ms) / 1000);
    }

    /**
     * Prefers the UTC field. Otherwise it shifts the local value by the device's zone and DST
     * offset at the sync date, and with neither it returns the current time.
     */
    public Date getLastSyncedAt(){

        if (last_synced_at_utc != null)
            return last_synced_at_utc;
        else
            if (last_synced_at != null){

                Calendar cal = Calendar.getInstance();
                cal.setTime(last_synced_at);

                // The offset is taken for the sync date, not for the current moment. Example: at
                // UTC+2 the local value has 7 200 000 ms subtracted.
                int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

                //UTCtime = UTC_time - Offset
                long utcMS = last_synced_at.getTime() + (offset * -1);

                return new Date(utcMS);

            }else
                return new Date();
    }

    /**
     * Without a date string this builds "year-month-day" with no zero padding, for example
     * "2020-3-5", or "null" for each missing part.
     */
    public String getDate(){

        return date == null ? (year + "-" + month + "-" + day) : date;
    }

    @Override
    public String toString(){

        return (getDate() + " - Walking: " + time_walking + ", Resting: " + time_resting + ", Distance: " + distance + ", Paws: " + paws + ", Calories: " + calories);
    }
}
