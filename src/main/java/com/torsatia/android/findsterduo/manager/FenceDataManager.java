/*
 * Persists geofence records through the droidparts entity manager and posts an event bus message
 * after each successful create, update or delete. Creating a fence whose remote id is -1 also asks
 * the REST client to create it on the server. Deleting a Fence object is a soft delete: the row
 * stays with its deleted flag set, the server is asked to remove it, and the listing queries leave
 * it out. Deleting by row id removes the row outright and does not contact the server.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.network.RestClient;

import java.util.List;

import org.droidparts.bus.EventBus;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;

public class FenceDataManager extends EntityManager<Fence> {
    @Override
    public boolean create(Fence entity) {
        boolean created = super.create(entity);
        if (created) {
            EventBus.postEvent("trigger.event.fence.created", entity);

            // A remote id of -1 means the server has no copy of this fence yet, so it is uploaded;
            // fences that already have a remote id are only stored locally.
            if (entity.mRemoteID == -1) {
                RestClient.instance().createFence(entity);
            }
        }
        return created;
    }

    @Override
    public boolean update(Fence entity) {
        boolean updated = super.update(entity);
        if (updated)
            EventBus.postEvent("trigger.event.fence.updated", entity);
        return updated;
    }

    public boolean delete(Fence fence) {
        if (fence == null) {
            return false;
        }

        // The flag is written with an update rather than a row delete, so the fence stays in the
        // table; getFences, getEnabledFences and hasCircularFenceEnabled filter it out by the
        // deleted column.
        fence.deleted = true;
        boolean updated = super.update(fence);

        if (updated) {
            EventBus.postEvent("trigger.event.fence.deleted", fence);

            RestClient.instance().deleteFence(fence);
        }

        return updated;
    }

    @Override
    public boolean delete(long _id) {
        // The fence is read before its row is removed so that the deleted event can carry it; it
        // is null when no row has that id.
        Fence fence = readFirst(select().where("_id", Is.EQUAL, _id));
        boolean deleted = super.delete(_id);
        if (deleted)
            EventBus.postEvent("trigger.event.fence.deleted", fence);
        return deleted;
    }

    public Fence getFence(long id) {
        return readFirst(select().where("_id", Is.EQUAL, id));
    }

    public List<Fence> getEnabledFences() {
        Where where = new Where("enable", Is.EQUAL, true).and("deleted", Is.EQUAL, false);
        return readAll(select().where(where));
    }

    public List<Fence> getFences() {
        Where where = new Where("deleted", Is.EQUAL, false);
        return readAll(select().where(where));
    }

    /**
     * Counts matching rows instead of loading them, and returns true when at least one circular
     * fence is enabled and not soft-deleted.
     */
    public boolean hasCircularFenceEnabled() {
        Where where = new Where("enable", Is.EQUAL, true)
                .and("type", Is.EQUAL, Fence.Type.CIRCULAR)
                .and("deleted", Is.EQUAL, false);
        Select<Fence> fenceSelect = select().where(where);
        return fenceSelect.count() > 0;
    }

    public FenceDataManager(Context context) {
        super(Fence.class, context);
    }
}
