package com.torsatia.android.findsterduo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Calendar helpers; days are counted in the device's time zone.
 */
public final class DateUtils {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private DateUtils() {
    }

    /**
     * @return now moved by the given number of days (negative for the past)
     */
    public static Date getDate(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return c.getTime();
    }

    /**
     * @return {hour of day, minute} of the given time, e.g. {18, 0} for 18:00
     */
    public static long[] getHourMinFromTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new long[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    /**
     * @return midnight at the start of the date's day
     */
    public static Date zeroTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A duration as hours and minutes, e.g. 4,800,000 ms gives "01:20".
     */
    public static String getDurationBreakdown(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    public static boolean isToday(long millis) {
        return isToday(new Date(millis));
    }

    public static boolean isToday(Date date) {
        return daysBetween(new Date(), date) == 0;
    }

    /**
     * @return calendar days from first to second, negative when second is earlier
     */
    public static int daysBetween(Date first, Date second) {
        return (int) Math.round((zeroTime(second).getTime() - zeroTime(first).getTime()) / (double) DAY);
    }

    /**
     * Group name of a past date: "Today", "Yesterday", else the date, e.g. "Mon, 5 Jan 2026".
     */
    public static String relativeDayAgo(Date date) {
        int days = daysBetween(date, new Date());
        if (days == 0) return "Today";
        if (days == 1) return "Yesterday";
        return new SimpleDateFormat("EEE, d MMM yyyy", Locale.US).format(date);
    }

    /**
     * Age of a past date, e.g. "just now", "5 min ago", "3 h ago", "2 days ago".
     */
    public static String timeAgo(Date date) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - date.getTime());
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        if (minutes < 24 * 60) return (minutes / 60) + " h ago";
        long days = minutes / (24 * 60);
        return days == 1 ? "1 day ago" : days + " days ago";
    }

    /**
     * @return whole years from first to last, as for an age
     */
    public static int getDiffYears(Calendar first, Calendar last) {
        return getDiffMonths(first, last) / 12;
    }

    /**
     * @return whole months from first to last; a month counts once its day of month is reached
     */
    public static int getDiffMonths(Calendar first, Calendar last) {
        int months = (last.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12
                + last.get(Calendar.MONTH) - first.get(Calendar.MONTH);
        if (last.get(Calendar.DAY_OF_MONTH) < first.get(Calendar.DAY_OF_MONTH)) months--;
        return months;
    }
}
