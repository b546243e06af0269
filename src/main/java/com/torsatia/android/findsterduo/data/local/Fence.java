/*
 * Holds one fence: its name, color, value, enabled flag, type and outline, with each outline point
 * kept in mEdges as a JSON string holding "latitude" and "longitude". The name, color, value,
 * enable and type setters stamp mUpdatedAt with the current time, while the edge edits (addLatLng,
 * removeLast, addAll, removeAll) leave it as is. getLatLngList turns the stored strings back into
 * LL points, and when mEdges is empty it first moves any legacy mCoordinates into mEdges. That
 * move deletes the old coordinate rows through CoordinateManager and saves the fence through
 * FenceDataManager. Two fences are equal when their database ids match.
 */
package com.torsatia.android.findsterduo.data.local;

import android.content.Context;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.manager.CoordinateManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "fence")
public class Fence extends Entity {
    @Column(name = "remote_id")
    public long mRemoteID = -1;

    /**
     * Fence name
     */
    @Column(name = "name")
    public String mName;

    /**
     * Fence color
     */
    @Column(name = "color")
    public String mColor;

    @Column(name = "value")
    public int mValue;

    @Column(name = "enable")
    public boolean mEnable;

    @Column(name = "type")
    public Type mType;

    @Column(name = "edges")
    public String[] mEdges = new String[0];

    @Column(name = "updated_at")
    public Date mUpdatedAt = new Date();

    @Column(name = "deleted")
    public boolean deleted = false;

    @Column(name = "uid")
    public String uid = UUID.randomUUID().toString();

    /////////////////////////////////////////////////
    //legacy storage, moved into mEdges by upgradeTable//
    /////////////////////////////////////////////////

    @Column(eager = true, name = "coordinates")
    public Coordinate[] mCoordinates = new Coordinate[]{};

    public Fence() {
        // Swaps the first three characters of the random UUID for "XXX", so a new fence's uid
        // looks like "XXX" followed by the rest of the UUID; getLatLngList skips sorting for uids
        // that keep this prefix.
        uid = "XXX" + uid.substring(3);
    }

    public String getName() {
        if (TextUtils.isEmpty(mName)) {
            // An unnamed fence falls back to its database id, so a fence with id 7 and an empty
            // name shows as "fence 7".
            return "fence " + id;
        }

        return mName;
    }

    public void setName(String name) {
        mName = name;
        this.mUpdatedAt = new Date();
    }

    public int getColorInt() {
        try {
            // Any exception while converting mColor falls back to the blue color resource instead
            // of reaching the caller.
            return ColorUtils.colorToInt(mColor);
        } catch (Exception exc) {
            return ResourceUtils.getColor(R.color.blue);
        }
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
        this.mUpdatedAt = new Date();
    }

    public void setColor(int colorValue) {
        // Goes through setColor(String), so the int form also stamps mUpdatedAt.
        setColor(ColorUtils.colorToString(colorValue));
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
        this.mUpdatedAt = new Date();
    }

