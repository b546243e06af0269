/*
 * Uses the platform android.app DialogFragment and FragmentManager rather than the androidx ones,
 * so callers must pass a platform fragment manager. It inflates the no-internet layout over a
 * transparent window background, and the button closes the dialog. showDialog creates and shows a
 * fresh instance.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torsatia.android.findsterduo.R;

public class NoInternetDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_internet_fragment, container, true);

        // Assumes the dialog and its window already exist when the view is created.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView button = view.findViewById(R.id.no_internet_button);
        // Closes the dialog through getDialog() rather than the fragment's own dismiss.
        button.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }

    public void show(FragmentManager manager) {
        super.show(manager, "NoInternetDialog");
    }

    public static void showDialog(FragmentManager manager) {
        NoInternetDialog noInternetDialog = new NoInternetDialog();
        noInternetDialog.show(manager);
    }
}
