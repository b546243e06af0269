/*
 * Shows the requirements fragment as a screen of its own and closes as soon as all permissions are
 * accepted or the permission dialog is closed, whatever the outcome. The static start launches it
 * only when some permission is still missing.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.fragment.permission.RequirementsFragment;

public class PermissionsActivity extends BaseActivity implements RequirementsFragment.OnPermissionStateChanged {

    private RequirementsFragment mRequirementsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions);

        mRequirementsFragment = (RequirementsFragment) getSupportFragmentManager().findFragmentById(R.id.permissions_fragment);
        mRequirementsFragment.setCallback(this);
    }

    @Override
    public void onBackPressed() {
        // Back is always passed to the fragment and super is never called, so the fragment decides
        // what back does here.
        mRequirementsFragment.onBackPressed();
    }

    @Override
    public void onAllPermissionsAccepted() {
        finish();
    }

    @Override
    public void onPermissionsDialogClosed() {
        finish();
    }

    @Override
    public void onRequiredPermissionsAccepted() {

    }

    /**
     * Returns true only when the screen was actually launched; a null context or permissions that
     * are all already granted return false.
     */
    public static boolean start(Context context) {
        if (context == null) {
            return false;
        }

        if (RequirementsFragment.hasAllPermissions(context)) {
            return false;
        }

        Intent intent = new Intent(context, PermissionsActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "Permissions";
    }
}
