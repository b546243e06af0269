/*
 * Walks the user through pairing on three flipper pages: a permission page that hosts a
 * RequirementsFragment, a type-selection page, and a pairing page whose content fragment is
 * swapped in. Once permissions are settled, startPair reads the stored hubs and either shows the
 * selection page when there are none or loads a pairing fragment chosen by the first hub's model.
 * The trinity button skips the hub lookup and loads the guardian pairing fragment directly.
 * page_index mirrors the shown page so that repeated showView calls do nothing, and an
 * ImagePicker, once created, receives activity results.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.fragment.pair.PairFindsterFragment;
import com.torsatia.android.findsterduo.fragment.pair.PairTrinityFindsterFragment;
import com.torsatia.android.findsterduo.fragment.pair.PairTrinityGuardianFragment;
import com.torsatia.android.findsterduo.fragment.permission.RequirementsFragment;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.ImagePicker;
import com.rey.material.widget.Button;

import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class PairActivity extends BaseActivity implements View.OnClickListener, RequirementsFragment.OnPermissionStateChanged {

    /**
     * These are ViewFlipper child indexes, so they must match the order of the children in the
     * pair layout.
     */
    private static final int LOCATION_PERMISSION = 0;
    private static final int SELECT_TYPE = 1;
    private static final int PAIR = 2;

    @InjectView(id = R.id.pair_viewflipper)
    ViewFlipper viewFlipper;
    @InjectView(click = true, id = R.id.pair_close)
    ImageView pairCloseButton;
    @InjectView(click = true, id = R.id.pair_trinity)
    Button pairTrinityButton;

    private ImagePicker imagePicker;
    private RequirementsFragment mRequirementsFragment;
    /**
     * -1 matches no page, so the first showView call always switches.
     */
    private int page_index = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair);

        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        showView(LOCATION_PERMISSION);

        // The fragment is declared in the layout, so it can only be looked up after
        // setContentView; the callback sends permission outcomes to this activity.
        mRequirementsFragment = (RequirementsFragment) getSupportFragmentManager().findFragmentById(R.id.pair_permission);
        mRequirementsFragment.setCallback(this);
    }

    @Override
    public void onClick(View view) {
        // The trinity choice doesn't check the stored hubs; it goes straight to the pairing page
        // with the guardian fragment.
        if (view == pairTrinityButton) {
            PairTrinityGuardianFragment fragment = new PairTrinityGuardianFragment();
            replaceFragment(fragment, false, R.id.pair_contentview);
            showView(PAIR);
        } else if (view == pairCloseButton) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is passed to the permission fragment only on the first page; on the other pages the
        // press is consumed and nothing happens, because super is never called.
        if (viewFlipper.getDisplayedChild() == LOCATION_PERMISSION) {
            mRequirementsFragment.onBackPressed();
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        // Once a picker exists, every result goes to it whatever the request code; super only
        // receives results before the first showImagePicker call.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, imageIntent);
        } else {
            super.onActivityResult(requestCode, resultCode, imageIntent);
        }
    }

    @Override
    protected void onNewNotification(String userId, Notification notification) {
        // Drops the sticky copy of the new-notification event so that later subscribers are not
        // handed it again.
        EventBus.clearStickyEvents("trigger.event.new_notification");
    }

    @Override
    protected void appStateChanged(String name, boolean state) {

    }

    @Override
    public void onRequiredPermissionsAccepted() {

    }

    @Override
    public void onAllPermissionsAccepted() {
        // The callback is cleared before pairing starts, so a later permission callback can't run
        // startPair a second time.
        mRequirementsFragment.setCallback(null);
        startPair();
    }

    @Override
    public void onPermissionsDialogClosed() {
        // Closing the dialog still continues to pairing when the required permissions are held,
        // even if optional ones were refused; otherwise the activity closes.
        if (RequirementsFragment.hasRequiredPermissions(this)) {
            mRequirementsFragment.setCallback(null);
            startPair();
        } else {
            finish();
        }
    }

    public void showImagePicker(final ImageView imageView, OnImagePickedListener listener) {
        // The picker is built only once, so later calls keep the first imageView and listener and
        // ignore the new arguments.
        if (imagePicker == null) {
            imagePicker = new ImagePicker(this, imageView, listener);
        }
        imagePicker.openChooser();
    }

    public void startPair() {
        int displayedChild = viewFlipper.getDisplayedChild();
        // Runs only from the permission or selection page, so a call after the pairing page is
        // shown does nothing.
        if (displayedChild == LOCATION_PERMISSION || displayedChild == SELECT_TYPE) {
            HubDataManager hubDataManager = Injector.getDependency(this, HubDataManager.class);
            List<Hub> hubs = hubDataManager.getHubs();
            if (hubs.size() == 0) {
                showView(SELECT_TYPE);
            } else {
                // Only the first hub decides: model 0 gets the Findster fragment and any other
                // model gets the trinity one, so hubs with models [1, 0] lead to the trinity
                // fragment.
                if (hubs.get(0).getModel() == 0) {
                    PairFindsterFragment pairFragment = new PairFindsterFragment();
                    replaceFragment(pairFragment, false, R.id.pair_contentview);
                    showView(PAIR);
                } else {
                    PairTrinityFindsterFragment pairTrinityFragment = new PairTrinityFindsterFragment();
                    replaceFragment(pairTrinityFragment, false, R.id.pair_contentview);
                    showView(PAIR);
                }
            }
        }
    }

    private void showView(int index) {
        if (page_index == index) return;
        viewFlipper.setDisplayedChild(index);
        page_index = index;
    }

    public static void start(Context context) {
        // A null context makes this a silent no-op.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PairActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public String screenName() {
        return "Pair";
    }

}
