/*
 * Holds this phone's description in public fields: the OS fixed to android, the model and release
 * read from Build, and a fixed app version string.
 */
package com.torsatia.android.findsterduo.data.remote;

import android.os.Build;
import android.provider.Settings;

import org.droidparts.Injector;

/**
 * Describes this phone and app for the server.
 */
public class RemoteDevice {
    public String device_identifier;
    public String device_os = "android";
    public String device_model = Build.MODEL;
    public String device_os_version = Build.VERSION.RELEASE;
    public String app_version = "2.6.5";

    public RemoteDevice() {
        // The identifier is the secure-settings Android ID, read through the application context
        // each time an instance is built.
        device_identifier = Settings.Secure.getString(Injector.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
