/*
 * Keeps the phone-side state that other code reads through instance(). One broadcast receiver,
 * registered by start, posts Bluetooth and GPS setting changes on the EventBus and tells each
 * network listener whether a network is connected. Location updates from the GPS and network
 * providers are shared through a use count; each fix updates the latest location, and a valid fix
 * also updates the last valid one, each with its accuracy and arrival time. Accelerometer and
 * magnetometer readings combine into a compass heading, and changes in sensor accuracy are posted
 * as events. stop undoes start and also ends location and compass updates.
 */
package com.torsatia.android.findsterduo.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.torsatia.android.findsterduo.helper.PhoneLocationChanged;
import com.torsatia.android.findsterduo.interfaces.OnNetworkConnectivityChangedListener;
import com.torsatia.android.findsterduo.utils.LL;

import java.util.concurrent.CopyOnWriteArrayList;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

/**
 * Singleton for the phone's side: posts Bluetooth and location setting changes, keeps the phone
 * location (ref-counted updates) and the compass heading, and tells listeners about connectivity.
 */
public class PhoneController implements Controller, LocationListener, SensorEventListener {
    /**
     * Two minutes; a fix older than this is not recent.
     */
    private static final long RECENT_MS = 2 * 60 * 1000;
    /**
     * A fix counts as accurate at 30 m or better, so 31 m does not.
     */
    private static final int ACCURATE_METERS = 30;
    /**
     * This is the minimum time between updates per provider; the distance is 0, so movement sets
     * no limit.
     */
    private static final long MIN_TIME_MS = 2000;

    private static PhoneController instance = null;

    private final Context context = Injector.getApplicationContext();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The list is copy-on-write, so onReceive can iterate over it while listeners are added or
     * removed.
     */
    private final CopyOnWriteArrayList<OnNetworkConnectivityChangedListener> networkListeners = new CopyOnWriteArrayList<>();

    private int locationUsers = 0;
    /**
     * This flag is true once providers are registered, and it keeps repeated starts from
     * registering again.
     */
    private boolean locationUpdatesRequested = false;
    /**
     * Every fix replaces this, valid or not; lastValidLocation changes only on fixes with valid
     * coordinates.
     */
    private LL location = new LL();
    private int locationAccuracy;
    private long locationTime;
    private LL lastValidLocation = new LL();
    private int lastValidLocationAccuracy;
    private long lastValidLocationTime;

