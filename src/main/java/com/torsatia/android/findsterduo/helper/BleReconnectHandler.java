package com.torsatia.android.findsterduo.helper;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;

import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;

import org.droidparts.Injector;

/**
 * Runnable that queues a GATT connect for one device on its own background thread.
 */
public class BleReconnectHandler implements Runnable {

    private final BluetoothDevice bluetoothDevice;
    private Handler handler;

    /**
     * Prepare the handler that is used to check the GATT connection
     */
    public BleReconnectHandler(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // Each instance starts its own HandlerThread, quit once it has run or is stopped.
        HandlerThread handlerThread = new HandlerThread("BleReconnectHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Runs this handler after the given wait time.
     *
     * @param delayMillis wait time (in milliseconds)
     */
    public void start(int delayMillis) {
        // Calling start again before the run adds a second pending run rather than replacing the
        // first; the first run quits the thread, so one that is not yet due then never runs.
        handler.postDelayed(this, delayMillis);
    }

    public void start() {
        handler.postDelayed(this, 0);
    }

    public void stop() {
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quitSafely();
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public void run() {
        handler.getLooper().quitSafely();

        // if BT is in OFF state, no auto connect logic should run!
        if (!ConnectivityUtils.isBluetoothOn(Injector.getApplicationContext())) {
            Log.e("Connect Error - Bluetooth OFF");
            return;
        }

        if (bluetoothDevice != null) {
            // Only queues the operation; the connection itself happens later, through the GATT
            // manager.
            BluetoothMainController.instance().getGattManager().queue(new GattConnectOperation(bluetoothDevice));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (!(o instanceof BleReconnectHandler)) return false;
        BleReconnectHandler that = (BleReconnectHandler) o;

        // Two handlers are equal when they share a device. This throws if bluetoothDevice is null,
        // and hashCode is overridden to match.
        return this.bluetoothDevice.equals(that.getBluetoothDevice());
    }

    @Override
    public int hashCode() {
        return bluetoothDevice != null ? bluetoothDevice.hashCode() : 0;
    }
}
