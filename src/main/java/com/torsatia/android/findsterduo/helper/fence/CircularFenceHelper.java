/*
 * Draws a circular fence on a Mapbox map and tests whether points fall inside it. The circle's
 * center is always the phone's current location from PhoneController, and its radius is the fence
 * value. The circle is built as a ring of polygon vertices by getCirclePoints. The volatile draw
 * flag picks one of two rendering paths. When the flag is off, draw adds a filled, translucent
 * circle. When the flag is on, drawCircle adds an outline-only circle and animates the camera to
 * fit it. Each path removes the previous polygon before adding a new one.
 */
package com.torsatia.android.findsterduo.helper.fence;

import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * FenceHelper with Circular type
 */
public class CircularFenceHelper extends FenceHelper {
    /**
     * Handle to the polygon last added to the map, so clear can remove it before a redraw.
     */
    private Polygon mCircle; // circular polygon created with an array of points in perfect round shape

    /**
     * Set by startDrawMode and cleared by stopDrawMode; volatile so a change made on one thread is
     * seen by draw and drawCircle on another.
     */
    private volatile boolean draw = false;

    public CircularFenceHelper(Fence fence) {
        super(fence);
    }

    @Override
    public void draw(MapboxMap map) {
        // In draw mode, rendering belongs to drawCircle, so the filled circle is skipped.
        if (draw) {
            return;
        }
        LL center = PhoneController.instance().getLocation();
        // Nothing is drawn when there is no valid current location or no map, and any existing
        // polygon stays on the map.
        if (!MapUtils.isLLValid(center) || map == null) {
            return;
        }
        clear();
        PolygonOptions options = new PolygonOptions();
        options.addAll(getCirclePoints(center, mFence.getValue()));
        options.strokeColor(mFence.getColorInt());
        options.fillColor(mFence.getColorInt());
        options.alpha(alpha);
        mCircle = map.addPolygon(options);
    }

    @Override
    public void clear() {
        // Reads the field once into a local, so the null check and remove act on the same polygon.
        Polygon mCircle = this.mCircle;
        if (mCircle != null) {
            mCircle.remove();
        }
    }

    /**
     * Check distance to center of zone
     *
     * @param point
     * @return
     */
    @Override
    public boolean isInrange(LL point) {
        // The center is fetched again on each call, so the result follows the phone's latest
        // location rather than the one used when drawing.
        return point != null && isLocationOnCircle(point, PhoneController.instance().getLocation());
    }

    /**
     * Check if the radius is positive
     *
     * @return
     */
    @Override
    public boolean isValid() {
        // A radius of zero or less makes the circular fence invalid.
        return mFence.getValue() > 0;
    }

    public void drawCircle(MapboxMap map) {
        if (!draw) {
            return;
        }
        LL center = PhoneController.instance().getLocation();
        if (!MapUtils.isLLValid(center) || map == null) {
            return;
        }
        clear();
        PolygonOptions options = new PolygonOptions();
        options.addAll(getCirclePoints(center, this.mFence.getValue()));
        options.strokeColor(mFence.getColorInt());
        // Only the stroke is visible in draw mode, unlike the half-transparent fill used by draw.
        options.fillColor(ResourceUtils.getColor(android.R.color.transparent));
        mCircle = map.addPolygon(options);

        // Move camera to fit circle
        LL left = SphericalUtil.computeOffset(center, mFence.getValue(), 90);
        // The bounds hold just the two points at angles 90 and 270, so they span the circle's
        // width; 50 is the padding passed to newLatLngBounds.
        LL right = SphericalUtil.computeOffset(center, mFence.getValue(), 270);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(left);
        builder.include(right);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    public void startDrawMode() {
        draw = true;
    }

    public void stopDrawMode() {
        draw = false;
    }


    @Override
    public boolean undo() {
        return false;
    }

    @Override
    public void reset() {

    }

    /**
     * Check location is on circle or not
     *
     * @param point
     * @param center
     * @return
     */
    public boolean isLocationOnCircle(LL point, LL center) {
        // A null point or a null center counts as inside. Otherwise a point exactly one radius
        // away from the center also counts as inside, because the difference is then 0.
        return point == null || center == null || MapUtils.distanceBetween(point, center) - mFence.getValue() <= 0;
    }

    @Override
    public String toString() {
        return "At " + mFence.getName();
    }

    /**
     * Get circle points
     *
     * @param center center point of the polygon
     * @param radius distance between center and perimeter edge
     * @return
     */
    public static List<LatLng> getCirclePoints(LL center, int radius) {
        List<LatLng> circlePoint = new ArrayList<>();
        // The loop steps 3 apart and includes 360, so it yields 121 vertices (0, 3, …, 360). The
        // vertices at 0 and 360 coincide, which closes the ring.
        int degree = 3;
        for (int angle = 0; angle <= 360; angle += degree) {
            LL latLng = SphericalUtil.computeOffset(center, radius, angle);
            circlePoint.add(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
        }
        return circlePoint;
    }

}
