/*
 * Schedules and runs a background fetch of the offline assist file through RestClient. A pending
 * request is replaced only when GnssPreferences says a new file is needed; otherwise it is kept as
 * it is. Running the job does not reschedule it, so the next run depends on another scheduleJob
 * call.
 */
package com.torsatia.android.findsterduo.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DownloadOfflineAssistJob extends Job {
    public static final String TAG = "DownloadOfflineAssistJob";

    @Override
    protected Result onRunJob(Params params) {
        RestClient.instance().getAssistOffline(null);
        // Success is reported without looking at the outcome of the fetch.
        return Result.SUCCESS;
    }

    public static void scheduleJob() {
        JobManager jobManager = JobManager.instance();
        GnssPreferences gnssPreferences = new GnssPreferences();

        if (jobManager.getAllJobRequestsForTag(TAG).size() != 0 && gnssPreferences.needFetchNewOfflineAssistFile()) {
            jobManager.cancelAllForTag(TAG);
        }
        if (jobManager.getAllJobRequestsForTag(TAG).size() == 0) {
            JobRequest.Builder builder = new JobRequest.Builder(TAG)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true);
            final DateTime dateTime = new DateTime(DateTimeZone.UTC);
            // Example: at 14:30 UTC with no file needed, start is 00:05:00.000 UTC the next day,
            // so due is 34,500,000 ms; when a file is needed, due is 5,000 ms.
            final DateTime start = ((gnssPreferences.needFetchNewOfflineAssistFile()) ? dateTime.plusSeconds(5) : dateTime.plusDays(1).withHourOfDay(0).withMinuteOfHour(5).withSecondOfMinute(0).withMillisOfSecond(0));
            long due = start.getMillis() - dateTime.getMillis();
            builder.setExecutionWindow(due, due);
            builder.build().scheduleAsync();
        }
    }
}
