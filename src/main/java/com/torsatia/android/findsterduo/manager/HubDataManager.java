/*
 * Stores guardian hubs keyed by their address and posts an event bus message on create, update and
 * delete. createHub either updates the live row with the same address or creates, or revives, a
 * row and triggers a sync refresh. markForDeletion is a soft delete that first soft-deletes the
 * user's own beacons, while delete by id removes the row outright. Lookups skip soft-deleted hubs,
 * except getDeviceMarkedForDeletion, which finds only those.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;

public class HubDataManager extends EntityManager<Hub> {

    private final String TAG = getClass().getSimpleName();

    public HubDataManager(Context context) {
        super(Hub.class, context);
    }

    /**
     * Static shortcut to the instance held by the injector for the application context.
     */
    public static HubDataManager getDependency() {
        return Injector.getDependency(Injector.getApplicationContext(), HubDataManager.class);
    }

    public boolean createHub(Hub guardian) {
        if (guardian == null) {
            return false;
        }

        if (guardian.getAddress().trim().length() == 0 || guardian.getSecret().trim().length() == 0) {
            return false;
        }

        boolean success = false;
        // A row with the same address, even a soft-deleted one, lends its id so that the write
        // targets that row. A live row gets a plain local update with no server call and no
        // created event. A soft-deleted row falls through and is rewritten by createOrUpdate,
        // which posts the created event and triggers a sync.
        Select<Hub> select = select().where("address", Is.EQUAL, guardian.getAddress());
        if (select.count() > 0) {
            Hub localHub = readFirst(select);
            guardian.id = localHub.id;
            guardian.mUpdatedAt = new Date();
            if (!localHub.deleted) {
                Log.d(TAG, "Update - " + guardian.toString());
                return update(guardian, false);
            }
        }

        Log.d(TAG, "Create - " + guardian.toString());

        success = super.createOrUpdate(guardian);
        if (success) {
            EventBus.postEvent("trigger.event.hub.created", guardian);
            SyncUtils.TriggerRefresh();
        }
        return success;
    }

    public void markForDeletion(Hub guardian) {

        Log.d(TAG, "Mark for Deletion - " + guardian);

        // Every beacon from getBeaconsOwnedByMe is marked for deletion through its own manager
        // before the hub is flagged, whichever hub is passed.
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();

        for (Beacon beacon : beacons) {
            beaconDataManager.markForDeletion(beacon);
        }

        guardian.setDeleted(true);
        if (super.update(guardian)) {
            EventBus.postEvent("trigger.event.hub.deleted", guardian);
            SyncUtils.TriggerRefresh();
        }
    }

    /**
     * The local write and the server push are separate: with updateServer set, the hub is sent to
     * the REST client even when the local update returned false.
     */
    public boolean update(Hub device, boolean updateServer) {
        if (device == null) {
            return false;
        }

        boolean updated = super.update(device);
        if (updated)
            EventBus.postEvent("trigger.event.hub.updated", device);

        if (updateServer) {
            // update server
            RestClient.instance().updateHub(device);
        }
        return updated;
    }

    @Override
    public boolean delete(long _id) {
        Hub hub = readFirst(select().where("_id", Is.EQUAL, _id));
        boolean deleted = super.delete(_id);
        if (deleted)
            EventBus.postEvent("trigger.event.hub.deleted", hub);
        return deleted;
    }

    public List<Hub> getHubs() {
        return readAll(select().where("deleted", Is.EQUAL, false));
    }

    public Hub getHubByAddress(String address) {
        if (TextUtils.isEmpty(address))
            return null;

        Where where = new Where("deleted", Is.EQUAL, false)
                .and("address", Is.EQUAL, address);
        return readFirst(select().where(where));
    }

    /**
     * Returns the first non-deleted hub that reports being connected, or null; HistoryEntryManager
     * reads its battery from this.
     */
    public Hub getConnectedHub() {
        for (Hub hub : getHubs()) {
            if (hub.isConnected()) {
                return hub;
            }
        }

        return null;
    }

    public Hub getDeviceMarkedForDeletion(String address) {
        Where where = new Where("deleted", Is.EQUAL, true).and("address", Is.EQUAL, address);
        return readFirst(select().where(where));
    }

    /**
     * Sets the connectivity of every connected hub to 0, including soft-deleted hubs, and writes
     * each row with the inherited single-argument update, so no hub events are posted and the
     * server is not contacted.
     */
    public void resetAll() {
        ArrayList<Hub> hubs = (ArrayList<Hub>) readAll(select());
        for (Hub hub : hubs) {
            if (hub.isConnected())
                hub.setConnectivity(0);
            update(hub);
        }
    }
}
