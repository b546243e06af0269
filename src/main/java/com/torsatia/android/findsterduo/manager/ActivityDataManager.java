/*
 * Stores and computes per-beacon activity totals (paws, walking and resting time, distance,
 * calories) as ActivityData rows through a droidparts EntityManager. Every daily lookup ends in
 * the string-date query, which matches one beacon, a yyyy-MM-dd date, the DAY period and the ALL
 * source. Today, day offsets and the weekly sum are all built on that query. processEntries turns
 * a list of HistoryEntry into a new ActivityData that is not saved here, choosing the V1 or V2
 * algorithm by firmware version. processActivityForOldDevices instead loads the history itself,
 * writes the result back and may show a daily-goal notification. Calories are always weight × 1.1
 * × distance / 1000, truncated to int.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.NotificationUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.droidparts.Injector;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class ActivityDataManager extends EntityManager<ActivityData> {

    public ActivityDataManager(Context context) {
        super(ActivityData.class, context);
    }

    /**
     * Offset 0 means the current calendar day. When no row is stored, a new ActivityData for the
     * beacon dated now is returned instead and is not persisted here, so callers never get null.
     */
    public ActivityData getActivityForToday(Beacon b) {
        ActivityData data = getActivityForDay(b, 0);
        return data == null ? new ActivityData(b, new Date()) : data;
    }

    /**
     * Returns null for a null beacon or when no row matches. The date text must use the same
     * yyyy-MM-dd form the Date overload produces, or nothing will match.
     */
    public ActivityData getActivityForDay(Beacon b, String date) {
        if (b == null) {
            return null;
        }

        Where w = new Where("beacon", Is.EQUAL, b)
                .and("date", Is.EQUAL, date)
                .and("period", Is.EQUAL, ActivityData.Period.DAY)
                .and("source", Is.EQUAL, ActivityData.Source.ALL);

        Select<ActivityData> select = select().where(w);
        // Reads only when at least one row matches; if several match, readFirst takes the first.
        if (select.count() > 0) {
            return readFirst(select);
        }
        return null;
    }

    public ActivityData getActivityForDay(Beacon b, Date date) {
        if (date == null) {
            return null;
        }

        // Locale.US keeps the year, month and day digits in ASCII whatever the device locale is,
        // so the text matches the stored column.
        return getActivityForDay(b, new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(date));
    }

    /**
     * The offset is in days from now on the default-time-zone Calendar, so -1 gives yesterday and
     * 1 gives tomorrow.
     */
    public ActivityData getActivityForDay(Beacon b, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return getActivityForDay(b, cal.getTime());
    }

    /**
     * Starts at Monday 00:00 of the current Joda week and steps one day until the day start is no
     * longer before now. On a Wednesday this sums Monday, Tuesday and Wednesday, and days without
     * a row add nothing. The result comes from the no-argument constructor and is never saved.
     */
    public ActivityData getWeeklyActivity(Beacon beacon) {
        ActivityData weekly = new ActivityData();
        DateTime date = new DateTime()
                .withDayOfWeek(DateTimeConstants.MONDAY)
                .withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
        while (date.isBeforeNow()) {
            ActivityData a = getActivityForDay(beacon, date.toDate());
            if (a != null) {
                weekly.setWalkingTime(weekly.getWalkingTime() + a.getWalkingTime());
                weekly.setRestingTime(weekly.getRestingTime() + a.getRestingTime());
                weekly.setDistance(weekly.getDistance() + a.getDistance());
                weekly.setPaws(weekly.getPaws() + a.getPaws());
                weekly.setCalories(weekly.getCalories() + a.getCalories());
            }
            date = date.plusDays(1);
        }

        return weekly;
    }

    /**
     * Searches every row of the beacon, whatever its period or source, keeps only those with
     * distance over 300, sorts by distance descending and takes the single highest.
     */
    public ActivityData getLongestWalkData(Beacon b) {
        if (b == null) {
            return null;
        }
        Where w = new Where("beacon", Is.EQUAL, b)
                .and("distance", Is.GREATER, 300);
        return readFirst(select().where(w).orderBy("distance", false).limit(1));
    }

    /**
     * A null cutoff is replaced by DateUtils.getDate(-30). Every row whose end_time is before the
     * cutoff is deleted, whatever its beacon, and the result is true only if at least one row
     * went.
     */
    public boolean deleteOldEntries(Date date) {
        if (date == null) {
            date = DateUtils.getDate(-30);
        }

        int deleted = super.delete(readAll(select().where("end_time", Is.LESS, date)));
        return deleted > 0;
    }

    public ActivityData processActivityForOldDevices(Beacon b, Date from) {

        // Needs a size, for the paws factor and goal, and a positive weight, for calories. Only
        // model 0 is processed; every other model returns null.
        if (b == null || b.getSize() == null || b.getWeight() <= 0) {
            return null;
        }

        if (b.getModel() == 0) {
            return processModel0Activity(b, from);
        }

        return null;
    }

    /**
     * Adds the counters of yesterday into today in place and returns the same today object;
     * yesterday is left unchanged, and neither argument may be null.
     */
    public ActivityData sumActivity(ActivityData today, ActivityData yesterday) {
        today.setPaws(today.getPaws() + yesterday.getPaws());
        today.setWalkingTime(today.getWalkingTime() + yesterday.getWalkingTime());
        today.setRestingTime(today.getRestingTime() + yesterday.getRestingTime());
        today.setDistance(today.getDistance() + yesterday.getDistance());
        today.setCalories(today.getCalories() + yesterday.getCalories());

        return today;
    }

    public ActivityData processEntries(Beacon b, List<HistoryEntry> list) {

        // The list must be non-null and hold at least two entries, because the algorithms measure
        // gaps between entries.
        if (b == null || b.getSize() == null || b.getWeight() <= 0 || list.size() < 2) {
            return null;
        }

        // Firmware at or above 2.0.0 uses V2: "2.1.0" goes to V2 and "1.9.3" to V1.
        if (VersionUtils.compareVersion(b.getFwVersion(), "2.0.0") >= 0) {
            return processEntriesV2(b, list);
        }

        return processEntriesV1(b, list);
    }

    /**
     * Must run before the new totals are written, because activity.getPaws() is read as the stored
     * count and paws as the new one. It fires only on crossing the goal: with goal 5000, stored
     * 4800 and new 5100 it notifies, but with stored 5100 it does not. A stored count of 0 returns
     * early, so the first update of a day never notifies. Only records dated today on beacons that
     * are not shared are checked, and the title is a random entry from the daily_goal array.
     */
    private void checkDailyGoal(Beacon b, ActivityData activity, int paws) {
        // Notify if daily goal is achieved
        Date date = activity.getDate();
        if (date != null
                && DateUtils.isToday(date.getTime())
                && !b.isShared()) {

            int goal = b.getSize().goal();
            if (activity.getPaws() == 0) {
                return;
            }
            if (activity.getPaws() < goal && paws >= goal) {
                String[] quotes = ResourceUtils.getStringArray(R.array.daily_goal);
                String description = ResourceUtils.getString(R.string.daily_goal_description);
                String title = quotes[new Random().nextInt(quotes.length)];
                NotificationUtils.showReminder(title, description, NotificationType.DAILY_REMINDER);

                AnalyticsTrackers.getInstance().trackEvent("findster", "daily_goal_achieved");
                Log.d("Beacon", "Goal Achieved!!");
            }
        }
    }

    public ActivityData processActivity(Beacon beacon, LL start,
                                        LL end, int paws) {

        ActivityData result = new ActivityData();
        // The beacon must be non-null. Without a size or a positive weight, an all-zero result is
        // returned.
        if (beacon.getSize() == null || beacon.getWeight() <= 0) {
            return result;
        }

        int totalPaws = 0;
        int distance = 0;
        long walkingTime = 0;
        long restingTime = 0;

        // Treats the call as one 10-second sample, credited wholly to walking when any paws were
        // seen and wholly to resting otherwise.
        if (paws > 0) {
            walkingTime = 10000L;
            double d;
            if (MapUtils.isLLValid(start)
                    && MapUtils.isLLValid(end)) {
                d = SphericalUtil.computeDistanceBetween(start, end);

                // Discard distances above the plausible maximum speed
                double speed = 3.2;

                // Calculate interval in seconds
                long interval = 10000L / 1000;
                // For 10 s this threshold is 10 × 3.2 + 35.7 = 67.7 m, so a GPS jump of 80 m
                // counts as 0.
                double threshold = interval * speed + 35.7;

                if (d > threshold) {
                    d = 0;
                }
            } else {
                // With no valid pair of locations, distance comes from paws using int division: 25
                // paws with factor 2 gives 12. This branch skips the threshold check.
                d = paws / beacon.getSize().pawsFactor();
            }
            // The compound assignment truncates the double into the int distance, so 12.9 m adds
            // 12.
            distance += d;
            totalPaws += paws;
        } else {
            restingTime = 10000L;
        }


        // Calculate calories
        int kcal = (int) (beacon.getWeight() * 1.1 * distance * 0.001f);


        // Calories use the formula above: weight 20 and distance 67 give 20 × 1.1 × 67 × 0.001 =
        // 1.47, stored as 1.
        result.setPaws(totalPaws);
        result.setWalkingTime(walkingTime);
        result.setRestingTime(restingTime);
        result.setDistance(distance);
        result.setCalories(kcal);

        return result;
    }

    /**
     * Walks consecutive pairs of entries: each active pair adds distance, the paws of the second
     * entry and the gap to walking time, and each idle pair adds the gap to resting time. The paws
     * of the first entry are counted, but the first entry adds no distance.
     */
    private ActivityData processEntriesV1(Beacon b, List<HistoryEntry> list) {
        int paws = 0;
        int distance = 0;
        long walkingTime = 0;
        long restingTime = 0;

        // Start with the paws of the first entry
        HistoryEntry first = list.get(0);
        paws += first.getPaws();

        HistoryEntry second;

        // Sum history entries to get paws/distance/walking time/resting time
        for (int i = 1; i < list.size(); ++i) {
            second = list.get(i);

            // Calculate duration from first entry to second entry, in whole seconds
            long duration = (long) ((second.getTimestamp().getTime() - first.getTimestamp().getTime()) / 1000L) * 1000L;

            // Skip entries 15 minutes or more apart
            if (duration < 15 * 60 * 1000) {
                // Activity above 0 marks the interval ending at the second entry as walking.
                if (second.getActivity() > 0) {
                    double dist;
                    if (MapUtils.isLLValid(first.getLocation())
                            && MapUtils.isLLValid(second.getLocation())) {
                        dist = SphericalUtil.computeDistanceBetween(first.getLocation(),
                                second.getLocation());
                    } else {
                        // Fallback distance from paws uses int division, and unlike
                        // processActivity it is still checked against the threshold below.
                        dist = second.getPaws() / b.getSize().pawsFactor();
                    }

                    // Discard distances above the plausible maximum speed
                    double speed = 3.2;

                    // Calculate interval in seconds
                    long interval = duration / 1000;
                    // A 60-second gap allows 60 × 3.2 + 35.7 = 227.7 m; anything longer is dropped
                    // to 0.
                    double threshold = interval * speed + 35.7;

                    if (dist > threshold) {
                        dist = 0;
                    }

                    distance += dist;
                    paws += second.getPaws();
                    walkingTime += duration;
                } else {
                    restingTime += duration;
                }
            }

            // Advances even after a gap that was skipped, so the next pair is measured from the
            // latest entry and not from before the gap.
            first = second;
        }

        // Calculate calories
        int kcal = (int) (b.getWeight() * 1.1 * distance * 0.001f);

        // The record spans the timestamps of the first and last entries in the list.
        ActivityData result = new ActivityData(b, list.get(0).getTimestamp(),
                list.get(list.size() - 1).getTimestamp());
        result.setPaws(paws);
        result.setWalkingTime(walkingTime);
        result.setRestingTime(restingTime);
        result.setDistance(distance);
        result.setCalories(kcal);

        return result;
    }

    /**
     * Uses two passes over the same list. Live entries, those not from offline, supply only
     * distance. Offline entries supply paws and walking and resting time. A list with no offline
     * entries therefore yields zero paws and zero time.
     */
    private ActivityData processEntriesV2(Beacon b, List<HistoryEntry> list) {
        int paws = 0;
        int distance = 0;
        long walkingTime = 0;
        long restingTime = 0;

        // Sum distance from live (non-offline) entries only
        HistoryEntry p = null, c;
        for (int i = 0; i < list.size(); ++i) {
            // Offline entries are skipped here and counted in the second pass.
            if (list.get(i).isFromOffline()) {
                continue;
            }

            // Store first valid as init only
            if (p == null) {
                p = list.get(i);

                // The first live entry has no predecessor, so if active it adds distance from its
                // own paws (int division) and then only becomes the baseline.
                if (p.getActivity() > 0) {
                    distance += p.getPaws() / b.getSize().pawsFactor();
                }
                continue;
            }

            // Get current
            c = list.get(i);

            // Calculate duration from previous entry to current entry
            double duration = c.getTimestamp().getTime() - p.getTimestamp().getTime();

            // Skip entries more than 15 minutes apart
            if (duration <= 15 * 60 * 1000) {
                if (c.getActivity() > 0) {
                    int newSteps;

                    // Use GPS distance when both locations are valid
                    if (MapUtils.isLLValid(p.getLocation())
                            && MapUtils.isLLValid(c.getLocation())) {
                        double d = SphericalUtil.computeDistanceBetween(
                                p.getLocation(), c.getLocation());
                        // The GPS distance is truncated to whole meters.
                        newSteps = (int) d;
                    } else {
                        newSteps = c.getPaws() / b.getSize().pawsFactor();
                    }

                    // Discard distances above the plausible maximum speed
                    double speed = 3.2;

                    // Calculate interval in seconds
                    double interval = duration / 1000.0;
                    // The interval keeps fractional seconds: 30.5 s allows 30.5 × 3.2 + 35.7 =
                    // 133.3 m.
                    double threshold = interval * speed + 35.7;

                    if (newSteps > threshold) {
                        newSteps = 0;
                    }

                    distance += newSteps;
                }
            }

            // Advances even when the gap was too long, so each gap is measured between
            // neighbouring live entries.
            p = c;
        }

        // Sum paws and times from offline entries only
        p = null;
        // Only offline entries are used here; paws of an offline entry after a gap over 15 minutes
        // are not added.
        for (HistoryEntry c1 : list) {
            if (!c1.isFromOffline()) {
                continue;
            }

            // Store first valid as init only
            if (p == null) {
                p = c1;

                paws += p.getPaws();
                if (p.getActivity() > 0) {
                    // The first offline entry has no previous timestamp, so it gets a fixed 300000
                    // ms of walking or resting time.
                    walkingTime += 5 * 60 * 1000; // Default to 5 minutes for first
                } else {
                    restingTime += 5 * 60 * 1000; // Default to 5 minutes for first
                }
                continue;
            }

            // Get current
            c = c1;

            // Calculate duration from previous entry to current entry
            long duration = c.getTimestamp().getTime() - p.getTimestamp().getTime();

            // Skip entries more than 15 minutes apart
            if (duration <= 15 * 60 * 1000) {
                paws += c.getPaws();
                if (c.getActivity() > 0) {
                    walkingTime += duration;
                } else {
                    restingTime += duration;
                }
            }

            p = c;
        }

        // Calculate calories
        int kcal = (int) (b.getWeight() * 1.1 * distance * 0.001f);

        ActivityData data = new ActivityData(b, list.get(0).getTimestamp(),
                list.get(list.size() - 1).getTimestamp());
        data.setPaws(paws);
        data.setWalkingTime(walkingTime);
        data.setRestingTime(restingTime);
        data.setDistance(distance);
        data.setCalories(kcal);

        return data;
    }

    @Deprecated
    private ActivityData processModel0Activity(Beacon b, Date from) {
        Context context = Injector.getApplicationContext();
        HistoryEntryManager historyManager = Injector.getDependency(context, HistoryEntryManager.class);
        List<HistoryEntry> list = historyManager.getAllEntries(b, from);
        int steps = 0;
        long walkingTime = 0;
        long restingTime = 0;

        if (list.size() < 2) {
            return null;
        }

        HistoryEntry first = list.get(0);
        HistoryEntry second;

        int offlineSteps = 0;
        // Offline paws are counted for every entry, the first included and entries after long gaps
        // included, because they are added before the gap check.
        if (first.isFromOffline()) {
            offlineSteps += first.getPaws();
        }
        for (int i = 1; i < list.size(); ++i) {
            second = list.get(i);
            // Math.abs makes the gap positive whatever the order of the two timestamps.
            long duration = Math.abs(second.getTimestamp().getTime() - first.getTimestamp().getTime());

            if (second.isFromOffline()) {
                offlineSteps += second.getPaws();
            }

            if (duration < 15 * 60 * 1000) {
                if (second.getActivity() > 0) {
                    if (MapUtils.isLLValid(second.getLocation())
                            && MapUtils.isLLValid(first.getLocation())) {
                        // GPS distance is added only when both locations are valid, with no speed
                        // threshold. The compound assignment truncates the running int sum after
                        // each addition.
                        steps += SphericalUtil.computeDistanceBetween(first.getLocation(),
                                second.getLocation());
                    }
                    walkingTime += duration;
                } else {
                    restingTime += duration;
                }
            }

            first = second;
        }

        // Add distance derived from offline paws
        steps += offlineSteps / b.getSize().pawsFactor();

        // Calculate calories
        int kcal = (int) (b.getWeight() * 1.1 * steps * 0.001f);

        // Stored paws are derived from the final distance and not from the entries: factor 2 and
        // 150 m give 300 paws.
        int paws = b.getSize().pawsFactor() * steps;
        // Update the stored daily activity, or create a new one
        ActivityData data = getActivityForDay(b, from);
        if (data == null) {
            data = new ActivityData(b, list.get(0).getTimestamp(),
                    list.get(list.size() - 1).getTimestamp());
        }
        // Runs before setPaws so it compares the stored paws with the new value.
        checkDailyGoal(b, data, paws);
        data.setDistance(steps);
        data.setWalkingTime(walkingTime);
        data.setRestingTime(restingTime);
        data.setCalories(kcal);
        data.setPaws(paws);
        // Persists the record, inserting it or updating the existing day row.
        createOrUpdate(data);

        return data;
    }
}
