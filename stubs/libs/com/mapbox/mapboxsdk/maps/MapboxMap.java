// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

/** Keeps what is drawn and the camera; camera moves apply at once, loads arrive on the main looper. */
public class MapboxMap {
    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final Projection projection = new Projection(this);
    private CameraPosition camera = new CameraPosition(new LatLng(), 0);
    private double maxZoom = 22;
    private int[] padding = new int[4];
    private Style style;

    MapboxMap(MapView view) {
        this.view = view;
    }

    public void setMaxZoomPreference(double maxZoom) { this.maxZoom = maxZoom; }

    public void setPadding(int left, int top, int right, int bottom) { padding = new int[]{left, top, right, bottom}; }

    public int[] getPadding() { return padding.clone(); }

    public UiSettings getUiSettings() { return uiSettings; }

    public LocationComponent getLocationComponent() { return locationComponent; }

    public void setStyle(String url) {
        setStyle(url, null);
    }

    /** getStyle() is null until the new style has loaded. */
    public void setStyle(String url, Style.OnStyleLoaded callback) {
        style = null;
        post(() -> {
            style = new Style(url);
            if (callback != null) callback.onStyleLoaded(style);
        });
    }

    public Style getStyle() { return style; }

    public void animateCamera(CameraUpdate update) {
        CameraPosition p = update.getCameraPosition(this);
        // The zoom is clamped to 0..maxZoom and the camera is set at once, while the SDK's
        // animateCamera moves it over time.
        camera = new CameraPosition(p.target, Math.max(0, Math.min(maxZoom, p.zoom)));
    }

    /**
     * The duration is ignored, so the camera jumps just as in the one-argument call.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update);
    }

    public void cancelAllVelocityAnimations() {
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** The camera that fits the bounds into the padded view, less padding pixels on each side. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng centre = bounds.getCenter();
        // The fit is linear in degrees, scaled by the cosine of the centre latitude, not Web
        // Mercator as in the SDK. For example, a 1° by 1° box at the equator in an unpadded 512 px
        // square gives degPerPx 1/512, so zoom is log2(360), about 8.49.
        double w = Math.max(1, width() - this.padding[0] - this.padding[2] - 2 * padding);
        double h = Math.max(1, height() - this.padding[1] - this.padding[3] - 2 * padding);
        double degPerPx = Math.max((bounds.getLonEast() - bounds.getLonWest()) / w,
                (bounds.getLatNorth() - bounds.getLatSouth()) / h / Math.cos(Math.toRadians(centre.getLatitude())));
        return new CameraPosition(centre, Math.log(360 / (Projection.WORLD_PX * degPerPx)) / Math.log(2));
    }

    public Projection getProjection() { return projection; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }

    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public void removeAnnotation(Annotation annotation) {
        markers.remove(annotation);
        polygons.remove(annotation);
        polylines.remove(annotation);
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
    }

    /** A blank bitmap of the view's size. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        post(() -> callback.onSnapshotReady(bitmap));
    }

    /** Runs on the main looper unless the view has been destroyed by then. */
    void post(Runnable r) {
        main.post(() -> {
            if (!view.destroyed) r.run();
        });
    }

    /** View size, or the display's before layout. */
    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
