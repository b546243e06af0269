/*
 * Merges per-day statistics from a remote list into the local history and activity stores on a
 * background thread. For each day it loads or creates a History, records the count of entries with
 * a position, and then loads or creates that day's ActivityData. For today it also processes local
 * history entries since the last sync and adds their totals into the stats before copying them
 * into the ActivityData. After every day is saved, the collected History list goes to the
 * callback; without a callback, an event is posted for today's data instead. start hands over the
 * list that run reads, so it must come first.
 */
package com.torsatia.android.findsterduo.helper;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.data.remote.RemoteDayStats;
import com.torsatia.android.findsterduo.interfaces.OnHistoryLoadedListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

public class ProcessActivityHelper implements Runnable {

    private final String TAG = getClass().getSimpleName();
    private List<RemoteDayStats> mRemoteDayStatsList;
    private Beacon mBeacon;
    private OnHistoryLoadedListener mCallback;

    /**
     * The callback may be null. In that case run posts a bus event for today instead of reporting
     * the history list.
     */
    public ProcessActivityHelper(Beacon beacon, OnHistoryLoadedListener callback) {
        mBeacon = beacon;
        mCallback = callback;
    }

    /**
     * Stores the list and runs the work on a new thread. start returns before anything is saved,
     * and run and the callback both execute on that thread.
     */
    public void start(List<RemoteDayStats> remoteDayStatsList) {
        mRemoteDayStatsList = remoteDayStatsList;
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Managers are looked up from the droidparts Injector on each run, not held in fields.
        Context applicationContext = Injector.getApplicationContext();
        HistoryManager historyManager = Injector
                .getDependency(applicationContext,
                        HistoryManager.class);
        ActivityDataManager activityDataManager = Injector
                .getDependency(applicationContext,
                        ActivityDataManager.class);

        List<History> historyList = new ArrayList<>();

        for (RemoteDayStats stats : mRemoteDayStatsList) {

            History history = historyManager
                    .getHistoryForDay(mBeacon,
                            stats.day, stats.month, stats.year);

            // A day with no stored history gets a new History built from the stats' day, month and
            // year.
            if (history == null) {
                history = new History(mBeacon, stats.day,
                        stats.month, stats.year);
            }

            // A changed entry count marks the history as not updated, while an equal count leaves
            // the flag as it was. For example, a stored 12 against a remote 15 clears the flag,
            // and the count then becomes 15.
            if (history.getNumEntries() != stats.getNumEntriesWithPosition()) {
                history.setUpdated(false);
            }

            history.setNumEntries(stats.getNumEntriesWithPosition());

            historyManager.createOrUpdate(history);

            // Store History for Callback
            historyList.add(history);

            ActivityData existingActivity = activityDataManager
                    .getActivityForDay(mBeacon, stats.date);

            // The activity is looked up by stats.date, while the history above is looked up by
            // day, month and year. A missing activity is created fresh for the day.
            if (existingActivity == null) {
                existingActivity = new ActivityData(mBeacon,
                        stats.day, stats.month, stats.year);
            }

            // If day is "today", look for new activity data entries
            if (existingActivity.isToday()) {
                // Only today's record gets local entries merged in. Other days take the remote
                // totals unchanged.
                HistoryEntryManager historyEntryManager = Injector
                        .getDependency(applicationContext,
                                HistoryEntryManager.class);

                // Asks for this beacon's entries between the stats' last sync time and the current
                // time.
                List recentEntries = historyEntryManager
                        .getEntriesBetween(mBeacon, stats.getLastSyncedAt(),
                                new Date());

                Log.d(TAG, "Last Sync: " + stats.getLastSyncedAt() + ", Now: " + new Date()
                        + ", Entries: " + recentEntries.size());

                ActivityData newActivity = activityDataManager
                        .processEntries(mBeacon, recentEntries);

                // The increments change the RemoteDayStats object in the caller's list, so its
                // totals include the local data afterwards. For example, a remote distance of 1000
                // plus a processed distance of 250 gives 1250, which is then copied below.
                if (newActivity != null) {
                    stats.incrementDistance(newActivity.getDistance());
                    stats.incrementPaws(newActivity.getPaws());
                    stats.incrementCalories(newActivity.getCalories());
                    stats.incrementWalkingTime(newActivity.getWalkingTime());
                    stats.incrementRestingTime(newActivity.getRestingTime());
                    Log.d(TAG, "Activity Processed: " + newActivity.toString());
                }
            }

            // Update existing
            existingActivity.setDistance(stats.getDistance());
            existingActivity.setCalories(stats.getCalories());
            existingActivity.setPaws(stats.getPaws());
            existingActivity.setWalkingTime(stats.getWalkingTime());
            existingActivity.setRestingTime(stats.getRestingTime());

            // Saves the merged totals; for today these include the local increments added above.
            activityDataManager
                    .createOrUpdate(existingActivity);

            if (existingActivity.isToday()) {
                Log.d(TAG, "Today's Data: " + existingActivity.toString());
                // Posts a per-day event only when there is no callback. With a callback, the
                // single success call after the loop replaces it.
                if(mCallback == null)
                    EventBus.postEvent("trigger.event.findster.statistics_updated", mBeacon);
            }
        }

        // Runs on the worker thread after all days are saved, with histories in the order of the
        // remote list. An empty input list yields an empty history list.
        if (mCallback != null) {
            mCallback.onHistoryLoadedSuccess(historyList);
        }
    }
}
