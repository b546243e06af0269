/*
 * Lazily created singleton that owns the Bluetooth scanner, one shared GattManager and the hub,
 * beacon and trinity controllers built on them, starting and stopping them together. Device
 * actions pick a controller by the device's model number and do nothing for null or unhandled
 * models. It also reacts to Bluetooth adapter state events by stopping or restarting the
 * GattManager and tracking on and off to analytics.
 */
package com.torsatia.android.findsterduo.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.scan.BluetoothScan;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;

public class BluetoothMainController implements Controller {


    private static BluetoothMainController instance = null;

    private final String TAG = getClass().getSimpleName();

    private BluetoothScan mBluetoothScan;
    private GattManager mGattManager;

    private HubController mHubController;
    private BeaconController mBeaconController;
    private TrinityController mTrinityController;

    /**
     * synchronized so concurrent first calls cannot build two instances, each with its own
     * GattManager and controllers.
     */
    public static synchronized BluetoothMainController instance() {
        if (instance == null) {
            instance = new BluetoothMainController();
        }
        return instance;

    }

    /**
     * One GattManager is created here and passed to all three controllers, so they share it.
     */
    private BluetoothMainController() {
        final Context context = Injector.getApplicationContext();

        mBluetoothScan = BluetoothScan.newInstance();
        mGattManager = new GattManager(context);

        mHubController = new HubController(context, mGattManager);
        mBeaconController = new BeaconController(context, mGattManager);
        mTrinityController = new TrinityController(context, mBluetoothScan, mGattManager);
    }


    @Override
    public void start() {
        // The scanner and GattManager start before the controllers that use them.
        EventBus.registerAnnotatedReceiver(this);

        mBluetoothScan.start();
        mGattManager.start();

        mHubController.start();
        mBeaconController.start();
        mTrinityController.start();
    }


    @Override
    public void stop() {
        // Controllers stop before the shared GattManager, the reverse of start.
        EventBus.unregisterAnnotatedReceiver(this);

        if (mBluetoothScan != null) {
            mBluetoothScan.stop();
        }

        if (mHubController != null) {
            mHubController.stop();
        }
        if (mBeaconController != null) {
            mBeaconController.stop();
        }
        if(mTrinityController != null){
            mTrinityController.stop();
        }

        if (mGattManager != null) {
            mGattManager.stop();
        }
    }


    public BluetoothScan getBluetoothScan() {
        return mBluetoothScan;
    }

    public GattManager getGattManager() {
        return mGattManager;
    }


    public HubController getHubController() {
        return mHubController;
    }


    public BeaconController getBeaconController() {
        return mBeaconController;
    }

    public TrinityController getTrinityController(){return mTrinityController;}

    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    private void onBluetoothStateChanged(String event, int state) {
        String label = null;
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                Log.d(TAG, "Bluetooth State OFF");
                label = "off";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d(TAG, "Bluetooth State Turning OFF");
                mGattManager.stop();
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d(TAG, "Bluetooth State ON");
                mGattManager.start();
                label = "on";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d(TAG, "Bluetooth State Turning ON");
                break;
        }

        if (label != null) {
            AnalyticsTrackers.getInstance().trackEvent("phone", "bluetooth", label);
        }
    }


    // ACTIONS
    public void restart(final Hub hub) {
        if (hub == null) {
            return;
        }

        // Only model 0 hubs are handled; other models return without action.
        if (hub.getModel() == 0) {
            mHubController.restartGuardian(hub);
        }
    }

    public void terminate(final Beacon beacon) {
        if (beacon == null) {
            return;
        }

        // Only model 0 beacons are disconnected, which also marks their connectivity 6 locally.
        if (beacon.getModel() == 0) {
            mBeaconController.disconnect(beacon);
        }
    }


    public void changeLedColor(final Beacon beacon) {
        if (beacon == null) {
            return;
        }

        // Model 0 goes to BeaconController, which skips firmware below 1.04; model 4 goes to
        // TrinityController; other models are ignored.
        if (beacon.getModel() == 0) {
            mBeaconController.changeBeaconColor(beacon);
        }else if(beacon.getModel() == 4){
            mTrinityController.changeLedColor(beacon);
        }
    }

    /**
     * Returns true only for model 4 devices, meaning the trinity controller's unpair was called,
     * whatever its outcome.
     */
    public boolean unpair(final BluetoohFindsterDevice device) {
        if (device == null) {
            return false;
        }

        boolean mSuccess = false;

        if (device.getModel() == 4) {
            mTrinityController.unpair(device);
            mSuccess= true;
        }

        return mSuccess;
    }



}
