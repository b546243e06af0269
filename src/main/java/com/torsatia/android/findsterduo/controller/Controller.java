/*
 * Start/stop lifecycle implemented by BeaconController and BluetoothMainController.
 */
package com.torsatia.android.findsterduo.controller;

public interface Controller {


    void start();
    void stop();
}
