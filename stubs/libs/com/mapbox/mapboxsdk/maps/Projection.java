// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Linear mapping around the camera: the target sits at the centre of the padded view, a pixel is
 * 360 / (512 * 2^zoom) degrees of longitude and that times cos(target latitude) of latitude.
 */
public class Projection {
    static final double WORLD_PX = 512;
    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition c = map.getCameraPosition();
        PointF o = centre();
        double lat = c.target.getLatitude() - (point.y - o.y) * latPerPx(c);
        return new LatLng(Math.max(-90, Math.min(90, lat)), c.target.getLongitude() + (point.x - o.x) * lonPerPx(c));
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition c = map.getCameraPosition();
        PointF o = centre();
        return new PointF((float) (o.x + (latLng.getLongitude() - c.target.getLongitude()) / lonPerPx(c)),
                (float) (o.y - (latLng.getLatitude() - c.target.getLatitude()) / latPerPx(c)));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nw = fromScreenLocation(new PointF(0, 0));
        LatLng se = fromScreenLocation(new PointF(map.width(), map.height()));
        return new VisibleRegion(LatLngBounds.from(nw.getLatitude(), se.getLongitude(), se.getLatitude(), nw.getLongitude()));
    }

    private PointF centre() {
        int[] p = map.getPadding();
        return new PointF((map.width() + p[0] - p[2]) / 2f, (map.height() + p[1] - p[3]) / 2f);
    }

    private static double lonPerPx(CameraPosition c) {
        return 360 / (WORLD_PX * Math.pow(2, c.zoom));
    }

    private static double latPerPx(CameraPosition c) {
        return lonPerPx(c) * Math.cos(Math.toRadians(c.target.getLatitude()));
    }
}
