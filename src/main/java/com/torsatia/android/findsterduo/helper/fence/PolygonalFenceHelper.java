/*
 * Draws a polygonal fence (a safe zone or danger zone) from the fence's stored vertex list and
 * tests whether points lie inside it. undo and reset change that same vertex list on the Fence, so
 * their effect appears on the next draw.
 */
package com.torsatia.android.findsterduo.helper.fence;

import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.PolyUtil;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;

public class PolygonalFenceHelper extends FenceHelper {
    private Polygon mPolygon;

    public PolygonalFenceHelper(Fence fence) {
        super(fence);
    }

    @Override
    public void draw(MapboxMap map) {
        // The old polygon is removed first, so an empty vertex list leaves the map with no shape
        // drawn.
        clear();
        ArrayList<LL> polyPoint = mFence.getLatLngList();

        if (polyPoint.size() == 0) {
            return;
        }

        PolygonOptions options = new PolygonOptions();
        for (LL point : polyPoint) {
            options.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        options.strokeColor(mFence.getColorInt());
        options.fillColor(mFence.getColorInt());
        options.alpha(alpha);

        mPolygon = map.addPolygon(options);
    }

    @Override
    public void clear() {
        Polygon mPolygon = this.mPolygon;
        if (mPolygon != null) {
            mPolygon.remove();
        }
    }

    @Override
    public boolean isInrange(LL point) {
        if (point == null) {
            return false;
        }
        // Both fence types run the same containment test against the stored vertices.
        ArrayList<LL> arrayList = mFence.getLatLngList();
        if (mFence.getType() == Fence.Type.SAFE_ZONE) {
            return PolyUtil.containsLocation(point, arrayList, true);
        } else {
            return PolyUtil.containsLocation(point, arrayList, true);
        }
    }

    @Override
    public boolean isValid() {
        // At least three vertices are needed to enclose an area.
        return mFence.getLatLngList().size() > 2;
    }

    @Override
    public boolean undo() {
        // Returns false only when there is no vertex left to remove.
        if (mFence.getLatLngList().size() > 0) {
            mFence.removeLast();
            return true;
        }
        return false;
    }

    @Override
    public void reset() {
        mFence.removeAll();
    }

    @Override
    public String toString() {
        return "At " + mFence.getName();
    }
}
