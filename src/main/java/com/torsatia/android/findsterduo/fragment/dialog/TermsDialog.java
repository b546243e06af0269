/*
 * Terms-and-conditions dialog with accept and close buttons that reports the user's choice to a
 * Callback. show stores the callback before displaying the dialog. A click calls onTermsAccepted
 * with true for the accept button and false for any other view, and leaves closing the dialog to
 * the receiver. If the dialog was recreated without show, any click just dismisses it.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torsatia.android.findsterduo.R;
import com.rey.material.widget.Button;

public class TermsDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Set only in show and not kept across recreation, which onClick checks for.
     */
    private Callback mCallback;
    private Button acceptButton;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.terms_conditions,container);
        acceptButton = (Button) view.findViewById(R.id.terms_accept);
        Button rejectButton = (Button) view.findViewById(R.id.terms_close);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        // wrap the dialog window around its content
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return view;
    }

    @Override
    public void onClick(View view) {
        if (mCallback == null) {
            // Recreated by the system without going through show, so there is no receiver.
            dismiss();
            return;
        }
        // Only the accept button is kept for comparison; the reject button is not stored, so every
        // other click counts as a rejection.
        if(view == acceptButton){
            //terms accepted
            mCallback.onTermsAccepted(true);
        }else{
            mCallback.onTermsAccepted(false);
        }
    }


    public interface Callback{
        void onTermsAccepted(boolean isAccepted);
    }


    public void show(FragmentManager fragmentManager,Callback callBack){
        // The callback must be set before super.show, because the buttons can be clicked as soon
        // as the dialog appears.
        mCallback = callBack;
        Bundle args = new Bundle();
        setArguments(args);
        super.show(fragmentManager,"");
    }
}
