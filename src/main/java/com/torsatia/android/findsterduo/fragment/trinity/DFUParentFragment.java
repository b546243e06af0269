/*
 * Runs a firmware update across several devices, one after another, on a four-page flipper:
 * initial, updating, success and error. Pressing start or try again stops any running DfuService.
 * It then rebuilds the device list from hubs and owned beacons whose model value is 4, and swaps
 * in one child fragment per device in turn. Each child reports back through onDFUCompleted or
 * onDFUError. Finishing device i schedules device i+1 after 3000 ms, and finishing the last one
 * shows the success page. When the view is destroyed, removeBoot is called on the
 * TrinityController for each collected device.
 */
package com.torsatia.android.findsterduo.fragment.trinity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.TrinityController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.dfu.DfuService;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ChangeStatusDialog;
import com.torsatia.android.findsterduo.helper.PopupState;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.rey.material.widget.Button;

import java.util.ArrayList;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class DFUParentFragment extends BaseFragment implements
    View.OnClickListener,
    DFUChildFragment.onDFUProgressChanged {
  /**
   * The page constants run consecutively from 0 and are passed straight to setDisplayedChild, so
   * their order must match the order of the flipper's children in the layout.
   */
  private static final int INITIAL_PAGE = 0;
  private static final int UPDATING_PAGE = INITIAL_PAGE + 1;
  private static final int SUCCESS_PAGE = UPDATING_PAGE + 1;
  private static final int ERROR_PAGE = SUCCESS_PAGE + 1;

  @InjectView(id = R.id.dfu_parent_viewflipper) ViewFlipper mViewFlipper;
  @InjectView(click = true, id = R.id.dfu_parent_close_imageview) Button mCloseImageButton;
  @InjectView(id = R.id.dfu_parent_index_all) TextView mAllIndexTextView;
  @InjectView(id = R.id.dfu_parent_index_selected) TextView mCurrentIndexTextView;
  @InjectView(click = true, id = R.id.dfu_parent_success_button) Button mSuccessButton;
  @InjectView(click = true, id = R.id.dfu_parent_try_again_button) Button mTryAgainButton;
  @InjectView(click = true, id = R.id.dfu_parent_update_button) Button mStartUpdateButton;
  @InjectView(click = true, id = R.id.dfu_parent_release_notes_button) Button mReleaseNotesButton;
  @InjectView(id = R.id.dfu_parent_error_textview) TextView mErrorTextView;

  /**
   * Filled by setupUI in step with mFragments, so the same index names the same device in both
   * lists; it is null before the first start and after onDestroyView.
   */
  private ArrayList<BluetoohFindsterDevice> mDevices;
  private ArrayList<DFUChildFragment> mFragments;

  /**
   * -1 means no page is shown yet, so the first showView call always differs from it and switches
   * the flipper.
   */
  private int pageIndex = -1;

  public static BaseFragment start() {
    return new DFUParentFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
    super.onCreateView(inflater, group, savedInstanceState);

    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right));
    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left));
    showView(INITIAL_PAGE);

    return mView;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.dfu_parent;
  }

  @Override
  public boolean enableReceiverOnCreateView() {
    return true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // mDevices is null when no update was ever started, so there is nothing to release.
    if (mDevices != null) {
      final TrinityController mTrinityController =
          BluetoothMainController.instance().getTrinityController();

      for (final BluetoohFindsterDevice device : mDevices) {
        mTrinityController.removeBoot(device);
      }

      // Nulling the list means a later onDestroyView skips the removeBoot loop.
      mDevices = null;
    }
  }

  @Override
  public String screenName() {
    return "Firmware Update";
  }

  @Override
  public boolean trackScreenView() {
    return true;
  }

  @Override
  public void onClick(final View v) {
    if (v == mCloseImageButton) {
      // On the initial or error page no device is being updated, so close exits at once; otherwise
      // the user must confirm the cancel in a dialog first.
      if (pageIndex == INITIAL_PAGE || pageIndex == ERROR_PAGE) {
        mActivity.finish();
      } else {
        new ChangeStatusDialog().show(getChildFragmentManager(), null, PopupState.FIRMWARE_UPDATE_CANCEL, new ChangeStatusDialog.OnOptionSelectedListener() {
              @Override public void onDialogNegativeOptionSelected(ChangeStatusDialog dialog) {
                //Exit
                AnalyticsTrackers.getInstance().trackEvent("firmware_update", "cancel");
                mActivity.finish();
              }

              // The positive option does nothing, so the update carries on.
              @Override public void onDialogPositiveOptionSelected(ChangeStatusDialog dialog) {
              }
            }
        );
      }
    } else if (v == mSuccessButton) {
      mActivity.finish();
    } else if (v == mStartUpdateButton || v == mTryAgainButton) {
      // A service left running from an earlier attempt is stopped before initialize restarts the
      // sequence from the first device.
      final boolean DfuServiceRunning = DfuService.isDfuServiceRunning(mActivity);
      Log.e(TAG, "DfuServiceRunning: " + DfuServiceRunning);

      if (DfuServiceRunning) {
        final Intent abort = new Intent(mActivity, DfuService.class);
        mActivity.stopService(abort);
      }

      initialize();
    } else if (v == mReleaseNotesButton) {
      final FirmwarePreferences mFirmwarePreferences  = new FirmwarePreferences();
      ShowDialogUtil.showOkDialog(mActivity, ResourceUtils.getString(R.string.dfu_release_notes),
          mFirmwarePreferences.getNotes());
    }
  }

  /**
   * The position is found by equality in mDevices. With three devices, completing index 1
   * schedules index 2 after 3000 ms, and completing index 2 (size - 1) shows the success page.
   */
  @Override public void onDFUCompleted(final BluetoohFindsterDevice device) {
    final int i = mDevices.indexOf(device);

    if (i == (mDevices.size() - 1)) {
      showSuccess();
    } else {
      startUpdateForFindster(i + 1, 3000);
    }
  }

  @Override
  public void onDFUError(final BluetoohFindsterDevice device, final String error,
      final String errorDescription, final String info) {
    // Reports that arrive while the updating page is not shown are dropped, so a second error
    // after the first one switched pages is neither displayed nor tracked again.
    if (pageIndex != UPDATING_PAGE) return;

    mErrorTextView.setText(info);
    showView(ERROR_PAGE);

    final AnalyticsBuilder builder =
        new AnalyticsBuilder("").setCategory("firmware_update").setAction("error")
            .setProperty("error", error);
    if (errorDescription != null) builder.setProperty("error_description", errorDescription);
    AnalyticsTrackers.getInstance().trackEvent(builder.get());
  }

  /**
   * The sticky boot-mode event is only cleared here so it does not linger on the bus; its data is
   * unused.
   */
  @ReceiveEvents(name = "trigger.event.error.device.boot_mode") protected void deviceBootFound(
      final String event, final Object data) {
    EventBus.clearStickyEvents(event);
  }

  private void initialize() {
    setupUI();
    // With no matching devices, the page stays as it is and nothing starts, and the counter reads
    // 1 of 0.
    if (mFragments.isEmpty()) return;
    // showView hides close on the success page, so it is made visible again for the new run.
    mCloseImageButton.setVisibility(View.VISIBLE);
    showView(UPDATING_PAGE);
    AnalyticsTrackers.getInstance().trackEvent("firmware_update", "start");
    startUpdateForFindster(0, 0);
  }

  private void startUpdateForFindster(final int index, final int timeout) {
    new Handler().postDelayed(() -> {
      // The step is skipped if the activity is gone or finishing when the delay expires.
      if (mActivity != null && !mActivity.isFinishing()) {
        // The counter is 1-based: index 0 shows "1".
        mCurrentIndexTextView.setText(index + 1 + "");
        final DFUChildFragment mChildFragment = mFragments.get(index);

        // The callback is set before the child is attached, so its completion and error reports
        // reach this fragment.
        mChildFragment.setCallback(this);
        // Allowing state loss lets the replace go through even when it runs from a delayed post
        // after the state has been saved.
        getChildFragmentManager().beginTransaction()
            .replace(R.id.dfu_parent_fragment_placeholder, mChildFragment).commitAllowingStateLoss();
      }
    }, timeout);
  }

  private void showSuccess() {
    showView(SUCCESS_PAGE);
    final AnalyticsBuilder builder =
        new AnalyticsBuilder("").setCategory("firmware_update").setAction("success");
    AnalyticsTrackers.getInstance().trackEvent(builder.get());
  }

  /**
   * Both lists are rebuilt from scratch on every start, so a retry begins again at the first
   * device, with hubs ordered before beacons.
   */
  private void setupUI() {
    mDevices = new ArrayList<>();
    mFragments = new ArrayList<>();

    final HubDataManager mHubDataManager =
        Injector.getDependency(getContext(), HubDataManager.class);
    final BeaconDataManager mBeaconDataManager =
        Injector.getDependency(getContext(), BeaconDataManager.class);

    //Get DFU hubs
    for (final Hub hub : mHubDataManager.getHubs()) {
      // Only devices whose model value is 4 are added.
      if (hub.getModel() == 4) {
        mDevices.add(hub);
        mFragments.add(DFUChildFragment.start(hub));
      }
    }

    //Get DFU beacons
    for (final Beacon beacon : mBeaconDataManager.getBeaconsOwnedByMe()) {
      if (beacon.getModel() == 4) {
        mDevices.add(beacon);
        mFragments.add(DFUChildFragment.start(beacon));
      }
    }
    mCurrentIndexTextView.setText("1");
    mAllIndexTextView.setText("" + mDevices.size());
  }

  private void showView(final int index) {
    // The flipper changes only when the page differs, so asking for the current page again does
    // not replay the slide animation.
    if (index != pageIndex) {
      mViewFlipper.setDisplayedChild(index);
      pageIndex = index;
    }

    // Close is hidden on the success page, where the success button finishes the activity instead.
    if (index == SUCCESS_PAGE) {
      mCloseImageButton.setVisibility(View.INVISIBLE);
    }
  }
}
