/*
 * Lets the user share one of their beacons with another account by email. Page 0 lists the
 * beacons; tapping one stores it as selectedBeacon, fills in its name and image, and flips to page
 * 1, which holds the email form. The email can be typed or taken from a picked contact once the
 * read-contacts permission is granted. Send validates the email, asks for confirmation, then calls
 * RestClient.share with this activity as the listener. The success or error callback hides the
 * progress view, shows a dialog and tracks the result, and success closes the activity when its
 * dialog is acknowledged.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.adapters.ShareBeacon;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.helper.RecyclerItemClickHelper;
import com.torsatia.android.findsterduo.interfaces.OnInviteSentListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.permissions.BasePermission;
import com.torsatia.android.findsterduo.permissions.ReadContactsPermission;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.ValidatorUtil;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class ShareActivity extends BaseActivity implements View.OnClickListener, OnInviteSentListener, BasePermission.Callback {

    private ShareBeacon adapter;
    /**
     * Set by list taps and read by the confirmation dialog and the share call; the form page is
     * only reached after a non-null item has been stored here.
     */
    private Beacon selectedBeacon;

    @InjectView(id = R.id.share_viewflipper)
    ViewFlipper mViewFlipper;
    @InjectView(id = R.id.share_beacons_listView)
    RecyclerView mRecyclerView;

    @InjectView(id = R.id.share_beacon_image)
    CircularImageView mBeaconImageView;
    @InjectView(id = R.id.share_beacon_name)
    AutoResizeTextView mNameTextView;
    @InjectView(id = R.id.share_beacon_email)
    EditText mEmailEditText;

    @InjectView(click = true, id = R.id.share_beacon_send_invite)
    Button mSendInviteButton;
    @InjectView(click = true, id = R.id.share_beacon_select_contact)
    Button mContactButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        changeTitle(ResourceUtils.getString(R.string.share_findster));
        // The back arrow this shows arrives as android.R.id.home and is handled in
        // onOptionsItemSelected.
        showBackButton();

        adapter = new ShareBeacon();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Animation inAnimation = AnimationUtils.loadAnimation(ShareActivity.this, R.anim.slide_in_right);
        Animation outAnimation = AnimationUtils.loadAnimation(ShareActivity.this, R.anim.slide_out_left);
        mViewFlipper.setInAnimation(inAnimation);
        mViewFlipper.setOutAnimation(outAnimation);

        RecyclerItemClickHelper.addTo(mRecyclerView).setOnItemClickListener(new RecyclerItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                selectedBeacon = adapter.getItem(position);
                // A null item leaves the list page in place and the form untouched.
                if (selectedBeacon != null) {
                    mNameTextView.setText(String.format("Share %s with:", selectedBeacon.getName()));
                    Picasso.with(Injector.getApplicationContext())
                            .load(selectedBeacon.getImagePath() != null ? new File(selectedBeacon.getImagePath()) : null)
                            .fit()
                            .centerCrop()
                            .placeholder(selectedBeacon.getType().avatar())
                            .into(mBeaconImageView);
                    // Child 1 is the email form page.
                    mViewFlipper.setDisplayedChild(1);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())  {
            case android.R.id.home:
                // The toolbar home arrow acts the same as the system back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == mContactButton) {
            // The contact picker is opened only from permissionGranted, so nothing happens here
            // until the permission is granted.
            ReadContactsPermission readContactsPermission = new ReadContactsPermission(this, this);
            readContactsPermission.requestPermission();
        } else if (view == mSendInviteButton) {
            // validateEmail sets or clears the field's error itself, so a failed check needs
            // nothing more here.
            if (validateEmail()) {
                showPopUpConfirmation();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled or failed results are dropped without
        // reaching super, whatever their request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 matches the contact-pick request started in permissionGranted.
                case 1 :
                    Cursor email_cursor = null;
                    String email = "";
                    try {
                        Uri contactUri = data.getData();
                        // The last path segment of the picked contact's URI is used as its contact
                        // ID to query that contact's email rows.
                        String id = contactUri.getLastPathSegment();
                        email_cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id},
                            null);
                        int emailIndex = email_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // Only the first email row is read; a contact with no email leaves email
                        // as the empty string.
                        if (email_cursor.moveToFirst()) {
                            email = email_cursor.getString(emailIndex);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        if (email_cursor != null) {
                            email_cursor.close();
                        }
                        // The finally block always writes the field and validates it again, so the
                        // shown error matches the picked value, or the empty string when the
                        // lookup failed.
                        mEmailEditText.setText(email);
                        validateEmail();
                    }
                    break;
                default :
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onInviteSentSuccess(String email) {
        hideProgress();
        // The activity closes only when the user taps OK on the success dialog.
        ShowDialogUtil.showOkDialog(this, "Findster successfully shared!", String.format("You have shared your Findster with %s.", email), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AnalyticsTrackers.getInstance().trackEvent("share", "findster", "success");
    }

    @Override
    public void onInviteSentError(com.torsatia.android.findsterduo.network.Error error) {
        hideProgress();
        ShowDialogUtil.showOkDialog(this, "Error", error.message());
        // The server's error message becomes the event label, so each distinct message is tracked
        // separately.
        AnalyticsTrackers.getInstance().trackEvent("share", "findster", error.message());
    }

    private boolean validateEmail() {
        AuthPreferences authPreferences = new AuthPreferences();

        String email = mEmailEditText.getText().toString();
        if (!ValidatorUtil.isValidEmail(email)) {
            mEmailEditText.setError("Invalid Email");
            return false;
        } else if (email.equals(authPreferences.getUser())) {
            mEmailEditText.setError("You cannot share your Findsters with your own account.");
            return false;
        } else {
            // Clears an error left by an earlier failed check.
            mEmailEditText.setError(null);
        }
        return true;
    }

    private void showPopUpConfirmation() {
        // The email is read when the dialog is built and kept as final, so edits made while the
        // dialog is open don't change the address that is sent.
        final String email = mEmailEditText.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share Findster");
        builder.setMessage("Are you sure you'd like to share " + selectedBeacon.getName() + " with "+ email + "? This person will have access to the module's profile and location.");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; nothing is sent and the form keeps its input.
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
                // Progress is shown before the request and hidden in both listener callbacks.
                showProgress();
                AnalyticsTrackers.getInstance().trackEvent("share", "findster", "request");
                RestClient.instance().share(selectedBeacon, email, ShareActivity.this);
            }
        });

        builder.create().show();
    }

    @Override
    public void permissionGranted(String name) {
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 1 sends the result to the case 1 branch of onActivityResult.
        startActivityForResult(pickContact, 1);
    }

    @Override
    public void permissionDenied(String name) {}

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "Add Share";
    }
}
