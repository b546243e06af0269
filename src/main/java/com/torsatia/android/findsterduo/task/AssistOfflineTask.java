/*
 * Uploads the offline assist file stored for the day instead of a downloaded one, ignoring the
 * given url and sending the local path without a token. If no file is found, the task ends with a
 * file error.
 */
package com.torsatia.android.findsterduo.task;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.controller.TrinityController;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

import java.io.File;

public class AssistOfflineTask extends AssistTask {

    public AssistOfflineTask(BluetoohFindsterDevice device, TrinityController locationController, GattManager gattManager) {
        super(device, locationController, gattManager);
    }

    @Override
    protected void startUpload(String url, boolean useToken) {
        // Marks the run as offline for the base task before the file lookup.
        mPerformingOnlineAssist = false;

        File assistFile = new GnssPreferences().getOfflineAssistForDay(null);
        if (assistFile == null) {
            setCompletedWithError("file error", "file does not exist");
        } else {
            super.startUpload(assistFile.getAbsolutePath(), false);
        }
    }
}
