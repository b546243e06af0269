/*
 * Drives a factory-reset screen for Bluetooth LE modules. It either scans for matching devices or
 * connects straight to the addresses passed in its arguments. For each connected device it enables
 * notifications on the read characteristic and writes a format command over GATT, then shows
 * success or an error depending on the status byte the device notifies back. Tracked devices live
 * in a map keyed by address, which the connection events use to count drops and queue reconnects.
 * Addresses that reported success move to a separate list so they are never retried. The change
 * listener added in onCreateView is removed in onDestroyView, where the scan is also stopped and
 * all tracked devices are disconnected.
 */
package com.torsatia.android.findsterduo.fragment.trinity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.TrinityConstants;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributesTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDisconnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattSetNotificationOperation;
import com.torsatia.android.findsterduo.bluetooth.scan.BluetoothScanHelper;
import com.torsatia.android.findsterduo.bluetooth.scan.ScanError;
import com.torsatia.android.findsterduo.bluetooth.scan.onBluetoothScanResult;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.helper.BleReconnectHandler;
import com.torsatia.android.findsterduo.helper.PairTimeoutHelper;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.ui.widget.AutoResizeTextView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.gigamole.library.PulseView;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * One instance receives scan results, characteristic changes, clicks, permission results and write
 * results, so every callback works on the same per-attempt fields declared below.
 */
public class FactoryResetFragment extends BaseFragment implements onBluetoothScanResult, GattManager.CharacteristicChangeListener, View.OnClickListener, LocationPermission.Callback, GattCharacteristicWriteOperation.OnGattCharacteristicWrite {

    @InjectView(id = R.id.factory_reset_pulse)
    PulseView mPulseView;

    @InjectView(id = R.id.factory_reset_title, click = false)
    TextSwitcher mTitleTextView;

    @InjectView(id = R.id.factory_reset_description, click = false)
    TextSwitcher mDescriptionTextView;

    /**
     * With click set to true, presses reach onClick below, which sends continue and try-again to
     * startScan and the two close controls to finishing the activity.
     */
    @InjectView(id = R.id.factory_reset_continue, click = true)
    Button mContinueButton;

    @InjectView(id = R.id.factory_reset_try_again, click = true)
    Button mTryAgainButton;

    @InjectView(id = R.id.factory_reset_pair, click = true)
    Button mSuccessCloseButton;

    @InjectView(id = R.id.factory_reset_close, click = true)
    ImageView mCloseImageButton;

    /**
     * Keyed by device address; each helper holds the device and its disconnect count. An address
     * that is absent here makes connection and service events for that device be ignored, so
     * removing an entry is how a device is abandoned.
     */
    private HashMap<String, PairTimeoutHelper> bluetoothDeviceFound;
    /**
     * Filled by connect in call order; the list position sets each handler's start delay, and
     * cancelAllReconnectHandler empties it.
     */
    private ArrayList<BleReconnectHandler> bleReconnectHandlers;
    /**
     * Addresses that reported a successful format; onDeviceFound and the disconnect handler check
     * it so a reset device is neither reconnected nor reformatted.
     */
    private ArrayList<String> bluetoothDeviceAlreadyReset;
    private BluetoothScanHelper mBluetoothScanHelper;
    private BluetoothMainController mBluetoothMainController;

    /**
     * A value of -1 accepts any type in onDeviceFound; 0 and 3 pick specific icons, and every
     * other value uses the combined icon.
     */
    private int deviceType;
    /**
     * When non-empty, startScan skips scanning and connects to these addresses directly.
     */
    private ArrayList<String> devicesToReset;
    /**
     * Once set by a success notification, later notifications and every showError call are
     * ignored; volatile so the write is seen by whichever thread calls showError.
     */
    private volatile boolean success;

    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";

    public static final String EXTRA_DEVICE_LIST = "extra_device_list";

    /**
     * A null list is replaced with an empty one so onCreateView's isEmpty check cannot fail, and
     * the fragment then falls back to scanning.
     */
    public static BaseFragment start(int deviceType, ArrayList<String> deviceList) {
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_DEVICE_TYPE, deviceType);
        bundle.putStringArrayList(EXTRA_DEVICE_LIST, deviceList);

