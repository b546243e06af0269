/*
 * Shows compass accuracy as low, medium or high with a matching colour, and the dialog closes
 * itself when accuracy reaches high. It displays the current value from PhoneController when the
 * view is built. It then follows compass accuracy events from the EventBus for as long as its view
 * exists.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;

public class CalibrationDialog extends DialogFragment {

    private TextView mAccuracyTextView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_calibration, container);

        final Button closeBtn = (Button) view.findViewById(R.id.dialog_calibration_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mAccuracyTextView = (TextView) view.findViewById(R.id.dialog_calibration_accuracy);
        // Seeds the label with the current accuracy through the same method the event bus calls.
        accuracyChanged("trigger.event.phone.location_compass_accuracy",
                PhoneController.instance().getAccuracy());

        // Registering here and unregistering in onDestroyView means events reach this dialog only
        // while its text view exists.
        EventBus.registerAnnotatedReceiver(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.unregisterAnnotatedReceiver(this);

        super.onDestroyView();
    }

    public void show(FragmentManager fm) {
        // Showing after the host state is saved throws IllegalStateException. The exception is
        // logged and the dialog is not shown.
        try {
            super.show(fm, "CALIBRATION_SCREEN");
        } catch (final IllegalStateException e) {
            Log.e(e);
        }
    }

    @Override
    public void dismiss() {
        // Guards repeated high-accuracy events and close clicks against dismissing a dialog that
        // is not visible.
        if (super.isVisible()) {
            super.dismiss();
        }
    }

    @ReceiveEvents(name = {
            "trigger.event.phone.location_compass_accuracy"
    })
    public void accuracyChanged(final String event, final int[] accuracy) {
        int color;
        String text;
        // Only the second element of the accuracy array is read, as a SensorManager accuracy
        // status. Unreliable, low and any other value fall to the red "low" case.
        switch (accuracy[1]) {
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                color = ResourceUtils.getColor(R.color.orange);
                text = "medium";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                color = ResourceUtils.getColor(R.color.green);
                text = "high";

                // Dismiss dialog when accuracy is good
                dismiss();
                break;
            default:
                color = ResourceUtils.getColor(R.color.red);
                text = "low";
                break;
        }

        mAccuracyTextView.setText(text);
        mAccuracyTextView.setTextColor(color);
    }
}
