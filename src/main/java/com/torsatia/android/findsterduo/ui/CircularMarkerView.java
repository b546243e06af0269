package com.torsatia.android.findsterduo.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.Tools;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Date;

import org.droidparts.Injector;

/**
 * A MarkerView that is a circle
 */
public class CircularMarkerView implements Target{
    private MapboxMap mMapboxMap; // MapboxMap instance
    private Beacon mBeacon; // Beacon instance
    private Marker mMarker; // Marker instance
    /**
     * Checked with MapUtils.isLLValid at draw time; an invalid or null value falls back to the
     * beacon location.
     */
    private LL overrideLocation; // used instead of the beacon's location when valid
    private ValueAnimator locationChangeAnimator;

    /**
     * Create new MarkerView for a Beacon
     *
     * @param mapboxMap MapboxMap instance
     * @param beacon    Beacon instance
     */
    public CircularMarkerView(MapboxMap mapboxMap, Beacon beacon) {
        mMapboxMap = mapboxMap;
        mBeacon = beacon;
        // Starts the image load; the marker is added later from the Picasso callbacks, so mMarker
        // may still be null after construction.
        updatePin(beacon);
    }

    /**
     * Create new MarkerView for a Beacon
     *
     * @param mapboxMap        MapboxMap instance
     * @param beacon           Beacon instance
     * @param overrideLocation Location used instead of the beacon's location when valid
     */
    public CircularMarkerView(MapboxMap mapboxMap, Beacon beacon, LL overrideLocation) {
        mMapboxMap = mapboxMap;
        mBeacon = beacon;
        this.overrideLocation = overrideLocation;
        updatePin(beacon);
    }

    /**
     * Create new MarkerView instance
     *
     * @param mapboxMap        MapboxMap
     * @param beacon           Beacon
     * @param overrideLocation Location used instead of the beacon's location when valid
     * @return MarkerView, or null if map or beacon is null
     */
    public static CircularMarkerView create(MapboxMap mapboxMap, Beacon beacon, LL overrideLocation) {
        // Returns null rather than throwing, so callers must check the result.
        if (mapboxMap == null || beacon == null) return null;
        return new CircularMarkerView(mapboxMap, beacon, overrideLocation);
    }

    /* <-- Picasso Target callbacks --> */

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Draws the beacon type avatar at once so a marker is visible before the image loads.
        Bitmap placeholder = BitmapFactory.decodeResource(Injector.getApplicationContext().getResources(), mBeacon.getType().avatar());
        loadIntoMarker(placeholder);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        loadIntoMarker(bitmap);
    }

    /**
     * On failure the placeholder marker from onPrepareLoad stays in place.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    /* <-- MarkerView --> */

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        // Only CircularMarkerView instances can be equal; they are equal when they wrap the same
        // beacon.
        if (!(o instanceof CircularMarkerView)) {
            return false;
        }

        CircularMarkerView markerView = (CircularMarkerView) o;
        return mBeacon.equals(markerView.getBeacon());
    }

    @Override
    public int hashCode() {
        // Hash is based on the beacon id, while equals uses Beacon.equals; both must agree for
        // hashed collections.
        return getClass().hashCode() + (int) mBeacon.id;
    }

    /**
     * Beacon belonging to this MarkerView
     *
     * @return Beacon
     */
    public Beacon getBeacon() {
        return mBeacon;
    }

    /**
     * Update this {@link Marker} with the icon from the {@link Beacon}.
     *
     * Picasso loads the image asynchronously into this target (onBitmapLoaded()).
     *
     * @param beacon Beacon with information to update the marker from.
     */
    public void updatePin(Beacon beacon) {
        mBeacon = beacon;
        // Picasso holds targets weakly, so the caller must keep a strong reference to this object
        // or the callback may never arrive.
        Picasso.with(Injector.getApplicationContext())
                .load(beacon.getImagePath() != null ? new File(beacon.getImagePath()) : null)
                .resize((int) Tools.convertDpToPixel(40), (int) Tools.convertDpToPixel(40))
                .placeholder(beacon.getType().avatar())
                .centerCrop()
                .into(this);
    }

    /**
     * Update marker position
     *
     * @param beacon Beacon
     */
    public void updateLocation(Beacon beacon) {
        // Read before mBeacon is replaced so the old and new positions can be compared.
        final LL oldLocation = mBeacon.getLocation();
        final LL location = beacon.getLocation();

        if (mMarker == null) {
            // With no marker yet there is nothing to animate; reloading the pin places it at the
            // new location.
            updatePin(beacon);
        } else if (!oldLocation.equals(location)) {
            mBeacon = beacon;
            // Animates the marker "position" property over one second from its current point to
            // the new one.
            if (locationChangeAnimator != null) {
                locationChangeAnimator.cancel();
            }
            ValueAnimator animation = ObjectAnimator.ofObject(mMarker, "position", new LatLngEvaluator(), mMarker.getPosition(), new LatLng(location.getLatitude(), location.getLongitude()));
            animation.setDuration(1000);
            locationChangeAnimator = animation;
            animation.start();
        }
    }

    /**
     * Removes MarkerView
     */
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

    /**
     * Synchronized since Picasso callbacks and updates can both redraw the marker; without a valid
     * beacon location nothing is drawn.
     */
    private synchronized void loadIntoMarker(Bitmap bitmap) {
        if (bitmap == null || mMapboxMap == null || !MapUtils.isLLValid(mBeacon.getLocation())) {
            return;
        }

        int borderColor;
        if (mBeacon.isShared()) {
            Date now = new Date();
            Date beaconTime = mBeacon.getLocationTime();
            // shared locations older than 5 minutes are shown in gray
            if (now.getTime() - beaconTime.getTime() < 300000.0) {
                borderColor = mBeacon.getColorInt();
            } else {
                borderColor = ResourceUtils.getColor(R.color.gray);
            }
        } else {
            // Own beacons show their color only while connected or disconnecting, gray otherwise.
            if (mBeacon.isConnected() || mBeacon.isDisconnecting()) {
                borderColor = mBeacon.getColorInt();
            } else {
                borderColor = ResourceUtils.getColor(R.color.gray);
            }
        }
        // The old marker is removed first so each view keeps exactly one marker on the map.
        if (mMarker != null) mMarker.remove();

        LL location;
        if (MapUtils.isLLValid(this.overrideLocation)) {
            location = this.overrideLocation;
        } else {
            location = mBeacon.getLocation();
        }
        mMarker = mMapboxMap.addMarker(
                new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .icon(IconFactory.getInstance(Injector.getApplicationContext()).fromBitmap(
                                ResourceUtils.getBitmapWithBorder(
                                        ResourceUtils.getCircularBitmap(bitmap, (int) Tools.convertDpToPixel(40)),
                                        borderColor,
                                        8
                                )))
        );
    }

    private static class LatLngEvaluator implements TypeEvaluator<LatLng> {

        /**
         * One shared LatLng is reused for every frame to avoid allocation; a returned value is
         * only valid until the next evaluate call.
         */
        private LatLng latLng = new LatLng();

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            latLng.setLatitude(startValue.getLatitude() + ((endValue.getLatitude() - startValue.getLatitude()) * fraction));
            latLng.setLongitude(startValue.getLongitude() + ((endValue.getLongitude() - startValue.getLongitude()) * fraction));
            return latLng;
        }
    }
}
