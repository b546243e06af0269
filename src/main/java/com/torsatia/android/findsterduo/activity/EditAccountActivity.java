/*
 * Lets the user edit either their first and last name or their password, one mode per launch,
 * chosen by a boolean intent extra. onCreate picks the mode, stores it in extra and hides the
 * other form. The save button's onClick routes to changeAccount or changePassword, which check the
 * input locally, show progress and send the request through RestClient with this activity as the
 * OnUpdateUserListener. On success the account mode also writes the new name to AccountManager and
 * posts an info-changed bus event, then a dialog closes the screen; on error a dialog shows the
 * server message.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.interfaces.OnUpdateUserListener;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.ValidatorUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import java.util.Date;
import java.util.Map;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class EditAccountActivity extends BaseActivity implements View.OnClickListener, OnUpdateUserListener {

    /**
     * Intent keys: the caller sets one of them to true to pick the mode, and the chosen key string
     * is also kept in extra to remember that mode.
     */
    public static final String EXTRA_CHANGE_ACCOUNT = "extra_change_account";
    public static final String EXTRA_CHANGE_PASSWORD = "extra_change_password";

    @InjectDependency
    AccountManager accountManager;

    @InjectView(id = R.id.edit_account_layout)
    LinearLayout mAccountLayout;
    @InjectView(id = R.id.edit_account_first_name)
    EditText mFirstName;
    @InjectView(id = R.id.edit_account_last_name)
    EditText mLastName;

    @InjectView(click = true, id = R.id.edit_account_save)
    Button mSaveButton;

    @InjectView(id = R.id.edit_password_layout)
    LinearLayout mPasswordLayout;
    @InjectView(id = R.id.edit_account_old_password_layout)
    TextInputLayout mOldPasswordLayout;
    @InjectView(id = R.id.edit_account_new_password_layout)
    TextInputLayout mNewPasswordLayout;
    @InjectView(id = R.id.edit_account_new_password_confirmation_layout)
    TextInputLayout mNewPasswordConfirmationLayout;
    @InjectView(id = R.id.edit_account_old_password)
    TextInputEditText mOldPassword;
    @InjectView(id = R.id.edit_account_new_password)
    TextInputEditText mNewPassword;
    @InjectView(id = R.id.edit_account_new_password_confirmation)
    TextInputEditText mNewPasswordConfirmation;

    /**
     * Holds EXTRA_CHANGE_ACCOUNT or EXTRA_CHANGE_PASSWORD once onCreate has run. It stays null
     * only when neither flag was set, and then the activity finishes before any UI setup.
     */
    private String extra = null;

    @Override
    public String screenName() {
        return "Edit User";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_account);
        changeTitle(ResourceUtils.getString(R.string.edit_account));
        showBackButton();

        // Account mode is checked first, so if a caller sets both flags the name form wins and the
        // password form is hidden.
        if (getIntent().getBooleanExtra(EXTRA_CHANGE_ACCOUNT, false)) {
            extra = EXTRA_CHANGE_ACCOUNT;
            // Prefills the fields from the stored account data so the user edits the current name
            // rather than typing it from scratch.
            mFirstName.setText(accountManager.getUserData("ACCOUNT_FIRST_NAME"));
            mLastName.setText(accountManager.getUserData("ACCOUNT_LAST_NAME"));
            mPasswordLayout.setVisibility(View.GONE);
        } else if (getIntent().getBooleanExtra(EXTRA_CHANGE_PASSWORD, false)) {
            extra = EXTRA_CHANGE_PASSWORD;
            mAccountLayout.setVisibility(View.GONE);
        }

        // Without a mode there is nothing to show, so the screen closes; the return keeps setupUi
        // from running on a finishing activity.
        if (extra == null) {
            finish();
            return;
        }
        setupUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            // Clears old name errors before every save. In password mode these fields are hidden,
            // so this only matters for account mode.
            mFirstName.setError(null);
            mLastName.setError(null);
            if (EXTRA_CHANGE_ACCOUNT.equals(extra)) {
                changeAccount();
            } else if (EXTRA_CHANGE_PASSWORD.equals(extra)) {
                changePassword();
            }
        }
    }

    /**
     * Each watcher removes the error under its own password field as soon as the user types in it,
     * so an old message does not stay after a correction. Only the password fields get watchers;
     * the name fields' errors are reset on each save in onClick instead.
     */
    private void setupUi() {
        mOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mOldPasswordLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mNewPasswordLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        mNewPasswordConfirmation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mNewPasswordConfirmationLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Both names are trimmed before validation, so "  Ann " is sent as "Ann". Validation stops at
     * the first failing field, so only one error shows at a time. The update carries only the two
     * names and the current time as updated_at. The result comes back through onUpdateUserSuccess
     * or onUpdateUserError.
     */
    private void changeAccount() {
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();

        if (!ValidatorUtil.validateName(firstName)) {
            mFirstName.setError("First Name cannot be blank");
            return;
        }
        if (!ValidatorUtil.validateName(lastName)) {
            mLastName.setError("Last Name cannot be blank");
            return;
        }
        showProgress();
        RemoteUser user = new RemoteUser();
        user.first_name = firstName;
        user.last_name = lastName;
        user.updated_at = new Date();
        RestClient.instance().updateUser(user, this);
    }


    /**
     * Errors are cleared first so that only the first failing check shows. The checks run in
     * order: old password present, new password present, then an exact match with the confirmation
     * after trimming, so "abc " and "abc" count as equal. Only after all three pass is progress
     * shown and the request sent with the stored user id.
     */
    private void changePassword() {
        String onePassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();
        String newConfirmPassword = mNewPasswordConfirmation.getText().toString().trim();

        mOldPasswordLayout.setError(null);
        mNewPasswordLayout.setError(null);
        mNewPasswordConfirmationLayout.setError(null);

        if (ValidatorUtil.isEmpty(onePassword)) {
            mOldPasswordLayout.setError("Old password cannot be empty");
            return;
        }
        if (ValidatorUtil.isEmpty(newPassword)) {
            mNewPasswordLayout.setError("New password cannot be empty");
            return;
        }
        if (!newPassword.equals(newConfirmPassword)) {
            mNewPasswordConfirmationLayout.setError("Password not equal");
            return;
        }
        showProgress();
        RestClient.instance().changePassword(accountManager.getUserID(), onePassword, newPassword, this);
    }


    /**
     * Shared by both modes. Only account mode stores the returned names locally and broadcasts the
     * change, because a password change leaves the name as it was. In both modes the dialog's OK
     * button closes the activity.
     */
    @Override
    public void onUpdateUserSuccess(RemoteUser remoteUser) {
        hideProgress();
        if (EXTRA_CHANGE_ACCOUNT.equals(extra)) {
            accountManager.setName(remoteUser.first_name, remoteUser.last_name);
            EventBus.postEvent("trigger.event.guardian.info_changed");
        }
        ShowDialogUtil.showOkDialog(EditAccountActivity.this,
                "Success",
                "Account updated.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void onUpdateUserError(Map<String, String> errors) {
        hideProgress();

        // The generic "error" message is the default. A field-specific message for old_password,
        // or failing that new_password, replaces it. Example:
        // {"error":"Invalid","old_password":"Wrong password"} shows "Wrong password". No listener
        // is passed and finish is not called here, so the form stays open for another try.
        String error = errors.get("error");
        if (errors.containsKey("old_password")) {
            error = errors.get("old_password");
        } else if (errors.containsKey("new_password")) {
            error = errors.get("new_password");
        }
        ShowDialogUtil.showOkDialog(EditAccountActivity.this, "Error", error);
    }
}
