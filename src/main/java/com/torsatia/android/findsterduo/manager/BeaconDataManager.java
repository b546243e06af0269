/*
 * Persists Beacon devices and posts each change on the droidparts EventBus under a
 * trigger.event.findster.* name, so listeners can follow creation, updates and deletion. Deletion
 * has two stages: markForDeletion only sets the deleted flag, saves the row and requests a sync
 * refresh, while delete(long) removes the row itself. The lookups skip rows flagged as deleted,
 * except getDeviceMarkedForDeletion and getNextBeaconColor's own query. createBeacon reuses the id
 * of any stored row with the same address.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;
import android.content.res.TypedArray;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.jobs.DownloadOnlineAssistJob;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;

public class BeaconDataManager extends EntityManager<Beacon> {

    /**
     * getClass() is evaluated at runtime, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    public BeaconDataManager(Context context) {
        super(Beacon.class, context);
    }

    /**
     * Static access to the injected instance, built on the application context.
     */
    public static BeaconDataManager getDependency() {
        return Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class);
    }

    /**
     * When a row with the same address exists, its id is copied onto the new object. If that row
     * is not deleted, the call becomes an updateInfo: it posts the sticky info_updated event
     * instead of created and skips the TTR reset. A row flagged as deleted is instead overwritten
     * through createOrUpdate under the same id. For beacons that are not shared, the TTR reset and
     * the job scheduling run even when the save fails.
     */
    public boolean createBeacon(Beacon beacon) {
        if (beacon == null) {
            return false;
        }

        Select<Beacon> select = select().where("address", Is.EQUAL, beacon.getAddress());
        if (select.count() > 0) {
            Beacon old = readFirst(select);
            beacon.id = old.id;
            beacon.mUpdatedAt = new Date();
            if (!old.deleted) {
                Log.d(TAG, "Update - " + beacon.toString());
                return updateInfo(beacon, false, false);
            }
        }

        Log.d(TAG, "Create - " + beacon.toString());
        boolean result = super.createOrUpdate(beacon);
        if (result) {
            EventBus.postEvent("trigger.event.findster.created", beacon);
        }

        // For owned devices, reset TTR settings and schedule the online assist download
        if (!beacon.isShared()) {
            new GnssPreferences().resetTtr();
            DownloadOnlineAssistJob.scheduleJob();
        }
        return result;
    }

    public boolean updateInfo(Beacon beacon, boolean hasUpdates, boolean newObject) {
        // The event is sticky, so a receiver that registers later can still get the latest beacon.
        boolean result = super.update(beacon);
        if (result) {
            EventBus.postEventSticky("trigger.event.findster.info_updated", beacon);
        }
        return result;
    }

    /**
     * Returns false for null. Unlike updateInfo, the data_updated event it posts is not sticky.
     */
    public boolean updateData(Beacon beacon) {
        if (beacon == null) {
            return false;
        }

        boolean result = super.update(beacon);
        if (result) {
            EventBus.postEvent("trigger.event.findster.data_updated", beacon);
        }

        return result;
    }

    /**
     * The beacon must be non-null. The row stays in the table with deleted set, so the lookups
     * here stop finding it while getDeviceMarkedForDeletion still can.
     */
    public void markForDeletion(Beacon beacon) {
        Log.d(TAG, "Mark for Deletion - " + beacon);

        beacon.setDeleted(true);

        boolean result = super.update(beacon);
        if (result) {
            EventBus.postEvent("trigger.event.findster.deleted", beacon);
            SyncUtils.TriggerRefresh();
        }
    }

    @Override
    public boolean delete(long entityId) {
        // Reads the row before removing it, so the deleted event can still carry the beacon
        // object.
        Beacon beacon = readFirst(select().where("_id", Is.EQUAL, entityId));

        boolean result = super.delete(entityId);
        if (result) {
            EventBus.postEvent("trigger.event.findster.deleted", beacon);
        }
        return result;
    }

    /**
     * Looks up by the local_id column, ignoring deleted rows, and returns null when none match.
     */
    public Beacon getBeaconByMazeID(long localId) {
        Where where = new Where("local_id", Is.EQUAL, localId)
                .and("deleted", Is.EQUAL, false);
        Select<Beacon> select = select().where(where);
        return select.count() > 0 ? readFirst(select) : null;
    }

    public Beacon getBeaconByAddress(String address) {
        if (address == null) {
            return null;
        }

        Where where = new Where("address", Is.EQUAL, address)
                .and("deleted", Is.EQUAL, false);
        return readFirst(select().where(where));
    }

    public Beacon getBeaconByUid(String uid) {
        if (uid == null) {
            return null;
        }

        Where where = new Where("uid", Is.EQUAL, uid)
                .and("deleted", Is.EQUAL, false);
        return readFirst(select().where(where));
    }

    public Beacon getBeaconByRid(long rId) {
        Where where = new Where("remote_id", Is.EQUAL, rId)
                .and("deleted", Is.EQUAL, false);
        return readFirst(select().where(where));
    }

    /**
     * Returns all beacons not flagged as deleted, sorted by share_info ascending. The owned and
     * shared lists below filter this result in memory and keep its order.
     */
    public List<Beacon> getBeacons() {
        return readAll(select().where("deleted", Is.EQUAL, false)
                .orderBy("share_info", true));
    }

    public List<Beacon> getBeaconsOwnedByMe() {
        List<Beacon> list = new ArrayList<>();
        for (Beacon b : getBeacons()) {
            if (!b.isShared()) {
                list.add(b);
            }
        }
        return list;
    }

    /**
     * True when any beacon that is not deleted has state equal to 0.
     */
    public boolean hasFindstersInTracking() {
        Where where = new Where("deleted", Is.EQUAL, false)
                .and("state", Is.EQUAL, 0);
        return select().where(where).count() > 0;
    }

    public List<Beacon> getBeaconsSharedWithMe() {
        List<Beacon> list = new ArrayList<>();
        for (Beacon b : getBeacons()) {
            if (b.isShared()) {
                list.add(b);
            }
        }
        return list;
    }

    public Beacon getDeviceMarkedForDeletion(String address) {
        Where where = new Where("deleted", Is.EQUAL, true)
                .and("address", Is.EQUAL, address);
        return readFirst(select().where(where));
    }

    /**
     * array must name a resource array of colors holding at least one entry. Each color is turned
     * into text, every color used by a stored beacon that is not deleted is removed, and the first
     * left is returned. With palette A, B, C and beacons using A and C, the result is B. When all
     * are taken, it falls back to the first entry.
     */
    public String getNextBeaconColor(int array) {
        List<Beacon> beacons = readAll(select().where("deleted", Is.EQUAL, false));
        Context ctx = getContext();
        TypedArray ta = ctx.getResources().obtainTypedArray(array);
        List<String> colors = new ArrayList<>();

        for (int i = 0; i < ta.length(); ++i) {
            colors.add(ColorUtils.colorToString(ta.getColor(i, 0)));
        }
        // The TypedArray is recycled once its colors are copied into the list.
        ta.recycle();
        String color = colors.get(0);
        for (Beacon b : beacons) {
            colors.remove(b.getColor());
        }
        if (colors.size() > 0) {
            color = colors.get(0);
        }
        return color;
    }

    public void resetAll() {
        // Clears connectivity on every stored beacon; setConnectivity writes each one back.
        List<Beacon> list = readAll(select());
        for (Beacon b : list) {
            b.setConnectivity(0);
        }
    }
}
