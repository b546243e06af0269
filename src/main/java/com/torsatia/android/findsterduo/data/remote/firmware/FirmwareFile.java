/*
 * One downloadable firmware file; FirmwareObject matches its key against a module's file_key, and
 * toString leaves out key and sha1.
 */
package com.torsatia.android.findsterduo.data.remote.firmware;

public class FirmwareFile {
    public String certification;
    public String type;
    public String url;
    public String key;
    public String sha1;

    @Override
    public String toString() {
        return "FirmwareFile -  " + type + "-" + certification + ", Url: " + url;
    }
}
