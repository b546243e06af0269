/*
 * Ignores the given url, uploads the assist file kept for this device with a token, and ends the
 * task with the given error and reason when asked to read the offline assist timestamp.
 */
package com.torsatia.android.findsterduo.task;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.controller.TrinityController;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

public class AssistOnlineTask extends AssistTask {

    public AssistOnlineTask(BluetoohFindsterDevice device, TrinityController locationController, GattManager gattManager) {
        super(device, locationController, gattManager);
    }

    @Override
    protected void startUpload(String url, boolean useToken) {
        super.startUpload(new GnssPreferences().getOnlineAssistFileForDevice(getDevice()).getPath(), true);
    }

    @Override
    protected void readOfflineAssistTs(String error, String reason) {
        setCompletedWithError(error, reason);
    }
}
