// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Annotation {
    private final List<LatLng> points;

    public Polygon(MapboxMap map, PolygonOptions options) {
        super(map);
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() { return points; }
}
