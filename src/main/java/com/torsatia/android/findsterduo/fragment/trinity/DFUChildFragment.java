/*
 * Runs a firmware update for the one device passed in the arguments. It starts by resolving the
 * device's serial number, then takes the firmware zip from a cached path or downloads it. It then
 * scans for the device at its boot address and either sends the boot-mode command or, when the
 * build is already current, shows success after three seconds. When the boot-mode device is found,
 * the Nordic DFU service flashes the zip. If the target reports a remote error, one recovery run
 * is made with a bundled package; it is aborted past 20 percent, and then the normal run is
 * started again. A 35-second watchdog, mNewDeviceAddress, the two DFU controllers and isUpdating
 * are shared across these callbacks, and outcomes go to the onDFUProgressChanged callback.
 */
package com.torsatia.android.findsterduo.fragment.trinity;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.scan.BluetoothScanHelper;
import com.torsatia.android.findsterduo.bluetooth.scan.ScanError;
import com.torsatia.android.findsterduo.bluetooth.scan.onBluetoothScanResult;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.dfu.DfuService;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.DownloadFileTask;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * Fragment that listens to the DFU service, the BLE scanner, GATT notifications and firmware
 * download results for a single device, updating its views and reporting the final outcome through
 * onDFUProgressChanged.
 */
