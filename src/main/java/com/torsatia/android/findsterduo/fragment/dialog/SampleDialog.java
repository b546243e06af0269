/*
 * Generic message dialog with a title, a message, a button label and a button tint, all passed
 * through the arguments bundle. The three show overloads end in the five-argument one. The
 * resource-id overload resolves strings through ResourceUtils, and the shorter overloads default
 * the tint to colorAccent. onCreate copies the arguments into fields, onCreateView applies them to
 * the views, and the button only dismisses.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class SampleDialog extends DialogFragment implements View.OnClickListener {

    private String mTitle;
    private String mMessage;
    private String mButtonString;
    private int mColorButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the strings stay null and the color stays 0.
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
            mMessage = getArguments().getString("message");
            mButtonString = getArguments().getString("button_string");
            // getInt returns 0 when the key is missing, and 0 as a color is fully transparent.
            mColorButton = getArguments().getInt("button_color");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is not attached to the container, because the DialogFragment adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.sample_dialog, container, false);

        // Making Background Transparent for remove gaps
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A window feature can only be requested before the window's content is set, so this
            // has to happen before the view reaches the dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        TextView title = view.findViewById(R.id.sample_dialog_title);
        title.setText(mTitle);

        TextView message = view.findViewById(R.id.sample_dialog_message);
        message.setText(mMessage);

        Button button = view.findViewById(R.id.sample_dialog_button);
        button.setText(mButtonString);
        // One color is used for every button state. mColorButton must be a resolved ARGB value,
        // not a color resource id, which is why the overloads pass it through
        // ResourceUtils.getColor.
        button.setBackgroundTintList(ColorStateList.valueOf(mColorButton));
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }


    /**
     * The color argument is an ARGB color value, for example the result of ResourceUtils.getColor,
     * and not an R.color id.
     */
    public void show(FragmentManager fragmentManager, String title, String message, String buttonString, int color) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("button_string", buttonString);
        bundle.putInt("button_color", color);

        setArguments(bundle);
        setCancelable(true);
        super.show(fragmentManager, "sample_dialog");
    }

    public void show(FragmentManager fragmentManager, String title, String message, String buttonString) {

        // Uses colorAccent as the default tint.
        show(fragmentManager, title, message, buttonString, ResourceUtils.getColor(R.color.colorAccent));
    }

    public void show(FragmentManager fragmentManager, int titleId, int messageId, int buttonStringId) {

        // Each string id is resolved to text before it goes into the bundle, because onCreate
        // reads the values as strings.
        show(fragmentManager, ResourceUtils.getString(titleId), ResourceUtils.getString(messageId), ResourceUtils.getString(buttonStringId), ResourceUtils.getColor(R.color.colorAccent));
    }

}
