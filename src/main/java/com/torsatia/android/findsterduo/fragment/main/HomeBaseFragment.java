/*
 * Shows the home screen: a pager of per-Findster pages kept in step with an image picker, a
 * guardian (hub) status row, an empty-state panel, and banners for guardian, permission and
 * low-power conditions. onStart starts phone location updates and runs initialize, which rebuilds
 * all of these from the data managers, and onStop stops the updates again. After that, the
 * ReceiveEvents handlers redo only the parts touched by Bluetooth, location, Findster or hub
 * events. The pager and picker drive each other through onPageSelected and onItemSelected using
 * the same index. The CARE introduction is delayed by re-posting its sticky event after 5 seconds
 * while it cannot be shown yet.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.CustomActivity;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.activity.PermissionsActivity;
import com.torsatia.android.findsterduo.activity.RatingAppActivity;
import com.torsatia.android.findsterduo.adapters.FragmentPagerAdapter;
import com.torsatia.android.findsterduo.care.CareClient;
import com.torsatia.android.findsterduo.care.listener.OnSubscriptionLoadedListener;
import com.torsatia.android.findsterduo.care.object.RemoteSubscription;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.dialog.CustomDialogFragment;
import com.torsatia.android.findsterduo.fragment.permission.RequirementsFragment;
import com.torsatia.android.findsterduo.helper.GamePushNotification;
import com.torsatia.android.findsterduo.interfaces.FindsterImageSelectedListener;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.ui.layout.ExpandLayout;
import com.torsatia.android.findsterduo.ui.layout.FindsterImagePicker;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.ui.widget.BatteryView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

/**
 * Acts as click listener for the injected views, page listener for the pager and selection
 * listener for the Findster picker.
 */
public class HomeBaseFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, FindsterImageSelectedListener {

	/**
	 * Views
	 */
	@InjectView(id = R.id.home_base_main_layout)
	RelativeLayout mMainLayout;

	@InjectView(id = R.id.home_base_empty_layout)
	RelativeLayout mEmptyLayout;

	/**
	 * Banner whose title checkRequirements sets or hides; it stays hidden whenever there are no
	 * hubs.
	 */
	@InjectView(id = R.id.home_base_error_layout, click = true)
	ExpandLayout mBanner;

	@InjectView(id = R.id.home_base_viewpager)
	ViewPager mViewPager;

	/**
	 * Holds one item per Findster in the same order as the pager pages, so an index means the same
	 * Findster in both.
	 */
	@InjectView(id = R.id.home_base_findster_picker)
	FindsterImagePicker mFindsterPicker;

	@InjectView(id = R.id.home_base_empty_title)
	TextView mEmptyTitleTextView;

	@InjectView(id = R.id.home_base_empty_description)
	TextView mEmptyDescriptionTextView;

	/**
	 * With click = true, taps on this view reach onClick, as they do for the other views marked
	 * that way.
	 */
	@InjectView(id = R.id.home_base_empty_pair_button, click = true)
	FloatingActionButton mPairButton;

	@InjectView(id = R.id.home_base_guardian_layout)
	LinearLayout mGuardianLayout;

	@InjectView(id = R.id.home_base_username_textview)
	AutoResizeTextView mUsernameTextView;

	@InjectView(id = R.id.home_base_guardian_status_textview)
	AutoResizeTextView mGuardianStatusTextView;

	@InjectView(id = R.id.home_base_guardian_battery)
	BatteryView mGuardianBatteryView;

	@InjectView(id = R.id.home_base_permissions_layout, click = true)
	LinearLayout mPermissionsBanner;

	@InjectView(id = R.id.home_base_low_power_banner)
	LinearLayout mLowPowerBanner;

	@InjectView(id = R.id.home_base_low_power_help, click = true)
	ImageView mLowPowerHelp;


	@Override
	protected int getLayoutId() {
		return R.layout.home_base;
	}

	@Override
	public boolean trackScreenView() {
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mActivity.showLettering(R.drawable.findster_lettering);
	}

	@Override
	public String screenName() {
		return ResourceUtils.getString(R.string.home);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Forwards swipes to onPageSelected so the picker follows the pager.
		mViewPager.addOnPageChangeListener(this);

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		PhoneController.instance().startLocationsUpdates();

		// Runs on every start, so data that changed while the fragment was stopped is shown again.
		initialize();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the start call in onStart, so location updates run only while the fragment is
		// started.
		PhoneController.instance().stopLocationsUpdates();
	}

