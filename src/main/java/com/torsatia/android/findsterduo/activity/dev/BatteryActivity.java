/*
 * Developer screen with three buttons that each set a battery profile on the beacon passed to
 * start, both on the local Beacon object and by writing the same value to the device over
 * Bluetooth, then close.
 */
package com.torsatia.android.findsterduo.activity.dev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;

import org.droidparts.annotation.inject.InjectView;

public class BatteryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * With click set, the injector routes taps on these buttons to this activity's onClick.
     */
    @InjectView(id = R.id.battery_profile_button1, click = true) Button button1;
    @InjectView(id = R.id.battery_profile_button2, click = true) Button button2;
    @InjectView(id = R.id.battery_profile_button3, click = true) Button button3;

    Beacon findsterDevice;

    public static void start(Context context, BluetoohFindsterDevice findsterDevice) {
        if (context == null || findsterDevice == null) return;
        Intent starter = new Intent(context, BatteryActivity.class);
        // The device travels as a Serializable extra under key "1", and onCreate casts it back to
        // Beacon, so the object passed to start must be a Beacon.
        starter.putExtra("1", findsterDevice);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_profile_fragment);
        findsterDevice = (Beacon) getIntent().getSerializableExtra("1");
    }

    @Override
    public String screenName() {
        // Returns no name and opts out of screen tracking.
        return null;
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public void onClick(View v) {

        // Buttons 1 to 3 map to profiles 0, 1 and 2; each writes its profile to the device
        // address, then finishes.
        if (v == button1) {
            findsterDevice.setBatteryProfile(0);
            BluetoothMainController.instance().getTrinityController().batteryWrite(findsterDevice.mAddress, (byte) 0);
            finish();
        } else if (v == button2) {
            findsterDevice.setBatteryProfile(1);
            BluetoothMainController.instance().getTrinityController().batteryWrite(findsterDevice.mAddress, (byte) 1);
            finish();
        } else if (v == button3) {
            findsterDevice.setBatteryProfile(2);
            BluetoothMainController.instance().getTrinityController().batteryWrite(findsterDevice.mAddress, (byte) 2);
            finish();
        }
    }
}
