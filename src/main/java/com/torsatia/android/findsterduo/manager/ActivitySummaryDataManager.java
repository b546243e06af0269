/*
 * Manages ActivitySummaryData rows: it lists rows for one beacon that are not yet uploaded, oldest
 * first, and detaches and deletes the raw-data rows that belong to given summaries.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.ActivityRawData;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;

import java.util.Arrays;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class ActivitySummaryDataManager extends EntityManager<ActivitySummaryData> {

    public ActivitySummaryDataManager(Context context) {
        super(ActivitySummaryData.class, context);
    }

    /**
     * Filters on the findster column equal to b and uploaded equal to false. It orders by
     * timestamp ascending, so the oldest come first, and returns at most limit rows.
     */
    public List<ActivitySummaryData> getEntriesNotSynced(Beacon b, int limit) {
        return readAll(select().where("findster", Is.EQUAL, b)
                .where("uploaded", Is.EQUAL, false)
                .orderBy("timestamp", true)
                .limit(limit));
    }

    /**
     * For each summary, deletes its raw-data rows through a separate EntityManager on the
     * application context. It then clears the reference and updates the summary, one update per
     * summary.
     */
    public void deleteRawForEntries(List<ActivitySummaryData> list) {
        EntityManager<ActivityRawData> rawDataEntityManager =
                new EntityManager<>(ActivityRawData.class, Injector.getApplicationContext());
        for (ActivitySummaryData summaryData : list) {
            rawDataEntityManager.delete(Arrays.asList(summaryData.getRawData()));
            summaryData.setRawData(null);
            super.update(summaryData);
        }
    }
}
