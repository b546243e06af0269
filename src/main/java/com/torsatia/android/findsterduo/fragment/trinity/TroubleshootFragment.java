/*
 * Runs a firmware recovery flow for a device that advertises for DFU. A button press resets state
 * and starts a BLE scan, and the first DFU device in RSSI range is connected through the shared
 * GATT queue. Once DFU services are discovered, its serial number is read and a matching firmware
 * zip is downloaded. After the download the device is disconnected, and that disconnect event
 * launches the DFU service with the zip. DFU progress, completion, abort and error callbacks move
 * a ViewFlipper between the initial, updating, success and error pages, while mDeviceAddress marks
 * the device in progress and terminate() clears it along with both controllers and the file.
 */
package com.torsatia.android.findsterduo.fragment.trinity;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicReadOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDisconnectOperation;
import com.torsatia.android.findsterduo.bluetooth.scan.BluetoothScanHelper;
import com.torsatia.android.findsterduo.bluetooth.scan.ScanError;
import com.torsatia.android.findsterduo.bluetooth.scan.onBluetoothScanResult;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.dfu.DfuService;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.DownloadFileTask;
import com.torsatia.android.findsterduo.utils.FileUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.VersionUtils;
import com.gigamole.library.PulseView;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class TroubleshootFragment extends BaseFragment implements onDownloadFileStatusChanged, View.OnClickListener, onBluetoothScanResult, LocationPermission.Callback
{
    /**
     * These indexes are passed straight to ViewFlipper.setDisplayedChild, so they must match the
     * order of the flipper's children in the troubleshoot layout.
     */
    private static final int INITIAL_PAGE = 0;
    private static final int UPDATING_PAGE = 1;
    private static final int SUCCESS_PAGE = 2;
    private static final int ERROR_PAGE = 3;

    /**
     * Starts at -1, which matches no page, so the first showView call always flips; showError also
     * reads it to ignore errors once the error page is up.
     */
    private int pageIndex = -1;

    @InjectView(id = R.id.dfu_close_imageview, click = true)
    ImageButton mCloseImageButton;

    @InjectView(id = R.id.dfu_update_description_textview)
    TextSwitcher mDescriptionTextView;

    @InjectView(id = R.id.dfu_update_title_textview)
    TextSwitcher mTitleTextView;

    @InjectView(id = R.id.dfu_pulse_layout)
    PulseView mPulseView;

    @InjectView(id = R.id.dfu_progressview)
    ProgressView mProgressView;

    @InjectView(id = R.id.dfu_update_button, click = true)
    Button mStartUpdateButton;

    @InjectView(id = R.id.dfu_success_button, click = true)
    Button mSuccessButton;

    @InjectView(id = R.id.dfu_try_again_button, click = true)
    Button mTryAgainButton;

    @InjectView(id = R.id.dfu_error_textview)
    TextView mErrorTextView;

    @InjectView(id = R.id.dfu_viewflipper)
    ViewFlipper mViewFlipper;

    /**
     * Controller for the flash of the downloaded zip; terminate() sets it back to null, and
     * onDestroyView aborts it if set.
     */
    private DfuServiceController dfuServiceController;
    /**
     * Controller for the recovery pass that flashes the bundled package; while it is non-null,
     * onProgressChanged cuts the run at 20% and onDfuAborted schedules the main flash instead of
     * showing an error.
     */
    private DfuServiceController dfuRecoveryServiceController;

    private boolean isUpdating;
    /**
     * Absolute path of the downloaded zip; a non-empty value is what makes a later disconnect of
     * the chosen device start DFU instead of a rescan. deleteFile removes the file and nulls this.
     */
    private String mFileDownloadedPath;
    private BluetoothScanHelper mBluetoothScanHelper;
    /**
     * Counts delayed retries after DFU error 4096 or 133; once it reaches 2, further such errors
     * go to the error page. The DFU timeout sets it to 2 directly so no retry follows.
     */
    private int retryConnection;

    /**
     * Address of the device being recovered; null means none is chosen, which lets
     * onDfuDeviceFound take the next one. Connection events and DFU errors for any other address
     * are ignored.
     */
    private String mDeviceAddress;

    /**
     * Dfu Timeout Handler
     */
    private Handler mDfuTimeoutHandler;

    /**
     * Receives callbacks from the DFU service for every device; it is registered in onCreateView
     * and unregistered in onDestroyView, and only onError filters by address.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter()
    {
        @Override
        public void onDeviceConnecting(String deviceAddress)
        {
            Log.e(TAG, "DFU Device Connecting: " + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress)
        {
            Log.e(TAG, "DFU Device Connected: " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress)
        {
            Log.e(TAG, "DFU Device Disconnecting: " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress)
        {
            Log.e(TAG, "DFU Device Disconnected: " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress)
        {
            Log.e(TAG, "DFU Proccess Starting: " + deviceAddress);
            // Reaching this stage cancels the 25-second watchdog set in startDFU, and the pulse
            // stops and progress resets to 0 before percentages arrive.
            isUpdating = true;
            mPulseView.finishPulse();
            mProgressView.setProgress(0);
            cancelDfuTimeout();
            mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_device_updating));
            mDescriptionTextView.setText(ResourceUtils.getString(R.string.dfu_device_updating_description));
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress)
        {
            Log.e(TAG, "DFU Process Started: " + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                      int currentPart, int totalParts)
        {
            Log.e(TAG, "DFU Progress: " + percent + ", Speed: " + speed + ", avgSpeed: " + avgSpeed +
                    ", Current Part: " + currentPart + ", Total Parts: " + totalParts +
                    ", Device: " + deviceAddress);
            // Percent in 0..100 is scaled to the 0..1 range passed to setProgress, e.g. 45 becomes
            // 0.45.
            mProgressView.setProgress(percent / 100F);
            // A recovery pass only needs to get past 20%: aborting it then leads to onDfuAborted,
            // which starts the flash of the downloaded file.
            if (dfuRecoveryServiceController != null && !dfuRecoveryServiceController.isAborted() && percent > 20)
            {
                dfuRecoveryServiceController.abort();
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress)
        {
            Log.e(TAG, "DFU Completed: " + deviceAddress);
            // Shows the success page first, then terminate releases the controllers, address and
            // downloaded file.
            showSuccess();
            terminate();
        }

        @Override
        public void onDfuAborted(String deviceAddress)
        {
            Log.e(TAG, "DFU Aborted: " + deviceAddress);
            // A non-null recovery controller means the abort ended the recovery pass, so after 3
            // seconds the downloaded zip is flashed; with no recovery run the abort is reported as
            // an error and state is cleared.
            if(dfuRecoveryServiceController != null)
            {
                new Handler(Looper.getMainLooper()).postDelayed(() -> startDFU(false), 3000);
            }
            else
            {
                showError(ResourceUtils.getString(R.string.dfu_generic_error), "Abort", "");
                terminate();
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message)
        {
            Log.e(TAG, "DFU Error - " + message + ", Error: " + error +
                    ", Error Type: " + errorType + ", Device: " + deviceAddress);
            // Errors for other devices are ignored. An errorType of 3 with no recovery run yet
            // starts the bundled package after 3 seconds; errors 4096 or 133 retry the downloaded
            // zip, e.g. retryConnection goes 0 to 1 to 2 over two retries, and the third such
            // error reaches showDFUError.
            if(deviceAddress.equals(mDeviceAddress))
            {
                if (dfuRecoveryServiceController == null && errorType == 3)
                {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> startDFU(true), 3000);
                }
                else if (retryConnection < 2 && (error == 4096 || error == 133))
                {
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                    {
                        retryConnection++;
                        startDFU(false);
                    }, 3000);
                }
                else
                {
                    showDFUError(error, errorType, message);
                    terminate();
                }
            }
        }
    };

    /**
     * Dfu Log Listener
     */
    private final DfuLogListener mDfuLogListener = new DfuLogListener()
    {

        @Override
        public void onLogEvent(String deviceAddress, int level, String message)
        {
            // Every library log line is written at info level, whatever its level or address.
            Log.i(TAG, message);
        }
    };

    @Override
    public boolean enableReceiverOnCreateView()
    {
        return true;
    }

    @Override
    public String screenName()
    {
        return "Troubleshoot";
    }

    @Override
    public boolean trackScreenView()
    {
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.troubleshoot;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs first because the setup below uses the injected views and returns mView.
        super.onCreateView(inflater, container, savedInstanceState);

        // One pair of animations is shared by the title, description and flipper, so every change
        // slides in from the right and out to the left.
        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);

        mTitleTextView.setInAnimation(in);
        mTitleTextView.setOutAnimation(out);

        mDescriptionTextView.setInAnimation(in);
        mDescriptionTextView.setOutAnimation(out);

        mViewFlipper.setInAnimation(in);
        mViewFlipper.setOutAnimation(out);

        // A TextSwitcher asks its factory for the views it alternates between; the title is
        // centered at 22 and held to one line, while the description below may wrap.
        mTitleTextView.setFactory(() ->
        {
            AutoResizeTextView textView = new AutoResizeTextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(22);
            textView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
            textView.setMaxLines(1);
            Typeface typeface = CustomTypeface.getInstance().getTypeface("avenir_next");
            textView.setTypeface(typeface);
            return textView;
        });

        mDescriptionTextView.setFactory(() ->
        {
            AutoResizeTextView textView = new AutoResizeTextView(getContext());
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(16);
            textView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
            Typeface typeface = CustomTypeface.getInstance().getTypeface("avenir_next");
            textView.setTypeface(typeface);
            return textView;
        });

        // Scan results come back to this fragment through onDfuDeviceFound and onStopScanning; the
        // DFU listeners registered here are removed in onDestroyView.
        mBluetoothScanHelper = new BluetoothScanHelper(mActivity, this);
        DfuServiceListenerHelper.registerProgressListener(getContext(), dfuProgressListener);
        DfuServiceListenerHelper.registerLogListener(getContext(), mDfuLogListener);

        // Starts on the initial page; nothing scans until the update button calls initialize.
        showView(INITIAL_PAGE);

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        // Stops the scan, deletes any downloaded zip and drops the pending DFU timeout before
        // aborting DFU runs, so the timeout cannot fire after the view is gone.
        stopScan();
        deleteFile();
        cancelDfuTimeout();

        if(dfuServiceController != null || dfuRecoveryServiceController != null)
        {
            // A cancel event is tracked only when a run is set and the updating page is showing.
            if(pageIndex == UPDATING_PAGE)
            {
                AnalyticsTrackers.getInstance().trackEvent("firmware_update", "cancel");
            }
            if(dfuRecoveryServiceController != null)
            {
                dfuRecoveryServiceController.abort();
            }
            if(dfuServiceController != null)
            {
                dfuServiceController.abort();
            }
        }

        DfuServiceListenerHelper.unregisterProgressListener(getContext(), dfuProgressListener);
        DfuServiceListenerHelper.unregisterLogListener(getContext(), mDfuLogListener);

        // Disconnects the device and clears its address, which also makes any pending delayed
        // startDFU return early.
        disconnectDevice(mDeviceAddress);
        mDeviceAddress = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view)
    {
        // Close and success both finish the host activity; start and try-again share initialize,
        // so a retry repeats the whole scan, read and download sequence.
        if(view == mCloseImageButton || view == mSuccessButton)
        {
            mActivity.finish();
        }
        else if(view == mStartUpdateButton || view == mTryAgainButton)
        {
            initialize();
        }
    }

    private void initialize()
    {
        // Clears the address, path and retry count so a new attempt starts from a scan; the path
        // is nulled here without deleting any file.
        isUpdating = false;
        mDeviceAddress = null;
        mFileDownloadedPath = null;
        retryConnection = 0;
        showView(UPDATING_PAGE);
        AnalyticsTrackers.getInstance().trackEvent("troubleshoot", "start");
        startScan();
    }

    private void startScan()
    {
        // Scans for 60 seconds; if it stops with no device chosen, onStopScanning shows the
        // not-found error.
        final int scanPeriod = 60000;
        mBluetoothScanHelper.startScan(scanPeriod);
        mPulseView.startPulse();
        mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_device_scanning));
        mDescriptionTextView.setText(ResourceUtils.getString(R.string.dfu_device_updating_description));
    }

    private void stopScan()
    {
        mBluetoothScanHelper.stopScan();
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_connection_changed")
    public void onDeviceConnectionChanged(String event,
                                          GattManager.ConnectionStateChangedBundle bundle)
    {
        // Only a disconnect of the chosen device matters. With a downloaded file this is the
        // disconnect queued by downloadFinished, and DFU starts 3 seconds later; without one the
        // address is cleared and scanning starts again.
        if(bundle.mDevice.getAddress().equals(mDeviceAddress) &&
                bundle.mNewState == BluetoothProfile.STATE_DISCONNECTED)
        {
            if(!TextUtils.isEmpty(mFileDownloadedPath))
            {
                mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_device_connecting));
                new Handler().postDelayed(() ->
                {
                    Log.d(TAG, "Start DFU - Device: " + mDeviceAddress);
                    startDFU(false);
                }, 3000);
            }
            else
            {
                Log.d(TAG, "Device disconnected. Scanning...");
                mDeviceAddress = null;
                startScan();
            }
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_services_discovered_dfu")
    public void onDfuServicesDiscovered(String event, String macAddress)
    {
        // The event address is compared ignoring case, and a null mDeviceAddress never matches, so
        // only the chosen device gets its serial read.
        if (macAddress != null && macAddress.equalsIgnoreCase(mDeviceAddress))
        {
            readSerial(macAddress);
        }
    }

    //region onDownloadFileStatusChanged

    @Override
    public void downloadStarted()
    {
        // View updates from download callbacks are posted to the UI thread, so the callbacks can
        // come from any thread.
        mActivity.runOnUiThread(() ->
        {
            mProgressView.start();
            mTitleTextView.setText(ResourceUtils.getString(R.string.dfu_fw_download));
            mDescriptionTextView.setText(ResourceUtils.getString(R.string.dfu_fw_download_description));
        });
    }

    @Override
    public void downloadProgressUpdate(int progress)
    {
        mActivity.runOnUiThread(() ->
        {
            // Download progress in 0..100 is scaled to 0..1, e.g. 60 becomes 0.6.
            mProgressView.setProgress(progress / 100F);
        });
    }

    @Override
    public void downloadFinished(String path)
    {
        // Storing the path before disconnecting is what makes onDeviceConnectionChanged start DFU
        // rather than rescanning.
        mFileDownloadedPath = path;
        Log.d(TAG, "File Download Path: " + mFileDownloadedPath);
        disconnectDevice(mDeviceAddress);
    }

    @Override
    public void downloadFinishedWithError(String info)
    {
        if(!ConnectivityUtils.isInternetConnected(mActivity))
        {
            showError(ResourceUtils.getString(R.string.dfu_no_internet_error), "No internet", "");
        }
        else
        {
            showError(ResourceUtils.getString(R.string.dfu_download_fw_error), "Download Error", info);
        }

        // The address is cleared before the disconnect, so the resulting disconnect event matches
        // no device and neither rescans nor starts DFU.
        String address = mDeviceAddress;
        mDeviceAddress = null;
        disconnectDevice(address);
    }

    //endregion

    //region onBluetoothScanResult

    @Override
    public void onStartScanning()
    {
        //nothing todo
    }

    @Override
    public void onStopScanning(ScanError error)
    {
        // A scan error shows its own message and title, and for a location permission error the
        // permission is requested if missing. A scan that ends with no chosen device shows
        // not-found, while a stop after a device was chosen shows nothing.
        if(error != null)
        {
            showError(ResourceUtils.getString(error.descriptionResId()), error.title(), "");

            if(error == ScanError.LOCATION_PERMISSION)
            {
                LocationPermission permission = new LocationPermission(mActivity, this);
                if (!permission.hasPermission())
                {
                    permission.requestPermission();
                }
            }
        }
        else if(mDeviceAddress == null)
        {
            showError(ResourceUtils.getString(R.string.dfu_device_not_found_error), "Not Found", "");
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, String name, int deviceType, int rssi,
                              boolean scanResponse, int manufacturerInfo)
    {
        //nothing todo
    }

    @Override
    public synchronized void onDfuDeviceFound(BluetoothDevice device, int rssi)
    {
        // The method is synchronized so two concurrent results cannot both see a null address.
        // Only the first device whose RSSI magnitude is at most 80 is taken, e.g. -75 passes and
        // -85 does not; the scan then stops and a connect is queued.
        if(mDeviceAddress == null && Math.abs(rssi) <= 80)
        {
            stopScan();
            mDeviceAddress = device.getAddress();
            BluetoothMainController
                    .instance()
                    .getGattManager()
                    .queue(new GattConnectOperation(device));
        }
    }

    @Override
    public void onScanNotInitialized(int error)
    {
        //nothing todo
    }

    @Override
    public void permissionGranted()
    {
        //nothing todo
    }

    @Override
    public void permissionDenied()
    {
        //nothing todo
    }

    //endregion

    private void startDFU(boolean recover)
    {
        Log.e(TAG, "Start DFU - Recover: " + recover);
        // Returns when no device is set, as after terminate, onDestroyView, a serial error or a
        // download error clears the address.
        if (mDeviceAddress == null)
        {
            return;
        }

        // The recovery pass and the main flash use the same settings and differ only in the zip.
        DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                .setDeviceName(ResourceUtils.getString(R.string.dfu_device_name))
                .setForeground(true)
                .setDisableNotification(true)
                .setKeepBond(true)
                .setPacketsReceiptNotificationsEnabled(true);
        // On Android O and later the DFU notification channel must exist before the foreground
        // service posts its notification.
        if (VersionUtils.isAtLeastO())
        {
            DfuServiceInitiator.createDfuNotificationChannel(mActivity);
        }

        // Any earlier timeout is removed before a new one is set, so each start has one 25-second
        // watchdog.
        if (mDfuTimeoutHandler != null)
        {
            mDfuTimeoutHandler.removeCallbacksAndMessages(null);
        }

        mDfuTimeoutHandler = new Handler(Looper.getMainLooper());
        // If onDfuProcessStarting has not cancelled this within 25 seconds and the service is
        // still running, the service is stopped, retryConnection is set to 2 so no retry follows,
        // state is cleared and the error page is shown.
        mDfuTimeoutHandler.postDelayed(() ->
        {
            boolean serviceRunning = DfuService.isDfuServiceRunning(mActivity);
            Log.e(TAG, "Dfu Timeout - Service Running: " + serviceRunning);
            if (serviceRunning)
            {
                Intent intent = new Intent(mActivity, DfuService.class);
                mActivity.stopService(intent);
                retryConnection = 2;
                terminate();
                showError(ResourceUtils.getString(R.string.dfu_device_disconnected),
                        "Update Error", "DFU Not Initialized");
            }
        }, 25000);

        // The main run flashes the downloaded zip, and the recovery run flashes the package
        // bundled in raw resources.
        if(!recover)
        {
            starter.setZip(mFileDownloadedPath);
            dfuServiceController = starter.start(mActivity, DfuService.class);
        }
        else
        {
            starter.setZip(R.raw.package_guardian);
            dfuRecoveryServiceController = starter.start(mActivity, DfuService.class);
        }
    }

    private void readSerial(String macAddress)
    {
        // Looks up the device by address and queues a read of the serial number characteristic
        // from the device information service; the callback passes the raw bytes and the address
        // on.
        if(!TextUtils.isEmpty(macAddress))
        {
            BluetoothDevice device =
                    BluetoothMainController
                            .instance()
                            .getTrinityController()
                            .getBluetoothDevice(macAddress);
            BluetoothMainController
                    .instance()
                    .getGattManager()
                    .queue(new GattCharacteristicReadOperation(device,
                            GattAttributesTrinity.DEVICE_INFORMATION_SERV,
                            GattAttributesTrinity.DEVICE_SERIAL_NUMBER,
                            new GattCharacteristicReadOperation.GattCharacteristicReadCallback()
                            {
                                @Override
                                public void onRead(GattCharacteristicReadOperation op,
                                                   BluetoothGattCharacteristic characteristic)
                                {
                                    processSerial(characteristic.getValue(), op.getDevice().getAddress());
                                }
                            }));
        }
    }

    private void processSerial(byte[] serial, String macAddress)
    {
        // Values shorter than 4 bytes are replaced by four -1 bytes, which fail the type check: -1
        // minus '0' is -49, giving Invalid Device Type.
        if(serial.length < 4)
        {
            serial = new byte[] {-1, -1, -1, -1};
        }

        Log.d(TAG, "Serial Number: " + ByteUtils.byteArrayToHexString(serial) +
                ", Device: " + macAddress);

        // Bytes 2 and 3 are read as ASCII digits, e.g. '0' and '3' give type 0 and region 3. Types
        // 0 and 3 each accept regions 2 and 3 only; another region keeps Invalid Region and
        // another type gives Invalid Device Type.
        int type = serial[2] - '0';
        int region = serial[3] - '0';
        String error = "Invalid Region";
        switch (type)
        {
            case 0:
            {
                switch (region)
                {
                    case 2:
                    {
                        Log.d(TAG, "GUARDIAN FCC");
                        error = null;
                    }
                    break;
                    case 3:
                    {
                        Log.d(TAG, "GUARDIAN CE");
                        error = null;
                    }
                    break;
                }
            }
            break;
            case 3:
            {
                switch (region)
                {
                    case 2:
                    {
                        Log.d(TAG, "FINDSTER FCC");
                        error = null;
                    }
                    break;
                    case 3:
                    {
                        Log.d(TAG, "FINDSTER CE");
                        error = null;
                    }
                    break;
                }
            }
            break;
            default:
            {
                error = "Invalid Device Type";
                break;
            }
        }

        // A valid serial builds the firmware request from the back-office base URL with the full
        // serial as text, and downloads to a new zip location with this fragment as the status
        // listener. The return skips the error path, and if the download location throws, control
        // falls through to it.
        if(error == null)
        {
            String url = new DevPreferences().getBackofficeBaseUrl() + "firmware/v2/" +
                    "?os=android" +
                    "&st=" + 3 +
                    "&app_version=" + "2.6.5" +
                    "&s=" + new String(serial, StandardCharsets.UTF_8);
            try
            {
                File file = FileUtils.getDownloadLocation(".zip");
                final String filePath = file.getAbsolutePath();
                DownloadFileTask downloadFileTask = new DownloadFileTask(url, filePath, this);
                downloadFileTask.execute();
                return;
            }
            catch (IOException e)
            {
                Log.e(TAG, e);
            }
        }

        Log.e(TAG, error);
        showError(ResourceUtils.getString(R.string.dfu_generic_error), error, "");
        // Clears the address before disconnecting so the disconnect event neither rescans nor
        // starts DFU.
        mDeviceAddress = null;
        disconnectDevice(macAddress);
    }

    private void showSuccess()
    {
        // Tracks success and clears the sticky boot-mode error event from the event bus.
        showView(SUCCESS_PAGE);
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("troubleshoot")
                .setAction("success");
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
        EventBus.clearStickyEvents("trigger.event.error.device.boot_mode");
    }

    private void showError(String errorMessage, String error, String details)
    {
        Log.e(TAG, "Error - " + error + ", Description: " + details);

        // Once the error page shows, later errors are only logged, so the first message stays and
        // is tracked once; initialize moves to the updating page, which ends this.
        if(pageIndex == ERROR_PAGE)
        {
            return;
        }

        // Called from scan, download and DFU callbacks, so the text and page change are posted to
        // the UI thread.
        mActivity.runOnUiThread(() ->
        {
            mErrorTextView.setText(errorMessage);
            showView(ERROR_PAGE);
        });

        // An empty error name skips both the logged exception and the analytics event.
        if(!TextUtils.isEmpty(error))
        {
            Exception exception = new Exception(error);
            Log.e(TAG, exception);

            AnalyticsBuilder builder = new AnalyticsBuilder("")
                    .setCategory("troubleshoot")
                    .setAction("error")
                    .setProperty("error", error)
                    .setProperty("error_description", details);
            AnalyticsTrackers.getInstance().trackEvent(builder.get());
        }
    }

    private void disconnectDevice(String macAddress)
    {
        // A null address is ignored, so callers may pass a cleared address; otherwise the device
        // is looked up and a disconnect is queued.
        if(macAddress != null)
        {
            BluetoothMainController controller = BluetoothMainController.instance();
            BluetoothDevice device = controller.getTrinityController().getBluetoothDevice(macAddress);
            controller.getGattManager().queue(new GattDisconnectOperation(device));
        }
    }

    private void deleteFile()
    {
        // The path is cleared whether or not the file existed, so a second call does nothing.
        if(mFileDownloadedPath != null)
        {
            File file = new File(mFileDownloadedPath);
            if(file.exists())
            {
                Log.d(TAG, "Delete FW File: " + file.delete());
            }
            mFileDownloadedPath = null;
        }
    }

    private void showDFUError(int error, int errorType, String message)
    {
        // Error 4096 shows the disconnected message and 4106 the Bluetooth-off scan message; other
        // codes fall back to errorType, where 2 shows the disconnected message and any other value
        // the generic one.
        switch (error)
        {
            case 4096:
            {
                showError(ResourceUtils.getString(R.string.dfu_device_disconnected),
                        "Device Disconnected", message);
                break;
            }
            case 4106:
            {
                showError(ResourceUtils.getString(ScanError.BLUETOOTH_OFF.descriptionResId()),
                        "Bluetooth Off", "");
                break;
            }
            default:
            {
                switch (errorType)
                {
                    case 2:
                    {
                        showError(ResourceUtils.getString(R.string.dfu_device_disconnected),
                                "Update Error", message);
                        break;
                    }
                    default:
                    {
                        showError(ResourceUtils.getString(R.string.dfu_generic_error),
                                "Update Error", message);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void showView(int index)
    {
        // Flips only on a change, so the slide animation does not replay for the page already
        // shown.
        if(index != this.pageIndex)
        {
            mViewFlipper.setDisplayedChild(index);
            this.pageIndex = index;
        }
    }

    private void terminate()
    {
        // Clearing both controllers ends recovery mode, and clearing the address makes any pending
        // delayed startDFU return early.
        dfuServiceController = null;
        dfuRecoveryServiceController = null;

        mDeviceAddress = null;
        isUpdating = false;

        deleteFile();

        // Clear the DFU notification
        new Handler(Looper.getMainLooper()).postDelayed(() ->
        {
            // Runs half a second later and cancels the notification only if the fragment still has
            // a context.
            Context context = getContext();
            if (context != null)
            {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(283);
            }
        }, 500);
    }

    private void cancelDfuTimeout()
    {
        // Removes the pending timeout and nulls the handler so the next startDFU creates a new
        // one.
        if(mDfuTimeoutHandler != null)
        {
            mDfuTimeoutHandler.removeCallbacksAndMessages(null);
            mDfuTimeoutHandler = null;
        }
    }

    /**
     * Factory that gives the fragment an empty argument bundle.
     */
    public static BaseFragment start()
    {
        Bundle bundle = new Bundle();
        BaseFragment fragment = new TroubleshootFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