	/**
	 * Handle all onClick events on the view.
	 */
    @Override
    public void onClick(View v) {
    	// Views are matched by identity against the injected fields.
    	if (v == mPairButton) {
			PairActivity.start(mActivity);
		} else if (v == mLowPowerHelp) {
			ShowDialogUtil.showOkDialog(mActivity,
					R.string.low_power_mode,
					R.string.low_power_mode_description,
					R.string.button_got_it);
		} else if (v == mPermissionsBanner) {
			// When start returns false, the banner is hidden instead.
			if (!PermissionsActivity.start(getBaseActivity())) {
				mPermissionsBanner.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * Callback when Beacon is selected in the FindsterPicker.
	 *
	 * @param beacon - Selected beacon
	 * @param index  - Selected beacon index
	 */
	@Override
	public void onItemSelected(Beacon beacon, int index) {
		// Check if we need to change the view pager item based on what we selected in the picker.
		if (mViewPager.getCurrentItem() != index) {
			// Setting the page fires onPageSelected, which selects the same index in the picker
			// again; the check above skips that round trip when the pager is already on that
			// index.
			mViewPager.setCurrentItem(index, true);
		}
	}

	/**
	 * Callback when bluetooth or location connectivity state changed or Beacon connected/disconnected
	 * to check if we need to show the guardian or permission banner.
	 */
    @ReceiveEvents(name = {
			"trigger.event.bluetooth.state_changed",
			"trigger.event.bluetooth.gps_state_changed",
			"trigger.event.notification.device_connected",
			"trigger.event.notification.device_disconnected"})
    private void checkRequirements(String event, Object data) {
		// With no hubs the method returns early, so the permission banner is left as it was.
		HubDataManager manager = Injector.getDependency(getContext(), HubDataManager.class);
		List<Hub> hubs = manager.getHubs();
		if (hubs.isEmpty()) {
			mBanner.setVisibility(View.GONE);
			return;
		}

		Hub connectedHub = manager.getConnectedHub();

		String banner = null;
		// The guardian banner needs Bluetooth and location on, no connected hub, and at least one
		// owned beacon that is connected and not in charging mode. For example, with both radios
		// on, no hub connected, and beacon A connected and not charging, the title becomes
		// guardian_disconnected.
		if (ConnectivityUtils.isBluetoothOn(getContext()) &&
				ConnectivityUtils.isLocationEnabled(getContext()) &&
				connectedHub == null && !hubs.isEmpty()) {

			// Get all beacons owned by the user.
			List<Beacon> beacons = Injector.getDependency(getContext(), BeaconDataManager.class).getBeaconsOwnedByMe();
			Beacon eventBeacon = null;
			// Only the connect and disconnect events carry a Beacon payload; for other events, and
			// for the null event passed by initialize and the hub handler, no substitution
			// happens.
			if (event != null && (event.equals("trigger.event.notification.device_connected") || event.equals("trigger.event.notification.device_disconnected"))) {
				eventBeacon = (Beacon)data;
			}

			for (Beacon beacon : beacons) {
				Beacon beaconFromList = beacon;
				// The list entry equal to the event's beacon is swapped for the event object, so
				// the state checked is the one carried by the event.
				if (beaconFromList.equals(eventBeacon)) {
					beaconFromList = eventBeacon;
				}

				if (beaconFromList.isConnected() && !beaconFromList.isChargingMode()) {
					banner = ResourceUtils.getString(R.string.guardian_disconnected);
					break;
				}
			}
		}
		if (banner == null) {
			mBanner.setVisibility(View.GONE);
		} else {
			mBanner.setTitle(banner);
			// Clears any earlier description, so only the title shows.
			mBanner.setDescription(null);
			mBanner.setVisibility(View.VISIBLE);
		}

		// Checked on its own, whatever the guardian banner shows.
		if (RequirementsFragment.hasAllPermissions(getContext())) {
			mPermissionsBanner.setVisibility(View.GONE);
		} else {
			mPermissionsBanner.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Callback for showing the rating dialog.
	 */
	@ReceiveEvents(name = "trigger.event.app.show_rating_dialog")
    protected void showRatingDialog(final String event, final Object data) {
        // Clearing the sticky event keeps it from being delivered again to receivers that register
        // later.
        EventBus.clearStickyEvents(event);
        RatingAppActivity.start(mActivity);
    }

	/**
	 * Shows the activity of a new game notification that did not come from
	 * the notification tray.
	 */
	@ReceiveEvents(name = "trigger.event.game.new_notification")
	protected void newGameNotification(final String event, final GamePushNotification notification) {

		// Notifications that came from the tray return before the sticky event is cleared, so it
		// stays pending.
		if (notification == null || notification.isFromNotification()) {
			return;
		}

		EventBus.clearStickyEvents(event);

		notification.showActivity(mActivity);

	}

	/**
	 * Callback when Findster data is changed or Findster is added/removed.
	 */
	@ReceiveEvents(name = {
			"trigger.event.findster.created",
			"trigger.event.findster.deleted",
			"trigger.event.findster.info_updated",
			"trigger.event.findster.data_updated"
	})
	public void onBeaconChanged(String event, Beacon beacon) {

		// Data updates only re-evaluate the low-power banner, info updates refresh one picker
		// item, and creation or deletion rebuilds the empty state and the pager.
		if (event.equals("trigger.event.findster.data_updated")) {
			checkIfLowPowerModeIsRunning();
		} else if (event.equals("trigger.event.findster.info_updated")) {
			// On findster info updated event will update the FindsterImagePicker with the updated data.
			mFindsterPicker.updateItem(beacon);
		} else {
			checkEmptyState();
			initializeFindsters();
		}
	}

	/**
	 * Callback when Hub data is changed or removed/added to the app.
	 */
	@ReceiveEvents(name = {
			"trigger.event.hub.created",
			"trigger.event.hub.updated",
			"trigger.event.hub.deleted"})
	public synchronized void onGuardianConnectivityChanged(String event, Hub hub) {

		// An update also re-runs checkRequirements with a null event, since hub connectivity
		// affects the guardian banner. Deletion does not touch the status row; checkEmptyState
		// hides the guardian layout once no hubs remain.
		switch (event) {
			case "trigger.event.hub.created":
				updateGuardianStatus(hub);
				checkEmptyState();
				break;
			case "trigger.event.hub.updated":
				checkRequirements(null, null);
				updateGuardianStatus(hub);
				break;
			case "trigger.event.hub.deleted":
				checkEmptyState();
				break;
		}
	}

	/**
	 * Introducing the CARE to the user.
	 * @param event - Triggered event
	 * @param shouldCheckSubscriptionState - Should check remote subscription state before show CARE popup
	 */
	@ReceiveEvents(name = "trigger.event.care.introduce")
	public void introduceCareToUser(final String event, final boolean shouldCheckSubscriptionState) {
		// Cleared first; each retry posts a fresh sticky event that comes back to this method.
		EventBus.clearStickyEvents(event);

		// While any Findster is tracking, the popup is postponed instead of shown.
		if (!canShowCarePopup()) {
			retryCareFlowLater(event, shouldCheckSubscriptionState);
			return;
		}

		if (!shouldCheckSubscriptionState) {
			// Without a subscription check, the introduction dialog is shown straight away.
			CustomDialogFragment.show(mActivity, R.layout.care_introduction_popup, R.id.introducing_care_button, R.id.close_popup_fragment);
		} else {
			// The subscription loads asynchronously. A null subscription ends the flow with
			// nothing shown and no retry, while not-found and error both retry.
			CareClient.instance().getSubscription(null, new OnSubscriptionLoadedListener() {
				@Override
				public void onSubscriptionLoaded(RemoteSubscription subscription) {

					if (subscription == null) {
						return;
					}

					// Checked again because a Findster may have started tracking while the
					// subscription was loading.
					if (canShowCarePopup()) {
						// Show introduce screen.
						CustomActivity.showIntroduceCare(getBaseActivity());
					} else {
						// Show it later.
						retryCareFlowLater(event, true);
					}
				}

				@Override
				public void onSubscriptionNotFound() {
					// Try again later.
					retryCareFlowLater(event, true);
				}

				@Override
				public void onSubscriptionLoadedError(String message, com.torsatia.android.findsterduo.network.Error error) {
					// Try again later.
					retryCareFlowLater(event, true);
				}
			});
		}
	}

	// Can show CARE popup if there is no Findster in Tracking state.
	private boolean canShowCarePopup() {
		BeaconDataManager manager = Injector.getDependency(getContext(), BeaconDataManager.class);
		return !manager.hasFindstersInTracking();
	}

	private void retryCareFlowLater(final String event, final boolean shouldCheckSubscriptionState) {

		// Show it in 5 seconds.
		Handler handler = new Handler();
		// After 5000 ms the sticky event is posted again with the same flag, so the flow repeats
		// until the popup is shown or the subscription comes back null.
		handler.postDelayed(() -> EventBus.postEventSticky(event, shouldCheckSubscriptionState), 5000);
	}

	@Override
	public void onPageSelected(int index) {
		// Keeps the picker on the page the user swiped to.
		mFindsterPicker.selectItem(index);
	}

	@Override
	public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/**
	 * Initialization of the view pager, permissions warning and empty state.
	 */
	private void initialize() {

		// Banners, empty state, pager and user name are refreshed first, then the status row for
		// the first hub.
		checkRequirements(null, null);
		checkEmptyState();
		initializeFindsters();
		setUserInfo();

		List<Hub> hubs = Injector.getDependency(getContext(), HubDataManager.class).getHubs();
		// Only the first hub in the list feeds the status row.
		if (!hubs.isEmpty()) {
			updateGuardianStatus(hubs.get(0));
		}
	}

	private void setUserInfo() {
		AccountManager manager = Injector.getDependency(Injector.getApplicationContext(), AccountManager.class);
		String name = manager.getUserData("ACCOUNT_FIRST_NAME");
		// A null, empty or whitespace-only name leaves the current label unchanged.
		if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
			return;
		}

		String[] split = name.trim().split(" ");
		String userNameText;
		String firstName = split[0];
		// Possessive form, for example "James" gives "James' Guardian" and "Anna" gives "Anna's
		// Guardian". Only the first space-separated word is used. The name is trimmed first, so
		// the first word is never empty.
		if (firstName.charAt(firstName.length() - 1) == 's') {
			userNameText = firstName + "' Guardian";
		} else {
			userNameText = firstName + "'s Guardian";
		}

		// Only updates the view if the text has changed.
		if (!userNameText.equals(mUsernameTextView.getText().toString())) {
			// The text size is reset to 15 each time new text is set, and AutoResizeTextView fits
			// the text from there.
			mUsernameTextView.setTextSize(15.0F);
			mUsernameTextView.setText(userNameText);
		}
	}

	private void updateGuardianStatus(Hub hub) {

		// Resets the size before every status change, as setUserInfo does for the name.
		mGuardianStatusTextView.setTextSize(15.0F);

		// Connecting is checked before connected. For a connected hub, battery values 255 and 254
		// select the charged and charging texts ahead of the plain connected text. For example, a
		// connected hub reporting 254 shows home_cell_battery_charging.
		if (hub.isConnecting()) {
			mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_connecting));
		} else if (hub.isConnected()) {
			if (hub.getBattery() == 255) {
				mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_battery_charged));
			} else if (hub.getBattery() == 254) {
				mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_battery_charging));
			} else {
				mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_connected));
			}
		} else {
			// When not connected, the value 999 is checked before connectivity. Connectivity 0
			// gives the disconnected text, and any other value gives the turned-off text.
			if (hub.getBattery() == 999) {
				mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_no_battery));
			} else if (hub.getConnectivity() == 0) {
				mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_disconnected));
			} else {
				mGuardianStatusTextView.setText(ResourceUtils.getString(R.string.home_cell_turned_off));
			}
		}
		// The raw battery value is passed on together with a flag that is true when the hub is not
		// connected.
		mGuardianBatteryView.setBattery(hub.getBattery(), !hub.isConnected());
	}

	/**
	 * Attaching all Findsters to the view pager by creating a new Fragment with specified Findster and create
	 * FragmentPagerAdapter with all the created Fragments.
	 */
	private void initializeFindsters() {

		BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
		List<Beacon> beacons = beaconDataManager.getBeacons();
		List<BaseFragment> fragments = new ArrayList<>();

		// Fast path: if the picker already holds equal beacons in the same order, each item is
		// refreshed in place and the adapter is kept. For example, picker [A,B] with data [A,B]
		// returns at i == 2, while data [A,C] breaks at i == 1 and the pager is rebuilt. An empty
		// picker always rebuilds.
		int size = mFindsterPicker.getSize();
		if (size > 0 && beacons.size() == size) {
			int i = 0;
			for (i = 0; i < size; i++) {
				Beacon beacon = mFindsterPicker.getItem(i);
				if (beacon == null || !beacon.equals(beacons.get(i))) {
					break;
				}
				mFindsterPicker.updateItem(beacons.get(i));
			}

			if (i == size) {
				return;
			}
		}

		mFindsterPicker.setListener(this).init(3);
		mFindsterPicker.set(beacons);
		// Posted to the picker's queue, so visibility is applied after the current layout work.
		// Exactly one Findster hides the picker, and zero or several show it.
		mFindsterPicker.post(() -> {
			mFindsterPicker.setVisibility(beacons.size() == 1 ? View.GONE : View.VISIBLE);
		});

		for (Beacon beacon : beacons) {
			// Pages are created in the same order as the picker items, so their indices match.
			fragments.add(HomeFindsterFragment.newInstance(beacon));
		}

		// Uses the child fragment manager, because the pages are nested inside this fragment.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(fragments, getChildFragmentManager());
		mViewPager.setAdapter(adapter);
	}

	/**
	 * Returns true if user don't have any Findster in the app.
	 */
	private boolean checkEmptyState() {
		List<Hub> hubs = Injector.getDependency(getContext(), HubDataManager.class).getHubs();
		List<Beacon> beacons = Injector.getDependency(getContext(), BeaconDataManager.class).getBeacons();

		// With no Findsters, the main layout is hidden and the empty panel gets the no-Findster
		// texts.
		if (beacons.isEmpty()) {
			mEmptyTitleTextView.setText(ResourceUtils.getString(R.string.findster_empty_list_no_findster_title));
			mEmptyDescriptionTextView.setText(ResourceUtils.getString(R.string.findster_empty_list_no_findster_description));
			mMainLayout.setVisibility(View.GONE);
		} else {
			mMainLayout.setVisibility(View.VISIBLE);
		}

		// This runs after the Findster check, so when both lists are empty the no-guardian texts
		// replace the no-Findster ones.
		if (hubs.isEmpty()) {
			mEmptyTitleTextView.setText(ResourceUtils.getString(R.string.findster_empty_list_no_guardian_title));
			mEmptyDescriptionTextView.setText(ResourceUtils.getString(R.string.findster_empty_list_no_guardian_description));
			mGuardianLayout.setVisibility(View.GONE);
		} else {
			mGuardianLayout.setVisibility(View.VISIBLE);
		}

		// The empty panel's visibility depends only on whether there are Findsters.
		if (!beacons.isEmpty()) {
			mEmptyLayout.setVisibility(View.GONE);
		} else {
			mEmptyLayout.setVisibility(View.VISIBLE);
		}

		// Returns true exactly when there are no Findsters.
		return mEmptyLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Called when Findster data is updated to check if a connected Findster in tracking mode has its battery
	 * less or equal to 30%, and the low power mode is ALWAYS ENABLE we will show the mLowPowerBanner.
	 */
	private void checkIfLowPowerModeIsRunning() {
		BeaconDataManager manager = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class);
		List<Beacon> beacons = manager.getBeaconsOwnedByMe();

		boolean isLowPowerMode = false;
		for (Beacon beacon : beacons) {
			int battery = beacon.getBattery();
			// The first owned beacon that is connected, in tracking mode and at 30 or below
			// decides. For example, a battery of 30 counts and 31 does not.
			if (beacon.isConnected() && beacon.isTrackingMode() && battery <= 30) {
				isLowPowerMode = true;
				break;
			}
		}

		Preferences preferences = new Preferences();
		// The banner shows only when the preference is ALWAYS_ENABLE and such a beacon exists;
		// otherwise it is hidden.
		if (preferences.getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE && isLowPowerMode) {
			mLowPowerBanner.setVisibility(View.VISIBLE);
		} else {
			mLowPowerBanner.setVisibility(View.GONE);
		}
	}
}
