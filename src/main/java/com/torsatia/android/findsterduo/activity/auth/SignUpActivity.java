/*
 * Collects a first name, last name, email, password and an optional profile picture, and checks
 * them locally. It then submits a new account on a background task and hands the entered email and
 * password back to the caller as the activity result. Taps on the image, create and close views
 * all arrive in onClick, and one shared text watcher clears the error of whichever field has
 * focus. The picked file is held in selectedImage, which the picker callback, state save and
 * restore, loadImage and the sign-up task all share. Every exit in this class goes through the
 * private finish(int), so the caller gets the same extras whether the result is OK or canceled.
 */
package com.torsatia.android.findsterduo.activity.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cat.ppicas.customtypeface.CustomTypeface;
import cat.ppicas.customtypeface.CustomTypefaceFactory;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.fragment.dialog.NoInternetDialog;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.ui.ProgressDialog;
import com.torsatia.android.findsterduo.ui.widget.CircularImageView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.ImagePicker;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.ValidatorUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher,
                                                                 OnImagePickedListener {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    private ImagePicker imagePicker;
    /**
     * Null until an image is picked or restored; it is passed as the new user's photo, so null
     * means sign-up without a picture.
     */
    private File selectedImage;
    /**
     * Copied from the launching intent and echoed back unchanged in every result.
     */
    private boolean isAddingNew;

    /**
     * Its background is removed once a picked image is loaded over it.
     */
    @InjectView(id = R.id.sign_up_placeholder) RelativeLayout mPlaceholder;
    /**
     * Setting click = true has the injector register this activity as the view's click listener,
     * which is how taps reach onClick.
     */
    @InjectView(click = true, id = R.id.sign_up_image) CircularImageView mSignUpImage;
    @InjectView(id = R.id.sign_up_first_name) TextInputEditText mSignUpFirstName;
    @InjectView(id = R.id.sign_up_last_name) TextInputEditText mSignUpLastName;
    @InjectView(id = R.id.sign_up_email) TextInputEditText mSignUpEmail;
    @InjectView(id = R.id.sign_up_password) TextInputEditText mSignUpPassword;
    @InjectView(id = R.id.sign_up_first_name_layout) TextInputLayout mSignUpFirstNameLayout;
    @InjectView(id = R.id.sign_up_last_name_layout) TextInputLayout mSignUpLastNameLayout;
    @InjectView(id = R.id.sign_up_email_layout) TextInputLayout mSignUpEmailLayout;
    @InjectView(id = R.id.sign_up_password_layout) TextInputLayout mSignUpPasswordLayout;
    @InjectView(click = true, id = R.id.sign_up_create) Button mSignUpCreate;

    @InjectView(click = true, id = R.id.sign_up_close) ImageView mSignUpClose;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be installed before super.onCreate and setContentView, because a
        // LayoutInflater accepts only one factory and views inflated earlier would miss the custom
        // typeface.
        getLayoutInflater().setFactory(new CustomTypefaceFactory(this, CustomTypeface.getInstance()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        // Runs after setContentView because the annotated fields are looked up in the inflated
        // layout; before this call they are all null.
        Injector.inject(this);

        AnalyticsTrackers.getInstance().notifyActivityCreated(this);
        AnalyticsTrackers.getInstance().trackScreenView(screenName());

        getIntent().getStringExtra("AUTH_TYPE");
        getIntent().getStringExtra("ACCOUNT_TYPE");
        // Falls back to false when the caller did not supply the extra.
        isAddingNew = getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false);

        // One watcher serves all four fields, so onTextChanged has to work out from focus which
        // field changed.
        mSignUpFirstName.addTextChangedListener(this);
        mSignUpLastName.addTextChangedListener(this);
        mSignUpEmail.addTextChangedListener(this);
        mSignUpPassword.addTextChangedListener(this);

        // Enabled up front so that later setError calls can show a message under each field.
        mSignUpFirstNameLayout.setErrorEnabled(true);
        mSignUpLastNameLayout.setErrorEnabled(true);
        mSignUpEmailLayout.setErrorEnabled(true);
        mSignUpPasswordLayout.setErrorEnabled(true);

        // Set on every creation, because a recreated layout does not keep it; after recreation,
        // onRestoreInstanceState also reloads any picked image.
        mSignUpImage.setBackgroundResource(R.drawable.profile_picture_background);

        //Configures EasyImage
        EasyImage.configuration(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putString("first_name", mSignUpFirstName.getText().toString());
        outState.putString("last_name", mSignUpLastName.getText().toString());
        outState.putString("email", mSignUpEmail.getText().toString());
        outState.putString("password", mSignUpPassword.getText().toString());
        // Only the path is saved, null when nothing was picked, and it is turned back into a File
        // on restore.
        outState.putString("image", this.selectedImage == null ? null : this.selectedImage.getAbsolutePath());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSignUpFirstName.setText(savedInstanceState.getString("first_name"));
        mSignUpLastName.setText(savedInstanceState.getString("last_name"));
        mSignUpEmail.setText(savedInstanceState.getString("email"));
        mSignUpPassword.setText(savedInstanceState.getString("password"));

        String path = savedInstanceState.getString("image");

        // Reset first so that a file left from before recreation does not survive when no path was
        // saved.
        this.selectedImage = null;

        if (path != null) {
            this.selectedImage = new File(path);
            loadImage();
        }
    }

    @Override
    protected void onDestroy() {
        //Clean EasyImage configuration
        EasyImage.clearConfiguration(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: a canceled result that still carries the current
        // field values.
        finish(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is routed to the same path as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == mSignUpImage) {
            // Created lazily and then kept, so that onActivityResult can hand the chooser's result
            // to the same picker instance.
            if (imagePicker == null) {
                imagePicker = new ImagePicker(SignUpActivity.this, mSignUpImage, this);
            }
            imagePicker.openChooser();
        } else if (v == mSignUpCreate) {
            // Validation stops at the first bad field, and no request is sent until every field
            // passes.
            if (!validateSignUpData()) {
                return; // Something is invalid
            }
            // Connectivity is checked only after validation; when offline, a dialog is shown and
            // the form stays as it is.
            if (ConnectivityUtils.isInternetConnected(this.getApplicationContext())) {
                createAccount();
            } else {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getFragmentManager());
            }
        } else if (v == mSignUpClose) {
            finish(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once a picker exists, every activity result goes to it, and super is no longer called.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called back by the picker; the file is kept for the sign-up request and shown in the avatar
     * view.
     */
    @Override
    public void onImagePicked(File imageFile) {
        this.selectedImage = imageFile;
        loadImage();
    }

    @Override
    public void onImageClear() {
    }

    @Override
    public void onImagePickedError() {
        ShowDialogUtil.showOkDialog(this,
                ResourceUtils.getString(R.string.error),
                ResourceUtils.getString(R.string.error_pick_image));
    }

    /**
     * Shows a progress dialog the user cannot cancel, then builds and submits a RemoteUser off the
     * UI thread. A thrown exception is what marks failure, and both outcomes end in showDialog.
     */
    private void createAccount() {
        showProgress();
        new SimpleAsyncTask<RemoteUser>(this, null) {

            // Field initializers run on the UI thread when the task is constructed, so the
            // background work uses a trimmed snapshot of the text instead of reading the views.
            String accountFirstName = mSignUpFirstName.getText().toString().trim();
            String accountLastName = mSignUpLastName.getText().toString().trim();
            String accountEmail = mSignUpEmail.getText().toString().trim();
            String accountPassword = mSignUpPassword.getText().toString().trim();

            @Override
            protected RemoteUser onExecute() throws Exception {
                RemoteUser newUser = new RemoteUser();

                newUser.setEmail(accountEmail);
                newUser.setFirst_name(accountFirstName);
                newUser.setLast_name(accountLastName);
                newUser.setPassword(accountPassword);
                // Read on the worker thread when the task runs, and it may be null.
                newUser.setFoto(selectedImage);

                Log.d(TAG, "Try to create account for " + accountEmail);
                // Success here just means the call returned without throwing; the returned user is
                // the locally built object, not a server response.
                AccountManager.sServerAuthenticate.userSignUp(newUser);

                return newUser;
            }

            @Override
            protected void onPostExecuteSuccess(RemoteUser normalUser) {
                AnalyticsTrackers.getInstance().newSignUp(true, null, accountEmail);
                hideProgress();
                // Passing null tells showDialog this was a success.
                showDialog(null);
            }

            @Override
            protected void onPostExecuteFailure(Exception e) {
                Log.d(TAG, "Error creating account for "+accountEmail+", Error: " + e.toString());
                AnalyticsTrackers.getInstance().newSignUp(false, e.getMessage(), accountEmail);
                hideProgress();
                // The exception's message becomes the body of the error dialog.
                showDialog(e);
                Log.e(TAG, e);
            }
        }.execute();
    }

    /**
     * Does nothing when no file is selected, so it is safe to call from both restore and the
     * picker callback.
     */
    private void loadImage() {
        if (this.selectedImage == null) {
            return;
        }
        mPlaceholder.setBackground(null);
        // fit() together with centerCrop() scales the file to the avatar view's bounds, and
        // avatar_user is shown until loading finishes.
        Picasso.with(Injector.getApplicationContext())
               .load(this.selectedImage)
               .fit()
               .centerCrop()
               .placeholder(R.drawable.avatar_user)
               .into(mSignUpImage);
    }

    /**
     * All errors are cleared first so an old message does not linger on a field that is now valid.
     * Fields are then checked in order and only the first failure is marked; for example, an
     * invalid last name and an invalid email mark only the last name.
     */
    private boolean validateSignUpData() {
        mSignUpFirstNameLayout.setError(null);
        mSignUpLastNameLayout.setError(null);
        mSignUpEmailLayout.setError(null);
        mSignUpPasswordLayout.setError(null);

        if (!ValidatorUtil.validateName(mSignUpFirstName.getText().toString())) {
            mSignUpFirstNameLayout.setError("Invalid");
            return false;
        }
        if (!ValidatorUtil.validateName(mSignUpLastName.getText().toString())) {
            mSignUpLastNameLayout.setError("Invalid");
            return false;
        }
        if (!ValidatorUtil.isValidEmail(mSignUpEmail.getText().toString())) {
            mSignUpEmailLayout.setError("Invalid Email");
            return false;
        }
        if (!ValidatorUtil.validatePassword(mSignUpPassword.getText().toString().trim())) {
            mSignUpPasswordLayout.setError("Must be at least 8 characters");
            return false;
        }
        return true;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. On success its button finishes with
     * RESULT_OK; on error it only dismisses itself, so the user can correct the form and try
     * again.
     */
    private void showDialog(Exception e) {
        ShowDialogUtil.showOkDialog(this,
                e == null ? "Created" : "Error",
                e == null ? "Account created. Check your mailbox to validate your account." : e.getMessage(),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (e == null) {
                            finish(Activity.RESULT_OK);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Returns the adding flag plus the trimmed email and password so the caller can go on to sign
     * in with them, and it sends the same bundle on cancel.
     */
    private void finish(int result) {
        Bundle data = new Bundle();
        data.putBoolean("IS_ADDING_ACCOUNT", isAddingNew);
        data.putString("ACCOUNT_EMAIL", mSignUpEmail.getText().toString().trim());
        data.putString("ACCOUNT_PASSWORD", mSignUpPassword.getText().toString().trim());
        Intent res = new Intent();
        res.putExtras(data);
        setResult(result, res);
        finish();
    }

    /**
     * One dialog instance is reused, and the isShowing check stops a second tap from showing it
     * twice.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // Skipped while the activity is finishing, to avoid touching the dialog of a closing
        // window.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.cancel();
        }
    }

    // TEXTWATCHER
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The changed text s does not say which field it belongs to, so focus decides. When no
        // field is focused, as during a programmatic setText, nothing is cleared.
        if (mSignUpFirstName.hasFocus()) {
            mSignUpFirstNameLayout.setError(null);
        } else if (mSignUpLastName.hasFocus()) {
            mSignUpLastNameLayout.setError(null);
        } else if (mSignUpEmail.hasFocus()) {
            mSignUpEmailLayout.setError(null);
        } else if (mSignUpPassword.hasFocus()) {
            mSignUpPasswordLayout.setError(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Reported to analytics as the screen view in onCreate.
     */
    public String screenName() {
        return "Sign Up";
    }
}
