/*
 * Tracks walk sessions per beacon and reports walk starts and stops to analytics.
 * createOrUpdateSession extends the latest session, or opens a new one when there is none or the
 * latest has ended. endWalk closes the latest open session, sends a stop event with its stats and
 * passes it to the beacon's walk stats helper. The latest session is always the row with the
 * newest end timestamp, and every extension moves that timestamp to now.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.helper.WalkStatsHelper;

import java.util.Date;
import java.util.Map;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

public class WalkDataManager extends EntityManager<WalkData> {

    public WalkDataManager(Context context) {
        super(WalkData.class, context);
    }

    public WalkData createOrUpdateSession(Beacon beacon) {
        if (beacon == null) {
            return null;
        }

        // last session
        WalkData walkData = getLastWalk(beacon);
        // A new session opens only when the previous one has ended, and its start event is tracked
        // before the row is saved.
        if (walkData == null || walkData.isEnded()) {
            walkData = new WalkData(beacon);
            walkEvent(beacon, "start_walk", false, "tracking", null, null);
        }

        // update ts
        walkData.setEndTs(new Date());
        return createOrUpdate(walkData) ? walkData : null;
    }

    public WalkData endWalk(Beacon beacon, String method, Boolean allPetsAsk) {
        if (beacon == null) {
            return null;
        }

        // get last session
        WalkData walkData = readFirst(select().where("findster", Is.EQUAL, beacon)
                .orderBy("end_ts", false));

        // end walk
        if (endWalk(walkData)) {
            walkEvent(beacon, "stop_walk", false, method, allPetsAsk, walkData);

            // Stats
            WalkStatsHelper walkStatsHelper = BluetoothMainController.instance().getTrinityController().getWalkStats(beacon);
            if (walkStatsHelper != null) {
                walkStatsHelper.generateWalkEvent(walkData);
            }
        }
        return walkData;
    }

    public WalkData getLastWalk(Beacon beacon) {
        if (beacon == null) {
            return null;
        }

        Where where = new Where("findster", Is.EQUAL, beacon);
        return readFirst(select().where(where).orderBy("end_ts", false));
    }

    public void stopWalkError(Beacon beacon, String method, Boolean allPetsAsk) {
        walkEvent(beacon, "stop_walk", true, method, allPetsAsk, null);
    }

    public void startWalkError(Beacon beacon, String method, Boolean allPetsAsk) {
        walkEvent(beacon, "start_walk", true, method, allPetsAsk, null);
    }

    /**
     * Returns false for a null or already ended session, so a second endWalk call sends no second
     * stop event.
     */
    private boolean endWalk(WalkData walkData) {
        if (walkData != null && !walkData.isEnded()) {
            walkData.setEnded(true);
            return update(walkData);
        }
        return false;
    }

    private void walkEvent(Beacon beacon, String action, boolean error, String method, Boolean allPetsAsk, WalkData walkData) {
        AnalyticsTrackers.getInstance().trackEvent(getWalkEvent(beacon, action, error, method, allPetsAsk, walkData));
    }

    /**
     * The action becomes the category, and the builder's action is "error" or "success". On error
     * the method is stored under the "error" property instead of "method". Walking and resting
     * times are divided by 1000 before sending, and the stats properties appear only when a
     * session with stats is passed.
     */
    public Map<String, Object> getWalkEvent(Beacon beacon, String action, boolean error, String method, Boolean allPetsAsk, WalkData walkData) {
        AnalyticsBuilder builder = new AnalyticsBuilder("").setCategory(action)
                .setAction(error ? "error" : "success")
                .setProperty("device", beacon);

        if (method != null) {
            builder.setProperty(error ? "error" : "method", method);
        }

        if (allPetsAsk != null) {
            builder.setProperty("ask_all", allPetsAsk);
        }

        if (walkData != null) {
            ActivityData stats = walkData.getStats();
            if (stats != null) {
                builder.setProperty("walking_time", stats.getWalkingTime() / 1000L);
                builder.setProperty("resting_time", stats.getRestingTime() / 1000L);
                builder.setProperty("walk_distance", stats.getDistance());
                builder.setProperty("walk_paws", stats.getPaws());
            }
        }

        return builder.get();
    }
}
