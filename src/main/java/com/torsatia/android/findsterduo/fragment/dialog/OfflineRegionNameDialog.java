/*
 * Reuses the new-fence layout to ask for a name for an offline map region, replacing the hint, the
 * button text and the description. A non-empty name is passed to the callback and the dialog is
 * dismissed. An empty name only shows an error on the field.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import org.droidparts.Injector;

/**
 * This class is used for asking name of region to download offline
 */
public class OfflineRegionNameDialog extends DialogFragment implements View.OnClickListener {

    private EditText mFenceNameEdittext;
    private OnOfflineRegionNameWriteCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same inflation as the fence dialog, so the root's layout_ attributes are not applied.
        View view = View.inflate(Injector.getApplicationContext(), R.layout.dialog_new_fence_name, null);

        mFenceNameEdittext = view.findViewById(R.id.new_fence_name);
        mFenceNameEdittext.setHint("Region Name");

        Button button = view.findViewById(R.id.new_fence_confirmation);
        button.setText("Save");
        button.setOnClickListener(this);

        TextView description = view.findViewById(R.id.new_fence_description);
        description.setText("Pick a name to identify this region\n(ex: 'Central Park'; 'My neighborhood')");

        return view;
    }

    @Override
    public void onClick(View v) {

        String fenceName = mFenceNameEdittext.getText().toString();
        // TextUtils.isEmpty is true for null or zero length, so an empty field sets the error and
        // keeps the dialog open. A name of only spaces still passes.
        if (TextUtils.isEmpty(fenceName)) {
            mFenceNameEdittext.setError("Invalid Name");
            return;
        }
        // The callback runs before dismiss. mCallback is set when the dialog is shown through
        // show; after recreation the host is used when it implements the callback.
        if (mCallback == null && getParentFragment() instanceof OnOfflineRegionNameWriteCallback) {
            mCallback = (OnOfflineRegionNameWriteCallback) getParentFragment();
        } else if (mCallback == null && getActivity() instanceof OnOfflineRegionNameWriteCallback) {
            mCallback = (OnOfflineRegionNameWriteCallback) getActivity();
        }
        if (mCallback != null) {
            mCallback.onRegionNameWrite(fenceName);
        }
        dismiss();
    }


    public void show(FragmentManager fragmentManager, OnOfflineRegionNameWriteCallback callback) {
        mCallback = callback;
        super.show(fragmentManager, "OFFLINE_REGION_NAME");
    }


    public interface OnOfflineRegionNameWriteCallback {
        void onRegionNameWrite(String regionName);
    }
}
