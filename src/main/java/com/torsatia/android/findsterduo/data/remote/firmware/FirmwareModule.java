/*
 * Device module with a serial and a file_key naming, by key, the FirmwareFile that applies to it.
 */
package com.torsatia.android.findsterduo.data.remote.firmware;

public class FirmwareModule {
    public String serial;
    public String file_key;
    public String type;

    @Override
    public String toString() {
        return "FirmwareModule - Serial: " + serial + ", Type: " + type;
    }
}
