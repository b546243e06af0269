/*
 * Release metadata for a firmware manifest; version and build_number must be set for
 * FirmwareObject.isValid to pass.
 */
package com.torsatia.android.findsterduo.data.remote.firmware;

public class FirmwareRelease {
    public String version;
    public Integer build_number;
    public String stage;
    public String notes;

    @Override
    public String toString() {
        return "Release - " + version + ", Build number: " + build_number + ", Stage: " + stage;
    }
}