        FactoryResetFragment factoryResetFragment = new FactoryResetFragment();
        factoryResetFragment.setArguments(bundle);

        return factoryResetFragment;
    }

    @Override
    public boolean enableReceiverOnCreateView() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.factory_reset;
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "Factory Reset";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first because the lines below use the injected views and mView, which this class
        // never assigns itself.
        super.onCreateView(inflater, container, savedInstanceState);

        // The same two animation objects are shared by the title and description switchers.
        Animation animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        Animation animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
        mTitleTextView.setInAnimation(animationIn);
        mTitleTextView.setOutAnimation(animationOut);
        mDescriptionTextView.setInAnimation(animationIn);
        mDescriptionTextView.setOutAnimation(animationOut);
        // Builds each child the title switcher alternates between: centred, single line, 22 at the
        // default text size unit.
        mTitleTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                AutoResizeTextView myText = new AutoResizeTextView(getContext());
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(22);
                myText.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
                myText.setMaxLines(1);
                myText.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return myText;
            }
        });
        mDescriptionTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                AutoResizeTextView myText = new AutoResizeTextView(getContext());
                myText.setGravity(Gravity.CENTER_HORIZONTAL);
                myText.setTextSize(16);
                myText.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
                myText.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return myText;
            }
        });

        // Relies on the arguments bundle built by start(), which always sets the type and a
        // non-null list.
        Bundle bundle = getArguments();
        deviceType = bundle.getInt(EXTRA_DEVICE_TYPE);
        devicesToReset = bundle.getStringArrayList(EXTRA_DEVICE_LIST);

        setImage();
        mBluetoothMainController = BluetoothMainController.instance();
        // Only updates to the read characteristic reach onCharacteristicChanged; onDestroyView
        // removes this registration.
        mBluetoothMainController.getGattManager().addCharacteristicChangeListener(GattAttributesTrinity.UUID_COMM_READ, this);
        mBluetoothScanHelper = new BluetoothScanHelper(mActivity, this);
        bluetoothDeviceFound = new HashMap<>();
        bleReconnectHandlers = new ArrayList<>();
        bluetoothDeviceAlreadyReset = new ArrayList<>();
        success = false;

        mTitleTextView.setText(ResourceUtils.getString(R.string.factory_reset_title));
        mDescriptionTextView.setText(ResourceUtils.getString(R.string.factory_reset_description));

        // Only asks the user to turn Bluetooth on; the code does not wait for an answer before
        // carrying on.
        if (!ConnectivityUtils.isBluetoothOn(getContext())) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }

        // onClick hides both buttons and calls startScan, which then connects to each listed
        // address.
        if (!devicesToReset.isEmpty()) {
            // Start right away when device addresses were passed in
            onClick(mContinueButton);
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Done first so the GATT manager stops calling into this fragment's views once they are
        // gone.
        mBluetoothMainController.getGattManager().removeCharacteristicChangeListener(this);
        stopScan();
        disconnectAll();
    }

    @Override
    public void onClick(View view) {
        // Continue and try-again share one path; setImage replaces any error icon left by an
        // earlier failure.
        if (view == mContinueButton || view == mTryAgainButton) {
            mTryAgainButton.setVisibility(View.GONE);
            mContinueButton.setVisibility(View.GONE);
            setImage();
            startScan();
        } else if (view == mCloseImageButton || view == mSuccessCloseButton) {
            mActivity.finish();
        }
    }

    private void startScan() {
        // A fresh map forgets devices from the previous attempt so they can be found again, while
        // bluetoothDeviceAlreadyReset is kept and still excludes reset ones.
        bluetoothDeviceFound = new HashMap<>();
        cancelAllReconnectHandler();

        mPulseView.startPulse();
        mTitleTextView.setText(ResourceUtils.getString(R.string.factory_reset_title));

        if (devicesToReset.isEmpty()) {
            mDescriptionTextView.setText("Scanning for devices...");

            // With no scan error, onStopScanning reports failure only if no device was tracked by
            // the time scanning stops.
            mBluetoothScanHelper.startScan(60000);
        } else {
            mDescriptionTextView.setText(ResourceUtils.getString(R.string.factory_reset_press_5sec));

            // no scan is started here, so connect directly
            for (String address : devicesToReset) {
                // Passing a null device makes connect look the device up by address.
                connect(null, address);
            }
        }
        AnalyticsTrackers.getInstance().trackEvent("format", "start");
    }

    private void stopScan() {
        mBluetoothScanHelper.stopScan();
    }

    @Override
    public void onStartScanning() {

    }

    @Override
    public void onStopScanning(ScanError error) {
        if (error != null) {
            showError(ResourceUtils.getString(error.descriptionResId()), error.title());

            // The error is shown first; the permission callbacks below do nothing, so after
            // granting, the user has to press try again.
            if (error == ScanError.LOCATION_PERMISSION) {
                LocationPermission locationPermission = new LocationPermission(mActivity, this);
                if (!locationPermission.hasPermission()) {
                    locationPermission.requestPermission();
                }
            }
        } else if (bluetoothDeviceFound.isEmpty()) {
            showError(ResourceUtils.getString(R.string.factory_reset_error_not_found), "not found");
        }
    }

    @Override
    public synchronized void onDeviceFound(final BluetoothDevice device, String name, int minorDevice, int type, boolean scanPressed, int rssi) {
        if (minorDevice != 4) {
            return;
        }

        if (deviceType != -1 && type != deviceType) {
            Log.e(TAG, "Invalid device type: " + device.getAddress());
            return;
        }

        if (bluetoothDeviceAlreadyReset.contains(device.getAddress())) {
            Log.e(TAG, "Factory reset already done: " + device.getAddress());
            return;
        }

        // Signal strength is compared by absolute value: an rssi of -85 gives 85 and is skipped,
        // while -70 gives 70 and is accepted.
        if (bluetoothDeviceFound.containsKey(device.getAddress()) || Math.abs(rssi) > 80) {
            return;
        }

        connect(device, null);
    }

    private void connect(BluetoothDevice bluetoothDevice, String address) {
        if (bluetoothDevice == null) {
            bluetoothDevice = BluetoothMainController.instance().getTrinityController().getBluetoothDevice(address);
        }

        // The entry is added before the handler starts so connection and service events already
        // find the address; a new helper also restarts the drop count.
        bluetoothDeviceFound.put(bluetoothDevice.getAddress(), new PairTimeoutHelper(bluetoothDevice));

        BleReconnectHandler bleConnectHandler = new BleReconnectHandler(bluetoothDevice);
        bleReconnectHandlers.add(bleConnectHandler);
        // Staggers start-up by list position: the first handler gets 0, the second 500 and the
        // third 1000.
        bleConnectHandler.start(bleReconnectHandlers.indexOf(bleConnectHandler) * 500);
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    public void bluetoothConnectionStateChanged(String sender, int bluetoothState) {
        // Drops every tracked device as the adapter goes down, so no reconnects are queued against
        // it.
        if (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
            disconnectAll();
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_connection_changed")
    public void deviceConnectionStateChanged(String sender, GattManager.ConnectionStateChangedBundle bundle) {
        // Reconnect a dropped device until it has failed twice
        if (!bluetoothDeviceFound.containsKey(bundle.mDevice.getAddress())) {
            return;
        }

        // Each drop bumps the helper's count; below 2 a connect is queued again, and at 2 the
        // device is abandoned.
        if (bundle.mNewState == BluetoothGatt.STATE_DISCONNECTED) {
            // Reset devices are expected to disconnect and must not be reconnected.
            if (!bluetoothDeviceAlreadyReset.contains(bundle.mDevice.getAddress())) {
                PairTimeoutHelper timeoutHelper = bluetoothDeviceFound.get(bundle.mDevice.getAddress());
                timeoutHelper.incrementTimeout();

                if (timeoutHelper.getTimeout() >= 2) {
                    // remove returns the abandoned helper, which is logged together with how many
                    // devices remain.
                    String s = bluetoothDeviceFound.remove(bundle.mDevice.getAddress()) + ", Size: " + bluetoothDeviceFound.size();
                    Log.e(TAG, s);
                    // The error screen appears only when the last tracked device is abandoned,
                    // since the others may still succeed.
                    if (bluetoothDeviceFound.isEmpty()) {
                        showError(ResourceUtils.getString(R.string.factory_reset_disconnected), "disconnected");
                    }
                } else {
                    mBluetoothMainController.getGattManager().queue(new GattConnectOperation(bundle.mDevice));
                }
            }
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_services_discovered")
    public synchronized void deviceServicesDiscovered(String sender, String address) {
        BluetoothDevice bluetoothDevice = null;
        // Service discovery for addresses this fragment did not track is ignored.
        if (bluetoothDeviceFound.containsKey(address)) {
            bluetoothDevice = bluetoothDeviceFound.get(address).getBluetoothDevice();
        }

        if (bluetoothDevice == null) {
            return;
        }
        // Enable read notification for findster
        mBluetoothMainController.getGattManager().queue(new GattSetNotificationOperation(bluetoothDevice,
                GattAttributesTrinity.UUID_COMM_SERV, GattAttributesTrinity.UUID_COMM_READ, GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG, true));
        // The notification request is queued ahead of the write so the device's reply on the read
        // characteristic is received.
        writeData(bluetoothDevice, TrinityConstants.APP_SYS_MEM_FORMAT_SECRET);
    }

    @Override
    public synchronized void onCharacteristicChanged(String deviceAddress, BluetoothGattCharacteristic characteristic) {
        if (success) {
            return;
        }

        // Only the first byte is read: 44 shows the press instruction, 45 and 47 are only logged,
        // 46 marks success, and any other value is ignored.
        switch (characteristic.getValue()[0]) {
            case 44:
                Log.e(TAG, "Request Format ACK");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDescriptionTextView.setText(ResourceUtils.getString(R.string.factory_reset_press_5sec));

                        // Same device-type mapping as setImage, using the press-and-hold icons.
                        switch (deviceType) {
                            case 0:
                                mPulseView.setIconRes(R.drawable.trinity_guardian_press5_circular);
                                break;
                            case 3:
                                mPulseView.setIconRes(R.drawable.trinity_findster_press5_circular);
                                break;
                            default:
                                mPulseView.setIconRes(R.drawable.trinity_guardian_findster_press5_circular);
                                break;
                        }
                    }
                });
                break;
            case 45:
                Log.e(TAG, "Request Format Failed");
                break;
            case 47:
                Log.e(TAG, "Format Fail");
                break;
            case 46:
                // Set before the UI update is posted so a showError racing with it returns early.
                success = true;
                Log.e(TAG, "Format Success");
                // Removing the address makes its coming disconnect be ignored, and the reset list
                // keeps later scans from picking it up again.
                bluetoothDeviceFound.remove(deviceAddress);
                bluetoothDeviceAlreadyReset.add(deviceAddress);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSuccess();
                    }
                });
                break;
        }
    }

    /**
     * Runs on the UI thread; the close icon is swapped for the close button, and both finish the
     * activity.
     */
    private void showSuccess() {
        mPulseView.finishPulse();
        mPulseView.setIconRes(R.drawable.welldone);
        mTitleTextView.setText("Success!");
        mDescriptionTextView.setText("The module has been reset to factory defaults.");
        mSuccessCloseButton.setVisibility(View.VISIBLE);
        mCloseImageButton.setVisibility(View.GONE);

        AnalyticsTrackers.getInstance().trackEvent("format", "success");
    }

    // Stop animation and show error.
    // If error is provided, will try to report error
    private void showError(String description, String failureReason) {
        // Late failures such as a scan timeout or a dropped second device must not replace the
        // success screen.
        if (success) {
            return;
        }

        mPulseView.finishPulse();
        mTitleTextView.setText("Something's wrong...");
        mDescriptionTextView.setText(description);
        setImageError();
        mTryAgainButton.setVisibility(View.VISIBLE);
        mContinueButton.setVisibility(View.GONE);
        reportError(failureReason);
    }

    /**
     * A null or empty reason skips logging and analytics. Otherwise the reason is logged both as
     * text and as an exception carrying a stack trace, then sent as a format failure event.
     */
    private void reportError(String error) {
        if (!TextUtils.isEmpty(error)) {
            Log.e(TAG, error);
            Exception exception = new Exception(error);
            Log.e(TAG, exception);

            AnalyticsBuilder analyticsBuilder = new AnalyticsBuilder("")
                    .setCategory("format")
                    .setAction("failure")
                    .setProperty("error", error);
            AnalyticsTrackers.getInstance().trackEvent(analyticsBuilder.get());
        }
    }

    /**
     * Device type 0 and 3 get their own icons; -1 and every other value fall to the combined icon.
     */
    private void setImage() {
        switch (deviceType) {
            case 0:
                mPulseView.setIconRes(R.drawable.trinity_gaurdian_circular);
                break;
            case 3:
                mPulseView.setIconRes(R.drawable.trinity_findster_circular);
                break;
            default:
                mPulseView.setIconRes(R.drawable.trinity_guardian_findster_circular);
                break;
        }
    }

    private void setImageError() {
        switch (deviceType) {
            case 0:
                mPulseView.setIconRes(R.drawable.trinity_guardian_error);
                break;
            case 3:
                mPulseView.setIconRes(R.drawable.trinity_findster_error);
                break;
            default:
                mPulseView.setIconRes(R.drawable.trinity_guardian_findster_error);
                break;
        }
    }

    /**
     * The map is copied and cleared before disconnecting, so the disconnect events that follow
     * find no entry and queue no reconnect.
     */
    private void disconnectAll() {
        cancelAllReconnectHandler();
        List<PairTimeoutHelper> pairTimeoutHelperList = new ArrayList<>(bluetoothDeviceFound.values());
        bluetoothDeviceFound.clear();

        for (PairTimeoutHelper pairTimeoutHelper : pairTimeoutHelperList) {
            mBluetoothMainController.getTrinityController().deviceShouldDisconnect(pairTimeoutHelper.getBluetoothDevice().getAddress());
        }
    }

    /**
     * Stops each running handler, then starts a new list so the next connect is again at position
     * 0 with no delay.
     */
    private void cancelAllReconnectHandler() {
        ArrayList<BleReconnectHandler> tempHandlers = new ArrayList<>(bleReconnectHandlers);

        for (BleReconnectHandler bleReconnectHander : bleReconnectHandlers) {
            bleReconnectHander.stop();
        }

        bleReconnectHandlers = new ArrayList<>();
    }

    /**
     * The result comes back through onWrite, which this fragment receives as the write listener.
     */
    private void writeData(BluetoothDevice bluetoothDevice, byte[] cmd) {
        mBluetoothMainController
                .getGattManager()
                .queue(new GattCharacteristicWriteOperation(bluetoothDevice, GattAttributesTrinity.UUID_COMM_SERV, GattAttributesTrinity.UUID_COMM_WRITE, cmd, this));
    }

    @Override
    public void onWrite(GattCharacteristicWriteOperation gattOperation, int status, GattCharacteristicWriteOperation.ErrorCode error) {
        // Disconnecting after a failed write feeds the drop counter in
        // deviceConnectionStateChanged, which reconnects the first time and abandons the device on
        // the second drop.
        if (status == BluetoothGatt.GATT_FAILURE) {
            mBluetoothMainController.getGattManager().queue(new GattDisconnectOperation(gattOperation.getDevice()));
        }
    }

    @Override
    public void onDfuDeviceFound(BluetoothDevice device, int rssi) {
    }

    @Override
    public void onScanNotInitialized(int reason) {
    }

    /**
     * Both permission results are ignored; retrying is left to the try-again button.
     */
    @Override
    public void permissionGranted() {

    }

    @Override
    public void permissionDenied() {

    }

}
