/*
 * Shows a daily reminder notification at the time set in Preferences. scheduleJob places one exact
 * request for the next occurrence of that time, but only when reminders are enabled and none is
 * pending. Each run checks activity and then schedules the following day, so the job repeats until
 * reminders are turned off or cancelJob runs. rescheduleJob cancels first so that a changed time
 * takes effect.
 */
package com.torsatia.android.findsterduo.jobs;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.NotificationUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.droidparts.Injector;

public class ReminderJob extends Job {
    public static final String TAG = "ReminderJob";
    // In milliseconds
    private static final long WALKING_TIME_THRESHOLD = 5 * 60 * 1000;

    @Override
    protected Result onRunJob(Params params) {
        Log.d(TAG, "onRunJob: Job started at " + new Date().toString());
        executeJob(params);

        Log.d(TAG, "onRunJob: ended at " + new Date().toString());
        // If reminders were turned off in the meantime, scheduleJob returns at once and the chain
        // stops.
        scheduleJob();
        return Result.SUCCESS;
    }

    /**
     * Cancelling first is needed because scheduleJob leaves an existing pending request untouched.
     */
    public static void rescheduleJob() {
        JobManager.instance().cancelAllForTag(TAG);
        scheduleJob();
    }

    public static void cancelJob() {
        JobManager.instance().cancelAllForTag(TAG);
    }

    public static void scheduleJob() {
        Preferences preferences = new Preferences();
        if (!preferences.isNotificationDailyReminderEnable()) {
            return;
        }
        JobManager jobManager = JobManager.instance();
        // totalJobs is only logged; the decision rests on pending requests alone.
        int totalJobs = jobManager.getAllJobsForTag(TAG).size();
        int totalJobRequests = jobManager.getAllJobRequestsForTag(TAG).size();

        Log.d(TAG, "scheduleJob: There are " + totalJobs + " running and " + totalJobRequests + " requests already");
        if (totalJobRequests == 0) {
            long[] hourMin = DateUtils.getHourMinFromTime(preferences.getDailyReminderTime());
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.set(Calendar.HOUR_OF_DAY, (int) hourMin[0]);
            target.set(Calendar.MINUTE, (int) hourMin[1]);
            target.set(Calendar.SECOND, 0);

            long due = target.getTimeInMillis();
            long current = now.getTimeInMillis();

            // A time equal to or before now moves to tomorrow. Example: with the reminder at 09:00
            // and now at 10:15, the target is 09:00 the next day and due becomes 81,900,000 ms (22
            // h 45 min).
            if (due <= current) {
                //add a day
                target.add(Calendar.DATE, 1);
                due = target.getTimeInMillis();
            }
            due -= current;

            new JobRequest.Builder(TAG)
                    .setExact(due)
                    .build()
                    .schedule();
        }
    }

    private void executeJob(Params params) {
        Context context = Injector.getApplicationContext();
        BeaconDataManager beaconDataManager = Injector.getDependency(context, BeaconDataManager.class);
        List<Beacon> beaconList = beaconDataManager.getBeaconsOwnedByMe();

        // The reminder is skipped when no beacon is owned, when any owned beacon is connected, or
        // when any of them has met today's goal.
        if (beaconList.size() < 1) {
            Log.d(TAG, "No Findster to remind");
            return;
        }
        for (Beacon beacon : beaconList) {
            if (beacon.isConnected()) {
                Log.d(TAG, String.format("%s id connected.", beacon.getName()));
                return;
            }
        }
        ActivityDataManager activityDataManager = Injector.getDependency(context, ActivityDataManager.class);
        boolean goal_achieved = false;
        boolean min_walking_reached = false;
        // Beacons without activity data for today are skipped; walking time from any beacon that
        // missed its goal can set min_walking_reached.
        for (Beacon beacon : beaconList) {
            ActivityData activityData = activityDataManager.getActivityForDay(beacon, new Date());
            if (activityData == null) {
                continue;
            }
            if (activityData.isDailyGoalAchieved()) {
                goal_achieved = true;
                continue;
            }
            if (activityData.getWalkingTime() >= WALKING_TIME_THRESHOLD) {
                min_walking_reached = true;
            }
        }
        if (goal_achieved) {
            Log.d(TAG, "Goal achieved.");
            return;
        }
        String[] reminders;
        String description;
        // At least five minutes of walking picks the goal reminder set, and less picks the walk
        // reminder set.
        if (min_walking_reached) {
            reminders = ResourceUtils.getStringArray(R.array.daily_goal_reminder);
            description = ResourceUtils.getString(R.string.daily_goal_reminder_description);
        } else {
            reminders = ResourceUtils.getStringArray(R.array.daily_walk_reminder);
            description = ResourceUtils.getString(R.string.daily_walk_reminder_description);
        }
        // nextInt needs a positive bound, so both string arrays must be non-empty.
        int random = new Random().nextInt(reminders.length);
        NotificationUtils.showReminder(reminders[random], description, NotificationType.DAILY_REMINDER);
        Log.d(TAG, reminders[random]);
    }
}
