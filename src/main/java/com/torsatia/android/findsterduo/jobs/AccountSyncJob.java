/*
 * Keeps an account sync repeating in the background: each run calls SyncAdapter.sync and then
 * schedules the next run five minutes out. scheduleJob cancels any pending request with this tag
 * before adding one, and stopSync cancels them, which ends the chain.
 */
package com.torsatia.android.findsterduo.jobs;

import android.content.SyncResult;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.sync.SyncAdapter;

import org.joda.time.DateTime;

public class AccountSyncJob extends Job {
    public static final String TAG = "AccountSyncJob";

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        Log.d(TAG, "AccountSyncJob will start...");
        SyncAdapter syncAdapter = new SyncAdapter(getContext());
        syncAdapter.sync(new SyncResult(), false);
        // Rescheduling follows every run, whatever the sync did, and this is what makes the job
        // recur.
        scheduleJob(false);
        return Result.SUCCESS;
    }

    public static void stopSync() {
        JobManager.instance().cancelAllForTag(TAG);
    }

    public static void scheduleJob(boolean short_delay) {
        JobManager jobManager = JobManager.instance();
        if (jobManager.getAllJobRequestsForTag(TAG).size() != 0) {
            jobManager.cancelAllForTag(TAG);
        }
        if (jobManager.getAllJobRequestsForTag(TAG).size() == 0) {
            JobRequest.Builder builder = new JobRequest.Builder(TAG)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true);
            final DateTime dateTime = new DateTime();
            // The delay is relative to now: 5,000 ms when short_delay is set, otherwise 300,000
            // ms.
            final DateTime start = (short_delay) ? dateTime.plusSeconds(5) : dateTime.plusMinutes(5);
            long due = start.getMillis() - dateTime.getMillis();
            // Equal bounds pin the run to that one offset, held back while no network is
            // connected.
            builder.setExecutionWindow(due, due);
            builder.build().scheduleAsync();
        }
    }
}
