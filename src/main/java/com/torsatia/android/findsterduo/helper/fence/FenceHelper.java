package com.torsatia.android.findsterduo.helper.fence;

import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.utils.LL;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Base for per-type fence drawing and range checks on a Mapbox map. Each helper holds one Fence
 * and at most one map annotation.
 */
public abstract class FenceHelper {
    protected Fence mFence;

    protected float alpha = 0.5f;
    protected int strokeWidth = 5;

    protected FenceHelper(Fence fence) {
        this.mFence = fence;
    }

    public Fence getFence() {
        return mFence;
    }

    public abstract void draw(MapboxMap map);

    public abstract void clear();

    /**
     * Undo the last drawing step.
     *
     * @return
     */
    public abstract boolean undo();

    /**
     * Reset drawing.
     */
    public abstract void reset();

    /**
     * Check the given point is in the range of helper or not
     *
     * @param point
     * @return
     */
    public abstract boolean isInrange(LL point);

    /**
     * Check the helper is valid or not.
     *
     * @return
     */
    public abstract boolean isValid();

    /**
     * Return a specific FenceHelper with the given fence object.
     *
     * @param fence
     * @return
     */
    public static FenceHelper newInstance(Fence fence) {
        // Stays null for any fence type not listed below, so callers get null for those types.
        FenceHelper fenceHelper = null;

        switch (fence.getType()) {
            case CIRCULAR:
                fenceHelper = new CircularFenceHelper(fence);
                break;
            // Safe and danger zones share the polygon helper; only CIRCULAR uses the circle
            // helper.
            case SAFE_ZONE:
                fenceHelper = new PolygonalFenceHelper(fence);
                break;
            case DANGER_ZONE:
                fenceHelper = new PolygonalFenceHelper(fence);
                break;
        }

        return fenceHelper;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (!(object instanceof FenceHelper)) {
            return false;
        }
        FenceHelper helper = (FenceHelper) object;
        // Equality depends only on the wrapped fence, so a circular and a polygonal helper over
        // equal fences are equal. hashCode is derived from the same fence to match this.
        return mFence.equals(helper.getFence());
    }

    @Override
    public int hashCode() {
        return mFence != null ? mFence.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "At " + mFence.getName();
    }
}
