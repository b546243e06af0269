/*
 * Downloads the online assist file on a background job and chains the next download off the
 * result. The job is its own download listener: a finished download posts an app event and
 * schedules from the stored time to refresh, while a failed one schedules a retry. Scheduling goes
 * on only while getBeaconsOwnedByMe returns beacons; with none, it cancels any pending request.
 */
package com.torsatia.android.findsterduo.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DownloadOnlineAssistJob extends Job implements onDownloadFileStatusChanged {
    public static final String TAG = "DownloadOnlineAssistJob";

    @Override
    protected Result onRunJob(Params params) {
        // The returned result does not depend on the download; its outcome arrives through the
        // callbacks below.
        RestClient.instance().getAssistFile(true, this);
        return Result.SUCCESS;
    }

    /**
     * Start and progress events are ignored; only the two end states drive scheduling.
     */
    @Override
    public void downloadStarted() {}

    @Override
    public void downloadProgressUpdate(int percent) {}

    @Override
    public void downloadFinished(String path) {
        EventBus.postEvent("trigger.event.app.assist.downloaded");
        scheduleJob(false);
    }

    @Override
    public void downloadFinishedWithError(String url) {
        scheduleJob(true);
    }

    public static void scheduleJob() {
        scheduleJob(false);
    }

    private static void scheduleJob(boolean with_error) {
        JobManager jobManager = JobManager.instance();
        List<Beacon> beaconList =  Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeaconsOwnedByMe();

        if (beaconList.isEmpty()) {
            cancelJob();
        } else {
            GnssPreferences gnssPreferences = new GnssPreferences();
            // The count is zeroed after cancelling, so a fresh request is built without asking the
            // manager again; otherwise a pending request stays in place, even after an error.
            int jobRequest = jobManager.getAllJobRequestsForTag(TAG).size();
            if (jobRequest != 0 && gnssPreferences.needFetchNewOnlineAssist()) {
                jobManager.cancelAllForTag(TAG);
                jobRequest = 0;
            }
            if (jobRequest == 0) {
                JobRequest.Builder builder = new JobRequest.Builder(TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setRequirementsEnforced(true);
                final DateTime dateTime = new DateTime(DateTimeZone.UTC);
                final DateTime ttr = new DateTime(gnssPreferences.getTimeToRefresh(), DateTimeZone.UTC);
                Log.i(TAG, "Schedule Assist download - TTR = " + ttr.toString() + ", Now = " + dateTime.toString());
                long due;
                // When a fetch is needed now, the delay is 0 ms, which is raised to 5,000 ms
                // below, or 60,000 ms after an error; otherwise it is the time left until the
                // refresh point, for example 7,200,000 ms for one two hours ahead.
                if (gnssPreferences.needFetchNewOnlineAssist()) {
                    due = ((with_error)? 60000 : 0);
                } else {
                    due = ttr.getMillis() - dateTime.getMillis();
                }
                // A refresh time that has already passed also lands here and becomes a 5 s run.
                if (due <= 0) {
                    due = 5000;
                }
                builder.setExecutionWindow(due, due);
                builder.build().scheduleAsync();
            }
        }
    }

    public static void cancelJob() {
        JobManager.instance().cancelAllForTag(TAG);
    }
}
