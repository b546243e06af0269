/*
 * Runs a BLE write test on the COMM write characteristic. A start command, pck_count numbered
 * packets and a stop command are written one at a time, each queued from the previous write's
 * onWrite callback. Every callback counts a success or a failure, and the time from startTask to
 * completion is kept for getTaskTime; the counters and duration are exposed through getters.
 */
package com.torsatia.android.findsterduo.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.TaskState;
import com.torsatia.android.findsterduo.utils.TaskType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.bus.EventBus;

public class WriteTask extends FindsterTask implements GattCharacteristicWriteOperation.OnGattCharacteristicWrite {

    /**
     * Whole send sequence built by startTask; next_operation_index points at the next entry to
     * queue, and clearing the list stops the chain.
     */
    private List<GattCharacteristicWriteOperation> operationList;

    private static final byte CMD_BLE_WO_RSP_TEST_START_ID = (byte)0xF0;
    private static final byte CMD_BLE_WO_RSP_TEST_COUNT_ID = (byte)0xF1;
    private static final byte CMD_BLE_WO_RSP_TEST_STOP_ID = (byte)0xF2;

    private static final int CMD_BLE_WO_RSP_TEST_PAYLOAD = 1;

    private int next_operation_index = 0;
    private TaskState state;
    private SensorTrinity sensorTrinity;

    private BluetoothDevice bluetoothDevice;

    private long start_ts;
    private long end_ts;
    private int success_count;
    private int fail_count;
    /**
     * Number of counter packets sent between the start and stop commands, taken from the
     * constructor.
     */
    private int pck_count;


    public WriteTask(BluetoohFindsterDevice device, final GattManager gattManager, int pckCount) {
        super(device, gattManager);
        pck_count = pckCount;
        operationList = new ArrayList<>();
        bluetoothDevice = BluetoothMainController.instance().getTrinityController().getBluetoothDevice(device.getAddress());

        sensorTrinity = SensorTrinity.COMM;
        state = TaskState.WAITING;
        EventBus.postEvent("trigger.event.findster.task.available", this);
    }

    @Override
    public void start() {
        state = TaskState.STARTED;
        EventBus.postEvent("trigger.event.findster.task.started", this);
        startTask();

    }

    @Override
    public void stop(String reason) {
        setCompletedWithError(!TextUtils.isEmpty(reason) ? reason : "Error");
    }

    @Override
    public void onWrite(GattCharacteristicWriteOperation operation, int status, GattCharacteristicWriteOperation.ErrorCode error) {
        // Every callback is counted, including those for the start and stop commands; any status
        // other than GATT_SUCCESS counts as a failure and does not stop the chain.
        if(status == BluetoothGatt.GATT_SUCCESS)
            success_count++;
        else
            fail_count++;

        // Example: pck_count 3 gives 5 writes. startTask queues index 0, the next four callbacks
        // queue indexes 1 to 4, and the fifth callback finds the index equal to 5 and completes.
        if (operationList.size() > 0 ) {
            if(next_operation_index < operationList.size()) {
                mGattManager.queue(operationList.get(next_operation_index));
                next_operation_index++;
                EventBus.postEvent("trigger.event.findster.task.updated", this);
            } else {
                setCompleted();
            }
        }
    }


    private void startTask() {
        state = TaskState.SYNCING;
        // Counters and the start time are reset before the first write, so the counts and
        // getTaskTime cover only this run.
        next_operation_index = 0;
        start_ts = System.currentTimeMillis();
        success_count = 0;
        fail_count = 0;

        //tell firmware to start processing data from ble
        operationList.add(new GattCharacteristicWriteOperation(bluetoothDevice, sensorTrinity.getServiceUUID(), sensorTrinity.getWriteUUID(),
                new byte[]{CMD_BLE_WO_RSP_TEST_START_ID}, this));

        for(int i = 0; i < pck_count; i++) {
            //send counter
            byte[] packet = ByteBuffer.allocate(4).putInt(i).array();
            operationList.add(new GattCharacteristicWriteOperation(bluetoothDevice, sensorTrinity.getServiceUUID(), sensorTrinity.getWriteUUID(),
                    packet, this));
        }

        //tell firmware to stop processing data from ble
        operationList.add(new GattCharacteristicWriteOperation(bluetoothDevice, sensorTrinity.getServiceUUID(), sensorTrinity.getWriteUUID(),
                new byte[]{CMD_BLE_WO_RSP_TEST_STOP_ID}, this));

        // Only the first write is queued here; the rest follow from onWrite.
        mGattManager.queue(operationList.get(next_operation_index));
        next_operation_index++;
    }

    private void setCompleted() {
        // end_ts is set only here, so getTaskTime is meaningful only after completion.
        end_ts = System.currentTimeMillis();
        operationList.clear();
        Log.e(TAG, "Write Test Completed!");
        state = TaskState.COMPLETED;
        EventBus.postEvent("trigger.event.findster.task.finished", this);
    }

    /**
     * This clears the list, so callbacks of writes already started stop chaining and do not reach
     * setCompleted.
     */
    private void setCompletedWithError(String error) {
        operationList.clear();
        state = TaskState.ERROR;
        Log.e(TAG, error);
        EventBus.postEvent("trigger.event.findster.task.error", this);
    }

    @Override
    public int getProgress() {
        if (operationList == null || operationList.size() == 0) {
            return 0;
        } else {
            // Example: 5 writes with index 2 give 2 * 100 / 5 = 40; after completion the list is
            // cleared and progress reads 0.
            return (next_operation_index * 100 / operationList.size());
        }
    }

    @Override
    public String getMessage() {
        switch (state) {
            case SYNCING:
                return "Writing Data";
            case COMPLETED:
                return "Process Completed";
            case ERROR:
                return "Error Writing Data";
            default:
                return "";
        }
    }

    @Override
    public TaskState getState() {
        return state;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.WRITE_TEST;
    }

    public long getTaskTime() {
        return end_ts - start_ts;
    }

    public int getSuccessCount() {
        return success_count;
    }

    public int getFailCount() {
        return fail_count;
    }

    public int getPckCount() {
        return pck_count;
    }
}
