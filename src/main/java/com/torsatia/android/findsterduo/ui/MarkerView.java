/*
 * Shows one beacon as a map marker whose icon is the beacon's image, cropped to a circle inside a
 * colored pin. updatePin starts an asynchronous image load with this object as the target; the
 * placeholder and loaded callbacks both go through loadIntoMarker, which removes any current
 * marker and adds a new one at the beacon's location. updateLocation animates an existing marker
 * to a new position instead of rebuilding it, and remove cancels that animation and takes the
 * marker off the map. Equality follows the held beacon.
 */
package com.torsatia.android.findsterduo.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.commons.geojson.Point;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Date;

import org.droidparts.Injector;

public class MarkerView implements Target {

    private final String SOURCE_ID;
    private final String LAYER_ID;
    private final String ICON_ID;

    private ValueAnimator locationChangeAnimator;
    private MapboxMap mMapboxMap;
    private Marker mMarker;
    private Beacon mBeacon;

    public MarkerView(MapboxMap mapboxMap, Beacon beacon) {
        mMapboxMap = mapboxMap;
        mBeacon = beacon;
        SOURCE_ID = "marker_source_" + mBeacon.hashCode();
        LAYER_ID = "marker_layer_" + mBeacon.hashCode();
        ICON_ID = "marker_icon_" + mBeacon.hashCode();
        updatePin(beacon);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

        // Called before the load finishes: puts a marker up right away using the bitmap of the
        // beacon type's avatar resource, which the loaded image later replaces.
        loadIntoMarker(BitmapFactory.decodeResource(Injector.getApplicationContext().getResources(), mBeacon.getType().avatar()));

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.e("Marker", "Loaded from: " + from);
        loadIntoMarker(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (this == object) {
            return true;
        } else if (!(object instanceof MarkerView)) {
            return false;
        }

        MarkerView tmp = (MarkerView) object;
        return mBeacon.equals(tmp.getBeacon());
    }

    @Override
    public int hashCode() {
        return ((int) mBeacon.id) + getClass().hashCode();
    }

    public Beacon getBeacon() {
        return mBeacon;
    }

    public void updatePin(Beacon beacon) {

        // The beacon is replaced first so the callbacks build the marker from the new data. The
        // image file is resized to 30 dp square and center-cropped, with the type's avatar as
        // placeholder.
        mBeacon = beacon;

        //load avatar image dimensions
        Picasso.with(Injector.getApplicationContext())
                .load(new File(mBeacon.getImagePath()))
                .resize((int) Tools.convertDpToPixel(30), (int) Tools.convertDpToPixel(30))
                .placeholder(mBeacon.getType().avatar())
                .centerCrop()
                .into(this);

    }

    public void updateLocation(Beacon beacon) {

        LL currentLocation = mBeacon.getLocation();
        LL newLocation = beacon.getLocation();

        // With no marker yet (for example because loadIntoMarker returned early), the full image
        // load is redone. Otherwise a changed location is animated, and an unchanged one leaves
        // the stored beacon as it was.
        if (mMarker == null) {
            //create the whole thing all over again
            updatePin(beacon);
        } else if (!currentLocation.equals(newLocation)) {

            //move smoothly
            mBeacon = beacon;
            // Cancels a running move so only one animator drives the marker position.
            if (locationChangeAnimator != null) {
                locationChangeAnimator.cancel();
            }
            // ObjectAnimator sets the marker's position property each frame over 1000 ms, starting
            // from the marker's current position, so an interrupted move continues from where it
            // stopped.
            ValueAnimator animator = ObjectAnimator.ofObject(mMarker, "position",
                    new LatLngEvaluator(), mMarker.getPosition(), new LatLng(newLocation.getLatitude(), newLocation.getLongitude()));
            animator.setDuration(1000);
            locationChangeAnimator = animator;
            animator.start();
        }

    }

    public void remove() {
        if (locationChangeAnimator != null) {
            locationChangeAnimator.cancel();
            locationChangeAnimator = null;
        }
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
    }


    private static class PointEvaluator implements TypeEvaluator<Point> {

        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            return Point.fromCoordinates(new double[]{startValue.getCoordinates().getLongitude()
                    + ((endValue.getCoordinates().getLongitude() - startValue.getCoordinates().getLongitude()) * fraction),
                    startValue.getCoordinates().getLatitude() + ((endValue.getCoordinates().getLatitude()
                            - startValue.getCoordinates().getLatitude()) * fraction)});
        }

    }

    private synchronized void loadIntoMarker(final Bitmap bitmap) {

        // Returns without touching the current marker when there is no bitmap, no map, or the
        // beacon location fails MapUtils.isLLValid.
        if (bitmap == null || mMapboxMap == null || !MapUtils.isLLValid(mBeacon.getLocation())) {
            return;
        }

        int markerColor;
        if (mBeacon.isShared()) {
            // shared locations older than five minutes are shown gray
            if (new Date().getTime() - mBeacon.getLocationTime().getTime() < 300000) {
                markerColor = mBeacon.getColorInt();
            } else {
                markerColor = ResourceUtils.getColor(R.color.gray);
            }
        } else {
            markerColor = mBeacon.isConnected() || mBeacon.isDisconnecting() ? mBeacon.getColorInt() : ResourceUtils.getColor(R.color.gray);
        }

        // The image is first made circular at 32 dp, then wrapped in a pin tinted with the chosen
        // color.
        Bitmap markerBitmap = ResourceUtils.getMarkerBitmap(ResourceUtils.getCircularBitmap(bitmap, (int) Tools.convertDpToPixel(32)), markerColor);

        //remove old marker
        if (mMarker != null) {
            // The marker is replaced rather than having its icon changed; the new one is placed at
            // the beacon's stored location.
            mMarker.remove();
        }

        //add it to the map
        LL loc = mBeacon.getLocation();
        mMarker = mMapboxMap.addMarker(new MarkerOptions()
                .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                .icon(IconFactory.getInstance(Injector.getApplicationContext()).fromBitmap(markerBitmap))

        );

    }

    // For animations on locations
    private static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        /**
         * One LatLng is reused and returned for every frame, so callers get the same object each
         * time. Interpolation is linear per axis: fraction 0.25 from latitude 10 to 20 gives 12.5.
         */
        private LatLng latLng = new LatLng();

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            latLng.setLatitude(startValue.getLatitude()
                    + ((endValue.getLatitude() - startValue.getLatitude()) * fraction));
            latLng.setLongitude(startValue.getLongitude()
                    + ((endValue.getLongitude() - startValue.getLongitude()) * fraction));
            return latLng;
        }
    }


}