    /** Sensor accuracy: [0] accelerometer, [1] magnetic field (the compass). */
    private final int[] accuracy = {SensorManager.SENSOR_STATUS_NO_CONTACT, SensorManager.SENSOR_STATUS_NO_CONTACT};
    /**
     * Both arrays start as all zeros, so getRotationMatrix fails and rotation stays 0 until both
     * sensors have reported.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private double rotation;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    EventBus.postEvent("trigger.event.bluetooth.state_changed", intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // Posts 1 when the GPS provider is enabled and 0 otherwise, read when the
                    // broadcast arrives.
                    EventBus.postEvent("trigger.event.bluetooth.gps_state_changed", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // A null active network counts as not connected.
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    for (OnNetworkConnectivityChangedListener listener : networkListeners) {
                        listener.onNetworkConnectivityChanged(info != null && info.isConnected());
                    }
                    break;
            }
        }
    };

    public static PhoneController instance() {
        if (instance == null) {
            instance = new PhoneController();
        }
        return instance;
    }

    private PhoneController() {
    }

    @Override
    public void start() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // stop unregisters this receiver, so it expects start to have run first.
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void stop() {
        context.unregisterReceiver(receiver);
        // Resetting the count makes later stopLocationsUpdates calls from earlier users do
        // nothing, because that method acts only above zero.
        locationUsers = 0;
        locationUpdatesRequested = false;
        locationManager.removeUpdates(this);
        stopCompass();
    }

    /**
     * Each call needs a matching stopLocationsUpdates; updates run while any caller wants them.
     */
    public void startLocationsUpdates() {
        // The count goes up before the early return, even when the request fails, so each call
        // still needs its stop. After a SecurityException the flag stays false, so the next call
        // tries to register again.
        locationUsers++;
        if (locationUpdatesRequested) return;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only providers the device has are requested. Both report to onLocationChanged,
                // so the fix that arrives last becomes the location.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                }
            }
            locationUpdatesRequested = true;
        } catch (SecurityException e) {
            // No location permission yet: the location stays unknown.
        }
    }

    public void stopLocationsUpdates() {
        // For example, two starts give 2. The first stop leaves 1 and updates continue; the second
        // reaches 0 and removes them. A further stop at 0 changes nothing.
        if (locationUsers > 0 && --locationUsers == 0) {
            locationUpdatesRequested = false;
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location fix) {
        LL previous = location;
        location = new LL(fix.getLatitude(), fix.getLongitude());
        // Accuracy is kept in whole meters; for example, 12.6 becomes 13.
        locationAccuracy = Math.round(fix.getAccuracy());
        // isRecent measures from the phone's clock when the fix arrives, not from the fix's own
        // time.
        locationTime = System.currentTimeMillis();
        if (location.isValid()) {
            lastValidLocation = location;
            lastValidLocationAccuracy = locationAccuracy;
            lastValidLocationTime = locationTime;
        }
        EventBus.postEvent("trigger.event.phone.location_changed", new PhoneLocationChanged(previous, location));
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    /** @return the latest fix, or an empty LL when there is none */
    public LL getLocation() { return location; }
    public int getLocationAccuracy() { return locationAccuracy; }
    public boolean isRecent() { return isRecent(locationTime); }
    public boolean isLocationAccurate() { return location.isValid() && locationAccuracy <= ACCURATE_METERS; }

    /** @return the latest fix with valid coordinates, or an empty LL */
    public LL getLastValidLocation() { return lastValidLocation; }
    public int getLastValidLocationAccuracy() { return lastValidLocationAccuracy; }
    public boolean isLastValidLocationRecent() { return isRecent(lastValidLocationTime); }
    public boolean isLastValidLocationAccurate() { return lastValidLocation.isValid() && lastValidLocationAccuracy <= ACCURATE_METERS; }

    private static boolean isRecent(long time) {
        // A zero time means there is no fix yet, so it is never recent. A fix 90 s old is recent,
        // and one 130 s old is not.
        return time > 0 && System.currentTimeMillis() - time < RECENT_MS;
    }

    public void startCompass() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    public void stopCompass() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean magnetic = event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD;
        // The first three values go into the array for that sensor; any type other than the
        // magnetic field is stored as the accelerometer reading.
        System.arraycopy(event.values, 0, magnetic ? geomagnetic : gravity, 0, 3);
        // The event's accuracy goes through onAccuracyChanged, so a change is posted whether it
        // arrives with a reading or through the sensor callback.
        onAccuracyChanged(event.sensor, event.accuracy);
        float[] r = new float[9];
        float[] orientation = new float[3];
        if (SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(r, orientation);
            // getOrientation gives the azimuth in radians from -π to π. Adding 360 before the
            // modulo keeps the degrees in 0 to 360; for example, -90 becomes 270.
            rotation = (Math.toDegrees(orientation[0]) + 360) % 360;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int value) {
        int index = sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? 1 : 0;
        if (accuracy[index] != value) {
            accuracy[index] = value;
            // A copy is posted so later changes don't alter the event, while getAccuracy returns
            // the live array.
            EventBus.postEvent("trigger.event.phone.location_compass_accuracy", accuracy.clone());
        }
    }

    /** @return the compass heading in degrees from north, 0 to 360 */
    public double getRotation() { return rotation; }
    public int[] getAccuracy() { return accuracy; }

    /** @return the Wi-Fi network when connected to one (its extra info is the SSID), else null */
    public NetworkInfo getWifiInfo() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected() ? info : null;
    }

    public void addOnNetworkConnectivityChanged(OnNetworkConnectivityChangedListener listener) {
        // addIfAbsent keeps a listener from being registered, and so notified, twice.
        networkListeners.addIfAbsent(listener);
    }

    public void removeOnNetworkConnectivityChanged(OnNetworkConnectivityChangedListener listener) {
        networkListeners.remove(listener);
    }
}
