package com.torsatia.android.findsterduo.data.local;

import com.torsatia.android.findsterduo.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.joda.time.LocalDate;

/**
 * Sqlite table for activity data (for database)
 */

@Table(name = "activity")
public class ActivityData extends Entity {

    /**
     * Loaded eagerly with the row; isDailyGoalAchieved and getGoalValue dereference it, so it must
     * be set before either is called.
     */
    @Column(eager = true, name = "beacon", nullable = true)
    public Beacon mBeacon;

    @Column(name = "start_time", nullable = true)
    private Date mStartTime;

    @Column(name = "end_time", nullable = true)
    private Date mEndTime;

    @Column(name = "walking_time", nullable = true)
    private Long mWalkingTime = 0L;

    @Column(name = "resting_time", nullable = true)
    private Long mRestingTime = 0L;

    @Column(name = "distance", nullable = true)
    private Integer mDistance = 0;

    @Column(name = "paws_walked", nullable = true)
    private Integer mPawsWalked = 0;

    @Column(name = "calories", nullable = true)
    private Integer mCalories = 0;

    @Column(name = "source")
    private Source mSource = ActivityData.Source.ALL;

    @Column(name = "period")
    private Period mPeriod = Period.DAY;

    @Column(name = "week", nullable = true)
    public String mWeek;

    @Column(name = "date", nullable = true)
    private String mDate;

    /**
     * Default constructor
     */
    public ActivityData() {
    }

    /**
     * Constructor set data
     * @param beacon paired findster
     * @param start_time timestamp start time
     * @param end_time timestamp end time
     */
    public ActivityData(Beacon beacon, Date start_time, Date end_time) {
        this();
        mBeacon = beacon;
        mStartTime = start_time;
        mEndTime = end_time;

        // The date string is always formatted in Locale.US with "yyyy-MM-dd" so getDate can parse
        // it back with the same pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mDate = dateFormat.format(start_time);
    }

    /** Constructor set data
     * @param beacon connected finster
     * @param day day
     * @param month month
     * @param year year
     */
    public ActivityData(Beacon beacon, int day, int month, int year) {
        this();
        // Joda months run 1 to 12, so month is passed as a calendar month, not a zero-based index;
        // start and end are both midnight of that day in the default time zone.
        Date date = new LocalDate(year, month, day).toDate();
        mBeacon = beacon;

        mStartTime = date;
        mEndTime = date;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mDate = dateFormat.format(date);
    }

    /** Constructor set data
     * @param beacon connected finster
     * @param date valid date
     */
    public ActivityData(Beacon beacon, Date date) {
        // Start and end are the same instant, and mDate is taken from it.
        this(beacon, date, date);
    }

    /**
     * @return distance number
     */
    public Integer getDistance() {
        return mDistance;
    }

    /** Set distance
     * @param distance integer value
     */
    public void setDistance(int distance) {
        // Zero and negative values are ignored, so a setter cannot reset a stored value back to
        // zero.
        if (distance > 0) mDistance = distance;
    }

    /** Get paws
     * @return paws number
     */
    public Integer getPaws() {
        return mPawsWalked;
    }

    /**
     * Set paws
     * @param paws integer value
     */
    public void setPaws(int paws) {
        if (paws > 0) mPawsWalked = paws;
    }

    /**
     * Get calories
     * @return calories value
     */
    public Integer getCalories() {
        return mCalories;
    }

    /** Calories
     * @param calories integer value
     */
    public void setCalories(int calories) {
        if (calories > 0) mCalories = calories;
    }

    /**
     * Get time walking
     * @return walking time as string "hh:mm"
     */
    public String getWalkingTimeAsString() {
        return toHourMinute(mWalkingTime);
    }

    /**
     * @return walking time in miliseconds
     */
    public long getWalkingTime() {
        return mWalkingTime;
    }

    /** Get resting time
     * @return resting time in miliseconds
     */
    public long getRestingTime() {
        return mRestingTime;
    }

    /** Set walking time
     * @param walkingTime timestamp
     */
    public void setWalkingTime(long walkingTime) {
        // Non-positive durations are ignored; the field keeps its previous value, 0 by default.
        if (walkingTime > 0) mWalkingTime = walkingTime;
    }

    /**
     * Resting time
     * @return resting time as string "hh:mm"
     */
    public String getRestingTimeAsString() {
        return toHourMinute(mRestingTime);
    }

    /**
     * Set resting time
     * @param restingTime timestamp in milisecond
     */
    public void setRestingTime(long restingTime) {
        if (restingTime > 0) mRestingTime = restingTime;
    }

    /**
     * @return date as string
     */
    public String getDateString() {
        return mDate;
    }

    /** Return current date
     * @return date object
     */
    public Date getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            // Returns null when mDate is unparseable; a null mDate also throws from parse, so this
            // relies on one of the dated constructors having run.
            return dateFormat.parse(mDate);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Daily goal reached
     * @return true when the paws reach the goal of the findster size
     */
    public boolean isDailyGoalAchieved() {
        int goalValue = 0;
        Beacon.Size size = mBeacon.getSize();
        // Integer division truncates: 150 paws against a goal of 200 gives 75, and 199 against 200
        // gives 99, so the goal counts as reached only at the full value.
        if (size != null) goalValue = 100 * getPaws() / size.goal();
        return goalValue >= 100;
    }

    /** Daily goal
     * @return %
     */
    public int getGoalValue() {
        int goalValue = 0;
        Beacon.Size size = mBeacon.getSize();
        if (size != null) goalValue = 100 * getPaws() / size.goal();
        // Same percentage as isDailyGoalAchieved, capped at 100 for display; 0 when the beacon has
        // no size.
        return goalValue <= 100 ? goalValue : 100;
    }

    /**
     * Return time in format "hh:mm"
     * @param miliseconds duration in miliseconds
     * @return string with correct time
     */
    private String toHourMinute(long miliseconds) {
        // Minutes are the remainder after whole hours, e.g. 5,400,000 ms gives 1 hour and 90 - 60
        // = 30 minutes, shown as "01:30"; hours are not capped at 24.
        return String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(miliseconds),
                TimeUnit.MILLISECONDS.toMinutes(miliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(miliseconds)));
    }

    /**
     * @return true for toda data
     */
    public boolean isToday() {
        return DateUtils.isToday(getDate());
    }

    public void setPeriod(Period period) {
        mPeriod = period;
    }

    public void setSource(Source source) {
        mSource = source;
    }

    /**
     * @return start time for activity
     */
    public Date getStatTs() {
        return mStartTime;
    }

    /**
     * @return end time for activity
     */
    public Date getEndTs() {
        return mEndTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mDate);
        sb.append(" - ");
        sb.append("Walking: ");
        // Nullable column, so a row loaded from the database may hold null here despite the 0
        // default.
        if (mWalkingTime != null) {
            sb.append(DateUtils.getDurationBreakdown(mWalkingTime));
        } else {
            sb.append(mWalkingTime);
        }
        sb.append(", ");
        sb.append("Resting: ");
        if (mRestingTime != null) {
            sb.append(DateUtils.getDurationBreakdown(mRestingTime));
        } else {
            sb.append(mRestingTime);
        }
        sb.append(", ");
        sb.append("Distance: ").append(mDistance).append(", ");
        sb.append("Paws: ").append(mPawsWalked).append(", ");
        sb.append("Calories: ").append(mCalories);
        return sb.toString();
    }

    public enum Period {
        UNDEFINED,MINUTE,HOUR,DAY,WEEK,YEAR
    }

    public enum Source {
        UNDEFINED,ALL,WALK,OFFLINE_DATA
    }
}
