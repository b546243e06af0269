/*
 * Holds one date of the picker strip with a fixed has-data flag and a changeable selection flag,
 * and formats the day of the month and the upper-cased short weekday for display; isToday compares
 * calendar dates in the date's own zone.
 */
package com.torsatia.android.findsterduo.helper.horizontalpicker;

import org.joda.time.DateTime;

/**
 * One cell of the day strip.
 */
public class Day {

    private final DateTime date;
    private final boolean hasData;
    private boolean selected;

    public Day(DateTime date) {
        this(date, false);
    }

    public Day(DateTime date, boolean hasData) {
        this.date = date;
        this.hasData = hasData;
    }

    public DateTime getDate() {
        return date;
    }

    /**
     * Day of the month, e.g. "14".
     */
    public String getDay() {
        return String.valueOf(date.getDayOfMonth());
    }

    /**
     * Short weekday in capitals, e.g. "MON".
     */
    public String getWeekDay() {
        return date.dayOfWeek().getAsShortText().toUpperCase();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasData() {
        return hasData;
    }

    public boolean isToday() {
        // Compares local dates, not instants, and takes "now" in the same zone as the date, so any
        // time of day on today's date counts as today.
        return date.toLocalDate().equals(new DateTime(date.getZone()).toLocalDate());
    }
}
