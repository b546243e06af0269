/*
 * Shows a small form where the user types an email address, or picks one from contacts, to share
 * the module with. A valid address is confirmed in an alert and then handed to a listener. Both
 * the confirm button and setEmailAddress go through showPopUpConfirmation. On "Yes" it calls the
 * listener given to show or, failing that, the hosting activity. The contacts button asks for the
 * contacts permission first and, once it is granted, launches the system contact picker through
 * the activity, so a picked address must come back through setEmailAddress.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.permissions.BasePermission;
import com.torsatia.android.findsterduo.permissions.ReadContactsPermission;
import com.torsatia.android.findsterduo.utils.ValidatorUtil;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import org.droidparts.Injector;

public class ShareEmailDialog extends DialogFragment implements View.OnClickListener,BasePermission.Callback {
    public interface OnEmailInserted{
        void emailInserted(String email,ShareEmailDialog dialog);
    }


    /**
     * Receiver of a confirmed address; it is set only by show.
     */
    private OnEmailInserted mCallback;
    /**
     * Request code sent with the contact picker intent in permissionGranted.
     */
    public static final int EMAIL_FROM_CONTACTS_RESULT = 1;
    private EditText mEmailEdittext;
    private Button shareFromEmail,shareFromContacts;

    public ShareEmailDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the application context and no parent; the DialogFragment places the
        // returned view in its dialog.
        View view = View.inflate(Injector.getApplicationContext(),R.layout.share_findster_email,null);
        mEmailEdittext = (EditText) view.findViewById(R.id.share_findster_email_email);
        shareFromEmail = (Button) view.findViewById(R.id.share_findster_email_confirm);
        shareFromContacts = (Button) view.findViewById(R.id.share_findster_select_contacts);
        shareFromEmail.setOnClickListener(this);
        shareFromContacts.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v == shareFromEmail){
            showPopUpConfirmation(mEmailEdittext.getText().toString());
        }else if(v == shareFromContacts){
            new ReadContactsPermission(getActivity(),this).requestPermission();
        }


    }

    /**
     * The callback is held only in a field, so after the fragment is recreated it is null and
     * confirming falls back to the hosting activity if it implements OnEmailInserted.
     */
    public void show(FragmentManager fm, OnEmailInserted callback) {
        mCallback = callback;
        super.show(fm,"SHARE_EMAIL");

    }

    /**
     * Must run after onCreateView, since it writes into the text field. The field is filled first
     * because the confirmation validates the field's text, not its argument.
     */
    public void setEmailAddress(String email){
        mEmailEdittext.setText(email);
        showPopUpConfirmation(email);
    }
    private void showPopUpConfirmation(final String email){
        // Validation reads the text field, so both callers put the address there first. An invalid
        // address only marks the field with an error, and no alert appears.
        if(!ValidatorUtil.isValidEmail(mEmailEdittext.getText().toString())){
            mEmailEdittext.setError("Invalid Email");
            return;
        }
        mEmailEdittext.setError(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Share Findster");
        builder.setMessage("Are you sure you'd like to share this Finster with "+email+"? This person will have access to the module's profile and location.");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                // The listener is resolved at click time: the one passed to show, else the
                // activity if it implements OnEmailInserted, else nothing is notified.
                OnEmailInserted callback = mCallback != null ? mCallback
                        : (getActivity() instanceof OnEmailInserted ? (OnEmailInserted) getActivity() : null);
                if (callback != null) {
                    // Only the alert closes here. This fragment stays open and is passed along so
                    // the receiver can dismiss it.
                    callback.emailInserted(email,ShareEmailDialog.this);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void permissionGranted(String permission) {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The picker is started from the activity, so EMAIL_FROM_CONTACTS_RESULT arrives in the
        // activity's onActivityResult, not in this fragment.
        getActivity().startActivityForResult(i, EMAIL_FROM_CONTACTS_RESULT);
    }

    @Override
    public void permissionDenied(String permission) {

    }
}
