/*
 * Supplies the objects droidparts injects. The database helper is created with the provider, and
 * the AccountManager is created lazily on first request; both are then shared. Every other getter
 * builds a new data manager on the context passed in, so each injected field of those types gets
 * its own instance.
 */
package com.torsatia.android.findsterduo;

import android.content.Context;

import com.torsatia.android.findsterduo.data.DBOpenHelper;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.ActivitySummaryDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.CoordinateManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;
import com.torsatia.android.findsterduo.manager.WalkDataManager;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * Named in the manifest; droidparts resolves each dependency by the return type of a public method.
 */
public class DependencyProvider extends AbstractDependencyProvider {

    /**
     * Built once in the constructor and then handed to every caller of getDBOpenHelper.
     */
    private final DBOpenHelper mDBOpenHelper;
    /**
     * Null until the first getAccountManager call, and only read or written inside that
     * synchronized method.
     */
    private AccountManager mAccountManager;

    public DependencyProvider(Context ctx) {
        super(ctx);
        mDBOpenHelper = new DBOpenHelper(ctx);
    }

    @Override
    public AbstractDBOpenHelper getDBOpenHelper() {
        return mDBOpenHelper;
    }

    /**
     * Because the method is synchronized, two threads asking at once cannot both see null and
     * build two managers. Other callers wait until init has finished, so they never get an
     * uninitialised instance.
     */
    public synchronized AccountManager getAccountManager() {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager();
            mAccountManager.init(getContext());
        }
        return mAccountManager;
    }

    /**
     * Each call returns a new manager, so injection targets share no manager state. The same holds
     * for every getter below.
     */
    public ActivityDataManager getActivityDataManager(Context ctx) {
        return new ActivityDataManager(ctx);
    }

    public ActivitySummaryDataManager getActivitySummaryDataManager(Context ctx) {
        return new ActivitySummaryDataManager(ctx);
    }

    public BeaconDataManager getBeaconDataManager(Context ctx) {
        return new BeaconDataManager(ctx);
    }

    public CoordinateManager getCoordinateManager(Context ctx) {
        return new CoordinateManager(ctx);
    }

    public FenceDataManager getFenceDataManager(Context ctx) {
        return new FenceDataManager(ctx);
    }

    public HistoryEntryManager getHistoryEntryManager(Context ctx) {
        return new HistoryEntryManager(ctx);
    }

    public HistoryManager getHistoryManager(Context ctx) {
        return new HistoryManager(ctx);
    }

    public HubDataManager getHubDataManager(Context ctx) {
        return new HubDataManager(ctx);
    }

    public NotificationDataManager getNotificationDataManager(Context ctx) {
        return new NotificationDataManager(ctx);
    }

    public WalkDataManager getWalkDataManager(Context ctx) {
        return new WalkDataManager(ctx);
    }
}
