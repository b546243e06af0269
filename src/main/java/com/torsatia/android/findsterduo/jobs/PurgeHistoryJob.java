/*
 * Declares a job under its own tag whose run reports success at once and whose scheduling method
 * places no request.
 */
package com.torsatia.android.findsterduo.jobs;

import com.evernote.android.job.Job;

public class PurgeHistoryJob extends Job {
    public static final String TAG = "PurgeHistoryJob";
    private static final Integer PERIOD_DAYS = 2;

    @Override
    protected Result onRunJob(Params params) {
        // Currently not used !!!
        return Result.SUCCESS;
    }

    public static void scheduleJob() {
        // Purging is currently disabled
    }
}
