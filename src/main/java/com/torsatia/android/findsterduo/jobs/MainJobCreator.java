/*
 * Turns a job tag into a new instance of the matching Job class when the job library asks for one.
 */
package com.torsatia.android.findsterduo.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MainJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case ReminderJob.TAG:
                return new ReminderJob();
            case DownloadOfflineAssistJob.TAG:
                return new DownloadOfflineAssistJob();
            case DownloadOnlineAssistJob.TAG:
                return new DownloadOnlineAssistJob();
            case AccountSyncJob.TAG:
                return new AccountSyncJob();
            default:
                // Null tells the job library that this creator cannot build the tag.
                return null;
        }
    }
}
