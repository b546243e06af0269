/*
 * Checks DateUtils' duration text, local hour and minute, day counting, relative day labels and
 * whole month and year differences. Every test runs with the default time zone set to
 * Europe/Berlin and restores the earlier zone afterwards, because these helpers work in local time
 * and the daylight saving case depends on that zone.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateRulesTest {

    private TimeZone saved;

    @Before
    public void berlin() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static Date at(int year, int month, int day, int hour, int minute) {
        // Takes a one-based month and converts it to Calendar's zero-based month.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
    }

    private static Calendar cal(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day);
    }

    @Test
    public void durationShowsHoursAndMinutes() {
        assertEquals("00:00", DateUtils.getDurationBreakdown(0L));
        // Seconds are dropped, so 80 minutes 59 seconds shows as 01:20.
        assertEquals("01:20", DateUtils.getDurationBreakdown(80 * 60_000L + 59_000L));
        // Hours do not wrap at a day: 25 hours 5 minutes shows as 25:05.
        assertEquals("25:05", DateUtils.getDurationBreakdown((25 * 60 + 5) * 60_000L));
    }

    @Test
    public void hourAndMinuteAreReadInLocalTime() {
        assertArrayEquals(new long[]{7, 5}, DateUtils.getHourMinFromTime(at(2026, 3, 1, 7, 5).getTime()));
    }

    @Test
    public void daysCountCalendarDaysAcrossDaylightSaving() {
        Date zero = DateUtils.zeroTime(at(2026, 3, 29, 23, 59));
        assertEquals(at(2026, 3, 29, 0, 0), zero);
        // 29 March 2026 has 23 hours in Berlin
        assertEquals(1, DateUtils.daysBetween(at(2026, 3, 29, 23, 0), at(2026, 3, 30, 0, 30)));
        assertEquals(0, DateUtils.daysBetween(at(2026, 3, 29, 0, 0), at(2026, 3, 29, 23, 59)));
        // Going from the later time to the earlier one makes the count negative: three calendar
        // days, though only 2.5 days elapse.
        assertEquals(-3, DateUtils.daysBetween(at(2026, 4, 2, 8, 0), at(2026, 3, 30, 20, 0)));
    }

    @Test
    public void todayAndYesterdayAreRecognised() {
        assertTrue(DateUtils.isToday(System.currentTimeMillis()));
        assertFalse(DateUtils.isToday(DateUtils.getDate(-1)));
        assertEquals("Today", DateUtils.relativeDayAgo(new Date()));
        assertEquals("Yesterday", DateUtils.relativeDayAgo(DateUtils.getDate(-1)));
        // The extra second keeps the gap past the five-minute mark.
        assertEquals("5 min ago", DateUtils.timeAgo(new Date(System.currentTimeMillis() - 5 * 60_000L - 1000)));
    }

    @Test
    public void ageCountsWholeMonthsAndYears() {
        assertEquals(0, DateUtils.getDiffYears(cal(2025, 6, 15), cal(2026, 6, 14)));
        // One day short of a year is 0 years and 11 months.
        assertEquals(11, DateUtils.getDiffMonths(cal(2025, 6, 15), cal(2026, 6, 14)));
        assertEquals(1, DateUtils.getDiffYears(cal(2025, 6, 15), cal(2026, 6, 15)));
        assertEquals(7, DateUtils.getDiffMonths(cal(2025, 11, 30), cal(2026, 6, 30)));
        // A month counts only once its day of month is reached, so ending one day before the 30th
        // gives 6 rather than 7.
        assertEquals(6, DateUtils.getDiffMonths(cal(2025, 11, 30), cal(2026, 6, 29)));
    }
}