    public void setEnable(boolean mEnable) {
        this.mEnable = mEnable;
        this.mUpdatedAt = new Date();
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setType(Type mType) {
        this.mType = mType;
        this.mUpdatedAt = new Date();
    }

    public Type getType() {
        return mType;
    }

    public void addLatLng(LL latLng) {
        // Grows the array by one and puts the new point last, so with two edges stored the new
        // point lands at index 2.
        String[] coordinates = new String[mEdges.length+1];
        System.arraycopy(mEdges,0,coordinates,0,mEdges.length);

        JsonObject customLatLng = new JsonObject();
        customLatLng.addProperty("latitude", latLng.getLatitude());
        customLatLng.addProperty("longitude", latLng.getLongitude());

        String coordinate = customLatLng.toString();
        coordinates[mEdges.length] = coordinate;

        mEdges = coordinates;
    }

    public ArrayList<LL> getLatLngList() {
        if (mEdges.length == 0) {
            // Empty edges are taken as not yet migrated, so the legacy coordinates are moved into
            // mEdges and saved before parsing.
            upgradeTable();
        }

        ArrayList<LL> edges = new ArrayList<>();

        JsonObject coordinate;

        JsonParser parser = new JsonParser();

        for (String e : this.mEdges) {
            // Each entry must be a JSON object with numeric latitude and longitude, which is the
            // form addLatLng, addAll and upgradeTable all write.
            coordinate = parser.parse(e).getAsJsonObject();
            double latitude = coordinate.get("latitude").getAsDouble();
            double longitude = coordinate.get("longitude").getAsDouble();

            edges.add(new LL(latitude, longitude));
        }

        // Only outlines of four or more points are reordered by MapUtils.sort; three or fewer
        // points, or a uid starting with "XXX", keep the stored order.
        if (edges.size() > 3) {
            if (uid.startsWith("XXX")) {
                return edges;
            }

            edges = MapUtils.sort(edges);
        }

        return edges;
    }

    public void removeLast() {
        // Drops the final point by copying all entries but the last one; on an empty mEdges the
        // length becomes -1 and array creation throws NegativeArraySizeException.
        String[] lat_lng = new String[mEdges.length - 1];

        System.arraycopy(mEdges, 0, lat_lng, 0, lat_lng.length);

        mEdges = lat_lng;
    }

    public void addAll(List<LL> coordinates) {
        // Replaces every stored edge rather than appending, and keeps the order of the given list.
        mEdges = new String[coordinates.size()];
        LL rll;
        JsonObject customLatLng;

        for (int i = 0; i < coordinates.size(); ++i) {
            rll = coordinates.get(i);
            customLatLng = new JsonObject();

            customLatLng.addProperty("latitude", rll.getLatitude());
            customLatLng.addProperty("longitude", rll.getLongitude());

            mEdges[i] = customLatLng.toString();
        }
    }

    public void removeAll() {
        mEdges = new String[0];
    }

    private void upgradeTable() {
        Context context = Injector.getApplicationContext();

        CoordinateManager coordinateManager = Injector.getDependency(context, CoordinateManager.class);

        // Fills mEdges before the update below, so the saved row already holds the converted
        // points and no longer holds the coordinates.
        mEdges = new String[mCoordinates.length];

        LL latLng;

        for (int i = 0; i < mCoordinates.length; ++i) {
            latLng = mCoordinates[i].getPosition();

            JsonObject customLatLng = new JsonObject();
            customLatLng.addProperty("latitude", latLng.getLatitude());
            customLatLng.addProperty("longitude", latLng.getLongitude());

            mEdges[i] = customLatLng.toString();

            // Deletes each legacy coordinate row by id once its point has been copied into mEdges.
            coordinateManager.delete(mCoordinates[i].id);
        }

        mCoordinates = new Coordinate[]{};
        mUpdatedAt = new Date();

        Injector.getDependency(context, FenceDataManager.class)
                .update(this);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        if (this == object)
            return true;
        if (!(object instanceof Fence))
            return false;

        Fence fence = (Fence) object;
        // Only the database id is compared; names, colors and edges play no part.
        return id == fence.id;
    }

    /**
     * Each type gives the drawable ids for its normal and its selected icon.
     */
    public enum Type {
        CIRCULAR {
            @Override
            public int icon() {
                return R.drawable.circular_fence;
            }

            @Override
            public int iconSelected() {
                return R.drawable.circular_fence_selected;
            }
        },
        SAFE_ZONE {
            @Override
            public int icon() {
                return R.drawable.custom_fence;
            }

            @Override
            public int iconSelected() {
                return R.drawable.custom_fence_selected;
            }
        },
        DANGER_ZONE {
            @Override
            public int icon() {
                return R.drawable.danger_fence;
            }

            @Override
            public int iconSelected() {
                return R.drawable.danger_fence_selected;
            }
        };

        public abstract int icon();

        public abstract int iconSelected();
    }
}
