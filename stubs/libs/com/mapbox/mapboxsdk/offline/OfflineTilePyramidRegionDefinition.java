// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition {
    final String styleUrl;
    final LatLngBounds bounds;
    final double minZoom, maxZoom;
    final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleUrl, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleUrl = styleUrl;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    /** Tiles covering the bounds at each whole zoom level, on a plain lat/lon grid. */
    long tileCount() {
        long count = 0;
        for (int z = (int) minZoom; z <= maxZoom; z++) {
            int n = 1 << z;
            count += (long) (cell(bounds.getLonEast() + 180, 360, n) - cell(bounds.getLonWest() + 180, 360, n) + 1)
                    * (cell(90 - bounds.getLatSouth(), 180, n) - cell(90 - bounds.getLatNorth(), 180, n) + 1);
        }
        return count;
    }

    private static int cell(double offset, double span, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor(offset / span * n)));
    }
}
