/*
 * Non-cancelable prompt about an available update. The update button starts DFU through
 * TrinityUtilsActivity.startDfu, passing null and false, and then dismisses. The close button only
 * dismisses. show attaches an empty arguments bundle and uses a fixed tag.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;

public class NewUpdateDialog extends DialogFragment implements View.OnClickListener {

    private ImageView closeImageButton;
    private LinearLayout updateButtonLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_update, container);

        closeImageButton = (ImageView) view.findViewById(R.id.new_update_close);
        closeImageButton.setOnClickListener(this);

        updateButtonLayout = (LinearLayout) view.findViewById(R.id.new_update_update_now);
        updateButtonLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Both buttons reach dismiss, and only the update button starts DFU before it.
        if (v == updateButtonLayout) {
            TrinityUtilsActivity.startDfu(getActivity(), null, false);
        }

        dismiss();
    }

    public void show(FragmentManager fragmentManager) {
        Bundle bundle = new Bundle();
        // An empty bundle: no arguments are read by this class.
        setArguments(bundle);
        // With cancelling off, the close and update buttons are the only ways to leave the dialog.
        setCancelable(false);
        super.show(fragmentManager, "new_update_available");
    }

}
