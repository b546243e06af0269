/*
 * Collects a name for a new geofence and passes it to a CreateFenceCallback when the confirm
 * button is pressed. The layout is inflated against the application context from Injector, and the
 * callback is set only through show.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import org.droidparts.Injector;

/**
 * This class is used for asking name of new Geofence to be created
 */
public class NewFenceNameDialog extends DialogFragment implements View.OnClickListener {

    private EditText mFenceNameEdittext;
    private CreateFenceCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root element's layout_ attributes are not applied when
        // inflating.
        View view = View.inflate(Injector.getApplicationContext(), R.layout.dialog_new_fence_name, null);

        mFenceNameEdittext = view.findViewById(R.id.new_fence_name);
        Button button = view.findViewById(R.id.new_fence_confirmation);
        button.setOnClickListener(this);

        mFenceNameEdittext.setHint("Fence Name");

        return view;
    }

    @Override
    public void onClick(View v) {

        // The text is passed unchanged, including an empty string. onClick does not dismiss, so
        // the dialog stays open after createFence returns. mCallback is only set when the dialog
        // is shown through show.
        String fenceName = mFenceNameEdittext.getText().toString();
        if (mCallback == null) {
            // Recreated by the system without going through show, so there is no receiver.
            dismiss();
            return;
        }
        mCallback.createFence(fenceName);

    }


    public void show(FragmentManager fragmentManager, CreateFenceCallback callback) {
        mCallback = callback;
        super.show(fragmentManager, "FENCE_NAME");
    }


    public interface CreateFenceCallback {
        void createFence(String name);
    }
}