public class DFUChildFragment extends BaseFragment implements onDownloadFileStatusChanged, onBluetoothScanResult,
		LocationPermission.Callback, GattManager.CharacteristicChangeListener {

	/**
	 * Arguments key for the Serializable device; onCreateView finishes the activity when the key
	 * or the whole bundle is missing.
	 */
	public static final String EXTRA_DEVICE = "extra_device";
	/**
	 * Watchdog delay of 35,000 ms. It is re-armed on each connecting event, each progress event
	 * and each startDFU, so it only fires after 35 seconds with none of these.
	 */
	private static final long DFU_TIMEOUT = 35_000; // 35 Secs

	@InjectView(id = R.id.dfu_child_image_check)
	ImageView mCheckImageView;

	@InjectView(id = R.id.dfu_child_title)
	TextSwitcher mTitleTextView;

	@InjectView(id = R.id.dfu_child_progressview_circular)
	ProgressBar mProgressCircularView;

	@InjectView(id = R.id.dfu_child_description)
	TextSwitcher mDescriptionTextView;

	@InjectView(id = R.id.dfu_child_progress_textview)
	TextView mProgressTextViewView;
	@InjectView(id = R.id.dfu_child_progressview)
	ProgressBar mProgressView;

	@InjectView(id = R.id.dfu_child_image)
	ImageView mImageView;

	/**
	 * Device being updated. refreshDeviceInfo swaps it for the stored Hub or Beacon with the same
	 * address, and onDfuCompleted clears it after a finished update.
	 */
	private BluetoohFindsterDevice mBluetoothDevice;

	/**
	 * Created in onCreateView; reports DFU-mode devices to onDfuDeviceFound and the end of a scan
	 * to onStopScanning.
	 */
	private BluetoothScanHelper mBluetoothScanHelper;

	/**
	 * Firmware zip path, set by downloadFinished and passed to setZip for the normal, non-recovery
	 * run.
	 */
	private String mFileDownloadedPath;

	private FirmwarePreferences mFirmwarePreferences;

	/**
	 * Controller of the normal DFU run, set by startDFU(false) and cleared by terminate; when only
	 * this one is set, onDfuAborted treats an abort as an error.
	 */
	private DfuServiceController dfuServiceController;

	/**
	 * Controller of the recovery run started by startDFU(true). While it is set and not aborted,
	 * progress events count as the recovery run. While it is set at all, an abort leads to a
	 * normal run and a further remote error is not retried.
	 */
	private DfuServiceController dfuRecoveryServiceController;

	/**
	 * True from onDfuProcessStarting until terminate; while true, onServicesDiscovered does not
	 * restart the serial and download chain.
	 */
	private boolean isUpdating;

	/**
	 * Holds the pending watchdog runnable; null when no timeout is armed.
	 */
	private Handler mDfuTimeoutHandler;
	/**
	 * Posts the delayed up-to-date success; it is removed when a boot-mode device is found or the
	 * view is destroyed.
	 */
	private Handler mSuccessHandler;
	/**
	 * Boot address of the device found in DFU mode. While it is set, further scan results are
	 * ignored. The delayed retries and the restart after recovery only run if it is still set when
	 * they fire.
	 */
	private String mNewDeviceAddress;
	/**
	 * Set once a charger error or the up-to-date success has been shown, so that a scan ending
	 * with no device does not also report "not found".
	 */
	private boolean mScanOutcomeShown;

	/**
	 * Host receiver for success and error; when it is null, outcomes only change the views or the
	 * log.
	 */
	private onDFUProgressChanged callback;

	/**
	 * Registered with the DFU library in onCreateView. Its callbacks update the progress views and
	 * drive the watchdog, the single recovery retry and the return to the normal run.
	 */
	private DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(String deviceAddress) {
			Log.e(TAG, "DFU Device Connecting: " + deviceAddress);
			// Arms the watchdog so that a connection attempt that never completes is aborted after
			// DFU_TIMEOUT.
			startConnectTimeout();
		}

		@Override
		public void onDeviceConnected(String deviceAddress) {
			Log.e(TAG, "DFU Device Connected: " + deviceAddress);
			// The watchdog stays off until the next progress event re-arms it.
			cancelConnectTimeout();
		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {
			Log.e(TAG, "DFU Device Disconnecting: " + deviceAddress);
		}

		@Override
		public void onDeviceDisconnected(String deviceAddress) {
			Log.e(TAG, "DFU Device Disconnected: " + deviceAddress);
		}

		@Override
		public void onDfuProcessStarting(String deviceAddress) {
			Log.e(TAG, "DFU Proccess Starting: " + deviceAddress);
			// Keeps onServicesDiscovered from re-running initializeSerial while the service works
			// on the device.
			isUpdating = true;
			mProgressCircularView.setVisibility(View.GONE);
			mProgressTextViewView.setText("0% completed!");
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.setProgress(0);

			// A live recovery controller means the bundled package is being flashed, so the
			// cleaning title is shown with an empty description.
			if ((dfuRecoveryServiceController != null && !dfuRecoveryServiceController.isAborted())) {
				mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_device_cleaning));
				mDescriptionTextView.setText("");
			} else {
				mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_device_updating));
				mDescriptionTextView.setText(ResourceUtils.getString(R.string.dfu_device_updating_description));
			}
		}

		@Override
		public void onDfuProcessStarted(String deviceAddress) {
			Log.e(TAG, "DFU Process Started: " + deviceAddress);
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
									  int currentPart, int partsTotal) {
			Log.e(TAG, "DFU Progress: " + percent +
					", Speed: " + speed +
					", avgSpeed: " + avgSpeed +
					", Current Part: " + currentPart +
					", Total Parts: " + partsTotal +
					", Device: " + deviceAddress);

			if ((dfuRecoveryServiceController != null && !dfuRecoveryServiceController.isAborted())) {
				mProgressView.setProgress(percent);
				mProgressTextViewView.setText(percent + "% completed!");

				// Ends the recovery run once it passes 20 percent, for example on 21 after 18 and
				// 19. The resulting onDfuAborted then starts the normal update with the downloaded
				// file.
				if (percent > 20) {
					dfuRecoveryServiceController.abort();
				}
			} else {
				mProgressView.setProgress(percent);
				mProgressTextViewView.setText(percent + "% completed!");
			}
			// Each progress event moves the watchdog deadline another 35 seconds ahead.
			startConnectTimeout();
		}

		@Override
		public void onDfuCompleted(String deviceAddress) {
			Log.e(TAG, "DFU Completed: " + deviceAddress);
			// Writes the latest version and build number from FirmwarePreferences onto the stored
			// record, so later checks see the device as current; type 0 is looked up as a Hub and
			// any other type as a Beacon.
			if (mBluetoothDevice != null) {
				if (mBluetoothDevice.getDeviceType() == 0) {
					Hub hub = HubDataManager.getDependency().getHubByAddress(mBluetoothDevice.getAddress());
					if (hub != null) {
						hub.setFwVersion(mFirmwarePreferences.getLatestVersion(hub));
						hub.setFwBuildNumber(mFirmwarePreferences.getLatestBuildNumber(hub));
					}
				} else {
					Beacon beacon = BeaconDataManager.getDependency().getBeaconByAddress(mBluetoothDevice.getAddress());
					if (beacon != null) {
						beacon.setFwVersion(mFirmwarePreferences.getLatestVersion(beacon));
						beacon.setFwBuildNumber(mFirmwarePreferences.getLatestBuildNumber(beacon));
					}
				}
			}

			showSuccess();
			// Clearing the device also makes later service-discovery and characteristic events for
			// it ignored. terminate then resets the per-run DFU state.
			mBluetoothDevice = null;
			terminate();
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			Log.e(TAG, "DFU Aborted: " + deviceAddress);

			// While a recovery controller exists, an abort is the planned end of the recovery run.
			// After 3 seconds a normal DFU is started on the same boot address, provided terminate
			// or onDestroyView has not cleared it meanwhile.
			if (dfuRecoveryServiceController != null) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mNewDeviceAddress != null)
							startDFU(false);
					}
				}, 3000);
			} else if (dfuServiceController != null) {
				// An abort of a normal run with no recovery attempt is reported as a generic
				// error, and the per-run state is reset.
				showError(ResourceUtils.getString(R.string.dfu_generic_error), "Abort", null);
				terminate();
			}
		}

		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			Log.e(TAG, "DFU Error - " + message +
					", Error: " + error +
					", Error Type: " + errorType +
					", Device: " + deviceAddress);

			// Error type 3: error reported by the remote DFU target, retry with the recovery package
			if (dfuRecoveryServiceController == null && errorType == 3) {
				// The retry waits 3 seconds and is dropped if the boot address was cleared by
				// then. Because the retry sets dfuRecoveryServiceController, a second remote error
				// takes the else branch, so recovery is tried at most once per run.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mNewDeviceAddress != null)
							startDFU(true);
					}
				}, 3000);
			} else {
				// Every other error, and any error after a recovery attempt, is mapped to a
				// message and ends the run.
				showDFUError(error, errorType, message);
				terminate();
			}
		}
	};

	/**
	 * Builds the fragment with the device stored under EXTRA_DEVICE, where onCreateView reads it
	 * back.
	 */
	public static DFUChildFragment start(BluetoohFindsterDevice device) {
		// Set Arguments
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_DEVICE, device);

		DFUChildFragment fragment = new DFUChildFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Forwards each DFU library log message to the app log at info level.
	 */
	private final DfuLogListener mDfuLogListener = new DfuLogListener() {
		@Override
		public void onLogEvent(final String deviceAddress, final int level, final String message) {
			Log.i(TAG, message);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.dfu_child;
	}

	/**
	 * Order matters here: the device is refreshed before setupUI picks its image from the device
	 * type, and the listeners are registered before start() begins the chain that leads to a DFU
	 * run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Get Arguments
		Bundle bundle = getArguments();
		// Without arguments or the device key, the activity is finished and the view is returned
		// with no setup done.
		if (bundle == null) {
			Log.d(TAG, "No extras!");
			mActivity.finish();
			return mView;
		}

		if (!bundle.containsKey(EXTRA_DEVICE)) {
			Log.d(TAG, "No device!");
			mActivity.finish();
			return mView;
		}

		// Get device
		mBluetoothDevice = (BluetoohFindsterDevice) bundle.getSerializable(EXTRA_DEVICE);

		mBluetoothScanHelper = new BluetoothScanHelper(mActivity, this);
		mFirmwarePreferences = new FirmwarePreferences();

		refreshDeviceInfo();

		setupUI();

		// Both listeners are removed again in onDestroyView.
		DfuServiceListenerHelper.registerProgressListener(getContext(), dfuProgressListener);
		DfuServiceListenerHelper.registerLogListener(getContext(), mDfuLogListener);
		// Notifications on the COMM data characteristic arrive in onCharacteristicChanged, which
		// handles the boot and charger events.
		BluetoothMainController.instance().getGattManager().addCharacteristicChangeListener(
				SensorTrinity.COMM.getDataUUID(), this);
		start();

		return mView;
	}

	@Override
	public void onDestroyView() {
		// Stops the scan and the watchdog, drops a pending success and aborts any running DFU
		// before unregistering the listeners. Clearing the boot address makes pending delayed
		// retries do nothing.
		stopScan();
		cancelConnectTimeout();

		BluetoothMainController.instance().getGattManager().removeCharacteristicChangeListener(this);
		if (mSuccessHandler != null) {
			mSuccessHandler.removeCallbacksAndMessages(null);
			mSuccessHandler = null;
		}
		if (dfuRecoveryServiceController != null) {
			dfuRecoveryServiceController.abort();
		}
		if (dfuServiceController != null) {
			dfuServiceController.abort();
		}
		DfuServiceListenerHelper.unregisterProgressListener(getContext(), dfuProgressListener);
		DfuServiceListenerHelper.unregisterLogListener(getContext(), mDfuLogListener);
		mNewDeviceAddress = null;
		super.onDestroyView();
	}

	@Override
	public void downloadProgressUpdate(int progress) {

	}

	/*
	 *
	 * Callback
	 *
	 */
	public void setCallback(onDFUProgressChanged callback) {
		this.callback = callback;
	}

	/**
	 * Resets the running flag and begins the chain: resolve the serial, get the firmware file,
	 * then scan for the device in boot mode.
	 */
	private void start() {

		isUpdating = false;

		initializeSerial();
	}

	/**
	 * Resets mScanOutcomeShown so this scan can report "not found"; the scan is limited to 60,000
	 * ms.
	 */
	private void startScan() {
		mScanOutcomeShown = false;
		mBluetoothScanHelper.startScan(60_000);
		mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_device_preparing));
		mDescriptionTextView.setText(ResourceUtils.getString(R.string.dfu_device_updating_description));
	}

	private void stopScan() {
		mBluetoothScanHelper.stopScan();
	}

	@Override
	public void onStartScanning() {

	}

	/**
	 * All errors that cause the scan to stop are notified here
	 */
	@Override
	public void onStopScanning(ScanError error) {
		// A scan error is reported first. For a location-permission error, the permission is also
		// requested when missing; permissionGranted and permissionDenied are empty, so the scan is
		// not restarted here.
		if (error != null) {
			showError(ResourceUtils.getString(error.descriptionResId()), error.title(), null);
			if (error == ScanError.LOCATION_PERMISSION) {
				LocationPermission locationPermission = new LocationPermission(mActivity, this);
				if (!locationPermission.hasPermission()) {
					locationPermission.requestPermission();
				}
			}
		} else if (mNewDeviceAddress == null && !mScanOutcomeShown) {
			// A scan that ends cleanly, without finding the boot device and without another
			// outcome shown, is reported as not found.
			showError(ResourceUtils.getString(R.string.dfu_device_not_found_error), "Not Found", null);
		}
	}

	@Override
	public void onScanNotInitialized(int state) {
	}


	@Override
	public void permissionGranted() {

	}

	@Override
	public void permissionDenied() {
	}

	/*
	 * Main Actions
	 */
	@ReceiveEvents(name = "trigger.event.bluetooth.device_services_discovered")
	public void onServicesDiscovered(String action, String deviceAddress) {

		// Only events for the device being updated matter, and only while no DFU is running; in
		// that case the serial and download chain runs again.
		if (deviceAddress == null) {
			return;
		}

		if (mBluetoothDevice != null && deviceAddress.equalsIgnoreCase(mBluetoothDevice.getAddress())) {
			// Start update when the connection is ready
			if (!isUpdating) {
				initializeSerial();
			}
		}
	}

	@Override
	public void downloadStarted() {
		// Goes through runOnUiThread so the switchers are updated on the UI thread whichever
		// thread the task calls back on.
		mActivity.runOnUiThread(() -> {
			mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_fw_download));
			mDescriptionTextView.setText(ResourceUtils.getString(R.string.dfu_fw_download_description));
		});
	}

	@Override
	public void downloadFinished(String filePath) {
		// Reached from a fresh download and from a cached path in downloadFile alike. The scan
		// starts before the version check, so it runs in both branches.
		mFileDownloadedPath = filePath;

		Log.i(TAG, "Update Module - " + mBluetoothDevice.toString());
		Log.i(TAG, "File - " + Uri.parse(filePath).getLastPathSegment());

		//Start update
		startScan();

		//Update fw info
		mFirmwarePreferences.setFwLocalFilePath(mBluetoothDevice.getSerialNumber(), filePath);
		// Compares the latest build number in FirmwarePreferences with the device's. If they
		// differ, for example 12 against 11, the boot-mode command is sent and the device is
		// expected at its boot address during the running scan. If they are equal, success follows
		// in 3 seconds unless a boot-mode device turns up first.
		if (!Integer.valueOf(mFirmwarePreferences.getLatestBuildNumber(mBluetoothDevice))
				.equals(mBluetoothDevice.getFwBuildNumber())) {
			// Start boot
			Log.e(TAG, "Start Boot: " + BluetoothMainController.instance().getTrinityController()
					.startBootMode(mBluetoothDevice.getAddress()));
		} else {
			Log.i(TAG, "Already running latest version");
			// The delayed success is tied to the looper of the thread that called
			// downloadFinished.
			mSuccessHandler = new Handler(Looper.myLooper());
			mSuccessHandler.postDelayed(() -> {
				mScanOutcomeShown = true;
				showSuccess();
			}, 3000);
		}
	}

	@Override
	public void downloadFinishedWithError(String error) {
		// Without internet the failure is reported as no internet. Otherwise the latest firmware
		// info is requested again and the download error is reported with its message.
		if (!ConnectivityUtils.isInternetConnected(getContext())) {
			showError(ResourceUtils.getString(R.string.dfu_no_internet_error), "No internet", null);
		} else {
			RestClient.instance().getLatestTrinityFirmwareInfo();
			showError(ResourceUtils.getString(R.string.dfu_download_fw_error),
					"Download Error", error);
		}
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, String name, int rssi, int advertising, boolean isScanResult, int deviceType) {

	}

	@Override
	public synchronized void onDfuDeviceFound(BluetoothDevice device, int rssi) {

		// Accepts only the first device whose address matches the boot address with an RSSI
		// magnitude of at most 80, so -75 passes and -85 is ignored. The method is synchronized so
		// that two results cannot both pass the check on mNewDeviceAddress.
		if (!(Math.abs(rssi) <= 80) || mNewDeviceAddress != null ||
				!device.getAddress().equalsIgnoreCase(mBluetoothDevice.getBootAddress())) {
			return;
		}

		// Remove success handler
		if (mSuccessHandler != null) {
			// Cancels the pending up-to-date success so it cannot be shown during the real update.
			mSuccessHandler.removeCallbacksAndMessages(null);
			mSuccessHandler = null;
		}

		// Set new Address
		mNewDeviceAddress = device.getAddress();

		// Stop scan
		stopScan();

		// Start dfu
		startDFU(false);
	}

	@Override
	public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
		// Handles only notifications from the device being updated; the first byte selects the
		// event.
		if (mBluetoothDevice != null && address.equals(mBluetoothDevice.getAddress())) {
			byte[] data = characteristic.getValue();
			switch (data[0]) {
				// Boot success event
				case 35:
					Log.d(TAG, "DFU Boot Success - Device: " + address);
					break;
				// Charger event
				case 36:
					// A second byte of 0x01 stops the scan and reports a charging error naming the
					// device kind, with type 0 as guardian and others as pet. mScanOutcomeShown
					// keeps the scan end from adding "not found".
					if (data.length > 1 && data[1] == 0x01) {
						mScanOutcomeShown = true;
						stopScan();
						mActivity.runOnUiThread(() ->
								showError(String.format(Locale.US, ResourceUtils.getString(R.string.dfu_charger_error),
										ResourceUtils.getString(
												(mBluetoothDevice.getDeviceType() == 0) ?
														R.string.guardian : R.string.pet)),
										"Device charging", null));
					}
					break;
			}
		}
	}

	private void startDFU(boolean recover) {
		Log.e(TAG, "Start DFU - Recover: " + recover);

		// Both runs target the boot address with these settings, including two retries; they
		// differ only in the zip source and in which controller field keeps the result.
		final DfuServiceInitiator starter = new DfuServiceInitiator(mNewDeviceAddress)
				.setDeviceName(ResourceUtils.getString(R.string.dfu_device_name))
				.setForeground(true)
				.setDisableNotification(true)
				.setKeepBond(true)
				.setPacketsReceiptNotificationsEnabled(true)
				.setNumberOfRetries(2);

		// On Android O and later, the DFU library's notification channel is created before the
		// foreground service starts.
		if (VersionUtils.isAtLeastO()) {
			DfuServiceInitiator.createDfuNotificationChannel(mActivity);
		}

		// The normal run flashes the downloaded zip, and the recovery run flashes the bundled raw
		// package resource.
		if (!recover) {
			starter.setZip(mFileDownloadedPath);
			dfuServiceController = starter.start(mActivity, DfuService.class);
		} else {
			starter.setZip(R.raw.package_guardian);
			dfuRecoveryServiceController = starter.start(mActivity, DfuService.class);
		}

		// The watchdog covers the time until the service reports that it is connecting.
		startConnectTimeout();
	}

	/**
	 * When the device has no serial, it is read over GATT from the device information service and
	 * decoded as UTF-8; otherwise the stored serial is used. Either way the result goes to
	 * downloadFile.
	 */
	private void initializeSerial() {
		if (TextUtils.isEmpty(mBluetoothDevice.getSerialNumber())) {
			BluetoothMainController.instance().
					getTrinityController().
					read(mBluetoothDevice.getAddress(),
							GattAttributesTrinity.DEVICE_INFORMATION_SERV,
							GattAttributesTrinity.DEVICE_SERIAL_NUMBER,
							(gattCharacteristicReadOperation, value) -> {
								downloadFile(new String(value.getValue(), StandardCharsets.UTF_8));
							});
		} else {
			downloadFile(mBluetoothDevice.getSerialNumber());
		}
	}

	private void downloadFile(String serial) {
		String localPath = mFirmwarePreferences.getFwLocalFilePath(serial);
		// A cached local path skips the download, and downloadFinished runs at once on the current
		// thread.
		if (localPath != null) {
			downloadFinished(localPath);
		} else {
			try {
				// FirmwarePreferences gives the remote path and the target file; the task reports
				// back through downloadStarted, downloadFinished or downloadFinishedWithError.
				String remotePath = mFirmwarePreferences.getFwRemoteFilePath(serial);
				File file = mFirmwarePreferences.getDownloadFile(remotePath);
				DownloadFileTask downloadFileTask = new DownloadFileTask(remotePath, file.getAbsolutePath(), DFUChildFragment.this);
				downloadFileTask.execute();
			} catch (Exception e) {
				// Any exception while preparing the download is reported the same way as a failed
				// download.
				downloadFinishedWithError(e.toString());
			}
		}
	}

	/*
	 * Updates
	 */
	private void showSuccess() {
		// Marks the screen complete with the check image, the success text and a full bar using
		// the completed drawable, then tells the host on the UI thread.
		mCheckImageView.setVisibility(View.VISIBLE);
		mTitleTextView.setText(getString(R.string.dfu_success));
		mProgressTextViewView.setText(getString(R.string.dfu_success));
		mProgressCircularView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		mProgressView.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.progress_indicator_completed));
		mProgressView.setProgress(100);

		if (callback != null)
			mActivity.runOnUiThread(() -> callback.onDFUCompleted(mBluetoothDevice));
	}

	/**
	 * Logs the category as an exception when it is not empty, then passes message, category and
	 * description to the callback; the views are not changed here.
	 */
	private void showError(String message, String category, String description) {
		Log.e(TAG, "Error - " + category + ", Description: " + description);

		if (!TextUtils.isEmpty(category)) {
			Exception exception = new Exception(category);
			Log.e(TAG, exception);
		}

		if (callback != null)
			mActivity.runOnUiThread(() -> callback.onDFUError(mBluetoothDevice, category, description, message));
	}

	/**
	 * Turns DFU library error codes into user messages; codes other than the two handled cases
	 * fall back on the error type.
	 */
	private void showDFUError(int error, int errorType, String message) {
		switch (error) {
			// Device disconnected
			case 4096:
				showError(ResourceUtils.getString(R.string.dfu_device_disconnected), "Device Disconnected", message);
				break;
			// Bluetooth disabled
			case 4106:
				showError(ResourceUtils.getString(ScanError.BLUETOOTH_OFF.descriptionResId()), "Bluetooth Off", null);
				break;
			default:
				// Error type 2: communication state error
				if (errorType == 2) {
					showError(ResourceUtils.getString(R.string.dfu_device_disconnected),
							"Update Error", message);
				} else {
					showError(ResourceUtils.getString(R.string.dfu_generic_error),
							"Update Error", message);
				}
				break;
		}
	}

	/**
	 * Runs before setupUI and before any firmware lookup, so the device type, serial and build
	 * number used later come from the stored record.
	 */
	private void refreshDeviceInfo() {

		// The argument is replaced with the stored record for the same address, so the firmware
		// and serial fields are current. If no record exists, the argument is kept.
		if (mBluetoothDevice instanceof Hub) {
			Hub hub = Injector.getDependency(getContext(), HubDataManager.class)
					.getHubByAddress(mBluetoothDevice.getAddress());
			if (hub != null)
				mBluetoothDevice = hub;

		} else if (mBluetoothDevice instanceof Beacon) {
			Beacon beacon = Injector.getDependency(getContext(), BeaconDataManager.class)
					.getBeaconByAddress(mBluetoothDevice.getAddress());
			if (beacon != null)
				mBluetoothDevice = beacon;
		}
	}

	/*
	 * UI
	 */
	private void setupUI() {
		//Setup animations
		Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
		// The same in and out animations are set on both switchers.
		Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
		mTitleTextView.setInAnimation(in);
		mTitleTextView.setOutAnimation(out);
		mDescriptionTextView.setInAnimation(in);
		mDescriptionTextView.setOutAnimation(out);

		// Factories build the views that each TextSwitcher alternates between; the title is a
		// single centered line at 22 sp.
		mTitleTextView.setFactory(() -> {
			AutoResizeTextView textView = new AutoResizeTextView(getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(22);
			textView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
			textView.setMaxLines(1);
			textView.setText(R.string.dfu_device_preparing);
			textView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
			return textView;
		});

		mDescriptionTextView.setFactory(() -> {
			AutoResizeTextView textView = new AutoResizeTextView(getContext());
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextSize(16);
			textView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
			textView.setText(R.string.dfu_device_updating_description);
			textView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
			return textView;
		});

		//Set image
		if (mBluetoothDevice.getDeviceType() == 0) {
			// Type 0 gets the guardian image, type 3 the findster image, and any other type the
			// combined circular image.
			mImageView.setImageResource(R.drawable.trinity_guardian);
		} else if (mBluetoothDevice.getDeviceType() == 3) {
			mImageView.setImageResource(R.drawable.trinity_findster);
		} else {
			mImageView.setImageResource(R.drawable.trinity_guardian_findster_circular);
		}
	}

	/**
	 * Resets the per-run state so a later run can start cleanly. Clearing the boot address also
	 * cancels pending delayed retries.
	 */
	private void terminate() {
		cancelConnectTimeout();

		if (mNewDeviceAddress != null)
			mNewDeviceAddress = null;

		dfuServiceController = null;
		dfuRecoveryServiceController = null;
		isUpdating = false;

		// Remove the DFU notification
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// The notification is cancelled 500 ms later through the application context, so this
			// does not depend on the fragment still being attached.
			Context context = Injector.getApplicationContext();
			if (context != null) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					manager.cancel(283);
				}
			}
		}, 500);
	}

	/*
	 * Connect Timeout
	 */
	private void startConnectTimeout() {
		// Replaces any pending watchdog so that only the newest deadline counts.
		if (mDfuTimeoutHandler != null)
			mDfuTimeoutHandler.removeCallbacksAndMessages(null);

		mDfuTimeoutHandler = new Handler(Looper.getMainLooper());
		// On expiry, each live controller is aborted, the state is reset and a disconnection error
		// is reported with "Connect Timeout" as its description.
		mDfuTimeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//Abort connection
				if (dfuRecoveryServiceController != null && !dfuRecoveryServiceController.isAborted())
					dfuRecoveryServiceController.abort();
				if (dfuServiceController != null && !dfuServiceController.isAborted())
					dfuServiceController.abort();

				//Finish
				DFUChildFragment.this.terminate();
				DFUChildFragment.this.showError(ResourceUtils.getString(R.string.dfu_device_disconnected),
						"Update Error", "Connect Timeout");
			}
		}, DFU_TIMEOUT);
	}

	/**
	 * Drops the pending watchdog and nulls the handler, so startConnectTimeout creates a fresh
	 * one.
	 */
	private void cancelConnectTimeout() {
		if (mDfuTimeoutHandler != null) {
			mDfuTimeoutHandler.removeCallbacksAndMessages(null);
			mDfuTimeoutHandler = null;
		}
	}

	/*
	 *
	 * BaseFragment
	 *
	 */
	@Override
	public boolean enableReceiverOnCreateView() {
		return true;
	}

	@Override
	public String screenName() {
		return "Firmware Update";
	}

	@Override
	public boolean trackScreenView() {
		return false;
	}


	/**
	 * Notifies about DFU completion and errors
	 */
	public interface onDFUProgressChanged {
		/**
		 * Delivered on the UI thread from showSuccess.
		 */
		void onDFUCompleted(BluetoohFindsterDevice device);

		/**
		 * Delivered from showError, with its category as errorTitle, its description as
		 * errorDescription and the user-facing text as errorMessage.
		 */
		void onDFUError(BluetoohFindsterDevice device, String errorTitle,
						String errorDescription, String errorMessage);
	}
}
