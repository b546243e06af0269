package com.torsatia.android.findsterduo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;

/**
 * Firmware metadata, keyed by device serial number and appended to a fixed prefix. Only the notes
 * are global.
 */
public class FirmwarePreferences {

    private static final String KEY_VERSION = "fw_v_";
    private static final String KEY_BUILD_NUMBER = "fw_bn_";
    private static final String KEY_NOTES = "fw_notes";
    private static final String KEY_REMOTE_PATH = "fw_remote_path_";
    private static final String KEY_LOCAL_PATH = "fw_local_path_";


    private SharedPreferences preferences;

    public FirmwarePreferences() {
        // Let's not store these in the DefaultPreferences. This way, they are
        // easily cleared.
        preferences = Injector.getApplicationContext().getSharedPreferences("firmware_prefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    // This is based on device serial number
    public void setFwVersion(String key, String firmwareVersion) {
        SharedPreferences.Editor editor = preferences.edit();
        String prefKey = KEY_VERSION + key;
        editor.putString(prefKey, firmwareVersion);
        editor.apply();
    }

    @Nullable
    private String getFwVersion(String key) {
        String prefKey = KEY_VERSION + key;
        return preferences.getString(prefKey, null);
    }

    // This is based on device serial number
    public void setFwBuildNumber(String key, int FwBuildNumber) {
        SharedPreferences.Editor editor = preferences.edit();
        String prefKey = KEY_BUILD_NUMBER + key;
        editor.putInt(prefKey, FwBuildNumber);
        editor.apply();
    }

    // Stored firmware build number, or the given default (-1 if none)
    public int getBuildNumber(String key, Integer bn) {
        if (bn == null) {
            bn = Integer.valueOf(-1);
        }
        String prefKey = KEY_BUILD_NUMBER + key;
        return preferences.getInt(prefKey, bn);
    }

    public void setNotes(String notes) {
        SharedPreferences.Editor editor = preferences.edit();
        String prefKey = KEY_NOTES;
        editor.putString(prefKey, notes);
        editor.apply();
    }

    public String getNotes() {
        return preferences.getString(KEY_NOTES, "");
    }

    // Keeps the path and the filename of the firmware file on the server.
    public void setFwRemoteFilePath(String key, String filePath) {
        SharedPreferences.Editor editor = preferences.edit();
        String prefKey = KEY_REMOTE_PATH + key;
        editor.putString(prefKey, filePath);
        editor.apply();
    }

    @Nullable
    public String getFwRemoteFilePath(String key) {
        String prefKey = KEY_REMOTE_PATH + key;
        return preferences.getString(prefKey, null);
    }

    public void setFwLocalFilePath(String key, String filePath) {
        // Let's remove the old file if there is one.
        String prefKey = KEY_LOCAL_PATH + key;
        String oldFilePath = preferences.getString(prefKey, null);
        // A replaced firmware file is deleted so stale downloads do not pile up. The same path is
        // kept.
        if (!TextUtils.isEmpty(oldFilePath) && !oldFilePath.equals(filePath)) {
            File oldFile = new File(oldFilePath);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefKey, filePath);
        editor.apply();
    }

    @Nullable
    public String getFwLocalFilePath(String key) {
        String prefKey = KEY_LOCAL_PATH + key;
        String filePath =  preferences.getString(prefKey, null);
        // If the file no longer exists on disk, the path is no longer valid.
        // Let's return a null filePath in this case.
        if (filePath != null && !new File(filePath).exists()) {
            filePath = null;
        }
        return filePath;
    }

    // Used to get list of serial numbers, e.g. current hub and beacons
    //
    public List<String> getSerialList() {
        Context context = Injector.getApplicationContext();

        // Let's get the serial numbers for the hub and all of the beacons the user owns.
        List<BluetoohFindsterDevice> deviceList = new ArrayList<>();
        List<String> serialList = new ArrayList<>();
        deviceList.addAll(((HubDataManager) Injector.getDependency(context, HubDataManager.class))
                    .getHubs());
        deviceList.addAll(((BeaconDataManager) Injector.getDependency(context, BeaconDataManager.class))
                            .getBeaconsOwnedByMe());

        // If any of the serial numbers are empty, clear the list.
        for (BluetoohFindsterDevice device: deviceList) {
            if (TextUtils.isEmpty(device.getSerialNumber())) {
                serialList.clear();
                break;
            }
            serialList.add(device.getSerialNumber());
        }

        // If no items are in the list, clear it.
        if (serialList.size() < 1) {
            serialList.clear();
        }

        return serialList;
    }

    public int getLatestBuildNumber(BluetoohFindsterDevice device) {
        // Stored build number, or the device's current one (or -1)
        return getBuildNumber(device.getSerialNumber(), device.getFwBuildNumber());
    }

    public String getLatestVersion(BluetoohFindsterDevice device) {
        return getFwVersion(device.getSerialNumber());
    }

    public File getDownloadFile(String urlLocation) throws Exception {
        File firmwareDir = new File(FileUtils.getDownloadDirectory().getAbsoluteFile(), "firmware/");
        if (!firmwareDir.exists()) {
            firmwareDir.mkdir();
        }
        // The last URL segment plus "-" becomes the temp-file prefix. A URL without a path gives
        // the prefix "null-".
        String filename = Uri.parse(urlLocation).getLastPathSegment() + "-";
        String extension = ".zip";
        File downloadLocation = FileUtils.getDownloadLocation(firmwareDir, filename, extension);
        return downloadLocation;
    }

    // Clears the preferences and deletes the firmware files from the local disk.
    public void clearPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        // Files are found through getSerialList, so if that list comes back empty no files are
        // deleted, although all keys are still cleared.
        for (String serialNumber: getSerialList()) {
            String filePath = getFwLocalFilePath(serialNumber);
            if (filePath != null) {
                new File(filePath).delete();
            }
        }
        editor.clear();
        editor.apply();
    }
}
