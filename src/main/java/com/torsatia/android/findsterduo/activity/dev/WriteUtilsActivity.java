/*
 * Developer screen that drives a WriteTask against one device passed in the launching intent, to
 * measure packet writes over the GATT link. The start button sets the COMM write characteristic to
 * acknowledged or unacknowledged writes according to the switch, reads a packet count, and starts
 * a new task. Task events delivered by the event bus are filtered to the current task and rendered
 * as packet counts and, at the end, total time.
 */
package com.torsatia.android.findsterduo.activity.dev;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.task.WriteTask;
import com.torsatia.android.findsterduo.utils.DateUtils;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

public class WriteUtilsActivity extends BaseActivity {
    private static final String EXTRA_DEVICE = "extra_device";

    @InjectView(id = R.id.write_utils_switch_layout)
    LinearLayout switchLayout;
    @InjectView(id = R.id.write_utils_switch)
    SwitchCompat switchCompat;
    @InjectView(id = R.id.write_utils_count)
    EditText editText;

    @InjectView(id = R.id.write_utils_start)
    Button startButton;

    @InjectView(id = R.id.write_utils_message)
    TextView messageTextView;

    private BluetoohFindsterDevice findsterDevice;
    private WriteTask taskHelper;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.write_utils);

        // The extra is cast to Beacon, so callers of start must pass a Beacon. A missing extra
        // closes the screen before any listener is wired.
        findsterDevice = (Beacon) getIntent().getSerializableExtra(EXTRA_DEVICE);

        if (null == findsterDevice) {
            finish();
            return;
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothGatt gatt = BluetoothMainController.instance().getGattManager().getGatt(findsterDevice.getAddress());
                // With no GATT connection for the device's address, the tap does nothing.
                if(gatt == null) return;

                // Checked selects WRITE_TYPE_DEFAULT, which waits for a response; unchecked
                // selects WRITE_TYPE_NO_RESPONSE. The write type is set before the count is
                // parsed, so it changes even when the count turns out invalid.
                if(switchCompat.isChecked()) {
                    gatt.getService(SensorTrinity.COMM.getServiceUUID())
                            .getCharacteristic(SensorTrinity.COMM.getWriteUUID()).setWriteType(
                                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    gatt.getService(SensorTrinity.COMM.getServiceUUID())
                            .getCharacteristic(SensorTrinity.COMM.getWriteUUID()).setWriteType(
                                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }

                // Does nothing when the count field is empty or not a number.
                int count;
                try {
                    count = Integer.parseInt(editText.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                // Each start replaces taskHelper, so later events from an earlier task are dropped
                // by the identity check in findsterTaskChanged.
                taskHelper = new WriteTask(findsterDevice, BluetoothMainController.instance().getGattManager(), count);
                taskHelper.start();
            }
        });
    }


    @ReceiveEvents(name = {
            "trigger.event.findster.task.started",
            "trigger.event.findster.task.updated",
            "trigger.event.findster.task.finished",
            "trigger.event.findster.task.error"
    })
    public void findsterTaskChanged(String action, FindsterTask task) {

        // Identity comparison: only events for the task started from this screen update the UI.
        if(task != taskHelper) return;

        StringBuilder sb = new StringBuilder();

        switch (action) {
            // "started" falls through into "updated": it first hides the input controls, then
            // shows the three packet counters.
            case "trigger.event.findster.task.started":
                startButton.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
                switchLayout.setVisibility(View.GONE);
            case "trigger.event.findster.task.updated":
                sb.append("Total Pck: ").append(taskHelper.getPckCount()).append("\n");
                sb.append("Pck writed: ").append(taskHelper.getSuccessCount()).append("\n");
                sb.append("Pck error: ").append(taskHelper.getFailCount());
                break;

            // "error" falls through into "finished", so an error shows an "Error" line followed by
            // the same final counters and total time. Any other action leaves the message empty.
            case "trigger.event.findster.task.error": sb.append("Error").append("\n");
            case "trigger.event.findster.task.finished":
                sb.append("Total Pck: ").append(taskHelper.getPckCount()).append("\n");
                sb.append("Pck writed: ").append(taskHelper.getSuccessCount()).append("\n");
                sb.append("Pck error: ").append(taskHelper.getFailCount()).append("\n");
                sb.append("Total Time: ").append(taskHelper.getTaskTime()).append(" ms (")
                    .append(DateUtils.getDurationBreakdown(taskHelper.getTaskTime()))
                    .append(")");
                break;
        }

        messageTextView.setText(sb.toString());
    }

    public static void start(Context context, BluetoohFindsterDevice findster) {
        // Either argument being null makes this a no-op.
        if(context == null || findster == null) return;

        Intent intent = new Intent(context, WriteUtilsActivity.class);

        intent.putExtra(EXTRA_DEVICE, findster);

        context.startActivity(intent);
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public String screenName() {
        return "WriteUtilsActivity";
    }
}
