/*
 * Shows a dialog with a grid of round swatches built from a colour array resource. show stores the
 * array id in the arguments so the grid can be rebuilt, while the callback is kept only in a
 * field.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.ArrayRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

/**
 * A grid of colour circles from a colour array. A tap reports the colour, with a darker shade as
 * its sub colour and the array's id as the dialog id, and closes the dialog.
 */
public class ColorChooserDialog extends DialogFragment {

    private static final String EXTRA_COLORS = "colors";
    private Callback callback;

    public void show(FragmentManager fm, Callback callback, @ArrayRes int colorsArray) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_COLORS, colorsArray);
        setArguments(args);
        this.callback = callback;
        show(fm, "COLOR_CHOOSER");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int colorsArray = getArguments().getInt(EXTRA_COLORS);
        // This is 48 dp in pixels; for example, at density 2 it is 96 px, giving 24 px of padding
        // and 12 px margins around each swatch.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(getContext());
        // The rows follow from the colour count; for example, ten colours fill two rows and half
        // of a third.
        grid.setColumnCount(4);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        for (final int color : ResourceUtils.getColorArray(colorsArray)) {
            View circle = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            circle.setBackground(shape);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            circle.setOnClickListener(v -> {
                // Recreated by the system, the dialog has no callback and only closes.
                if (callback != null) {
                    // The array id is passed as the dialog id, so one callback can tell apart
                    // choosers opened with different arrays. The sub colour is ColorUtils.darker
                    // with 0.2.
                    callback.onColorSelection(colorsArray, color, ColorUtils.darker(color, 0.2f));
                }
                dismiss();
            });
            grid.addView(circle, params);
        }
        // requireContext throws when the fragment is not attached.
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.color_chooser_title).setView(grid).create();
    }

    public interface Callback {
        void onColorSelection(int dialogId, int color, int subColor);
    }
}
