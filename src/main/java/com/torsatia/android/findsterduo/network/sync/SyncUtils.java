/*
 * Holds the provider authority and the content URIs built from it, and starts, triggers or stops
 * account sync through AccountSyncJob and the sync framework.
 */
package com.torsatia.android.findsterduo.network.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.net.Uri;

import com.evernote.android.job.JobManager;
import com.torsatia.android.findsterduo.jobs.AccountSyncJob;

/**
 * Content URIs of the sync provider and the account sync schedule.
 */
public class SyncUtils {

    public static final String AUTHORITY = "com.torsatia.android.findsterduo.provider";
    public static final Uri HUB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hub");
    public static final Uri BEACON_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/beacon");
    public static final Uri FENCE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fence");

    public static void setSyncAccount(Account account) {
        // A value of 1 marks the account as syncable for this authority, and the next call lets
        // the framework sync it automatically.
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
    }

    /** Starts the periodic sync unless one is already queued. */
    public static void StartRefresh() {
        // Checking JobManager for pending requests with the job's tag stops repeated calls from
        // queueing a second periodic job.
        if (JobManager.instance().getAllJobRequestsForTag(AccountSyncJob.TAG).isEmpty()) {
            AccountSyncJob.scheduleJob(false);
        }
    }

    /** Syncs in a few seconds. */
    public static void TriggerRefresh() {
        AccountSyncJob.scheduleJob(true);
    }

    public static void StopRefresh() {
        AccountSyncJob.stopSync();
    }
}
