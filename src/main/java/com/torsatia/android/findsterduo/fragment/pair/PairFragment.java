/*
 * Runs the pairing screen. It scans for nearby devices, connects over GATT to each device that
 * passes the filters, trades command bytes over a communication characteristic, and moves a
 * ViewFlipper through pages as replies arrive. Showing POWER_ON_PAGE starts a scan. Each accepted
 * device gets an entry in bluetoothDeviceFoundList and a queued connect. When services are
 * discovered, notifications are enabled and the first write is sent. After that,
 * onCharacteristicChanged acts on the first byte of each reply until a success or failure removes
 * the device. Subclasses supply the device type, device objects, error screens and analytics
 * through the abstract methods at the end.
 */
package com.torsatia.android.findsterduo.fragment.pair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.TrinityConstants;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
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
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.ui.widget.AnimatedImageButton;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.mklimek.frameviedoview.FrameVideoView;
import com.mklimek.frameviedoview.FrameVideoViewListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.droidparts.annotation.inject.InjectView;

/**
 * One object serves as the scan, connection, characteristic, write and error-screen callback. The
 * connection, service and characteristic callbacks first check that the device is still in
 * bluetoothDeviceFoundList, so removing a device from that map silences its later events here.
 */
abstract class PairFragment extends BaseFragment implements onBluetoothScanResult,
        GattManager.CharacteristicChangeListener, View.OnClickListener,
        MediaPlayer.OnCompletionListener, FrameVideoViewListener,
        GattCharacteristicWriteOperation.OnGattCharacteristicWrite, PairErrorFragment.OnPairErrorDidReceiveActionListener, GattManager.ConnectionChangeListener {

    /**
     * The fields marked click = true are the views that onClick compares against.
     */
    @InjectView(id = R.id.pair_viewflipper)
    ViewFlipper mViewFlipper;

    @InjectView(click = true, id = R.id.pair_close)
    Button mCancelButton;

    @InjectView(click = true, id = R.id.pair_help)
    AnimatedImageButton mHelp;

    @InjectView(id = R.id.pair_title)
    TextSwitcher mPairTitle;

    @InjectView(id = R.id.pair_description)
    TextSwitcher mPairDescription;

    @InjectView(click = true, id = R.id.pair_previous)
    ImageButton mPreviousButton;

    @InjectView(click = true, id = R.id.pair_end_pairing_button)
    Button mFinishPairingButton;

    @InjectView(click = true, id = R.id.pair_skip)
    Button mSkipButton;

    @InjectView(click = true, id = R.id.pair_new_findster_button)
    Button mPairNewFindsterButton;

    @InjectView(click = true, id = R.id.pair_another_findster_button)
    Button mPairAnotherPetButton;

    /**
     * video1 plays on the power-on page and video2 on the press-button page; showView swaps their
     * visibility.
     */
    @InjectView(id = R.id.pair_video1)
    FrameVideoView mPairVideo1;

    @InjectView(id = R.id.pair_video2)
    FrameVideoView mPairVideo2;

    @InjectView(id = R.id.pair_searching_layout)
    LinearLayout mSearchingLayout;

    @InjectView(id = R.id.pair_success_message)
    TextView mSuccessMessageTextView;

    /**
     * These are logical page ids, not flipper child indexes. showView maps POWER_ON to child 0,
     * EDIT_PROFILE to 1, SUCCESS to 2 and ERROR to 3. FOUND_DEVICE only updates page_index, and
     * PRESS_BUTTON only swaps views within child 0.
     */
    protected static final int POWER_ON_PAGE = 0;
    protected static final int FOUND_DEVICE_PAGE = 1;
    protected static final int PRESS_BUTTON_PAGE = 2;
    protected static final int EDIT_PROFILE_PAGE = 3;
    protected static final int SUCCESS_PAGE = 4;
    protected static final int ERROR_PAGE = 5;

    /**
     * Starts at -1 so the first showView(POWER_ON_PAGE) always differs from the current page and
     * runs. Once it holds SUCCESS_PAGE, showView refuses every later change.
     */
    private int page_index = -1;

    private PairErrorFragment mPairErrorFragment;

    /**
     * Holds the devices currently in play. Each one's helper tracks failed connections and carries
     * the device object whose secret is sent. startScan replaces the map. Entries leave through
     * disconnect(device, true), a second failed connection, or a reply whose first byte is 14 or
     * 78.
     */
    protected HashMap<BluetoothDevice, PairTimeoutHelper> bluetoothDeviceFoundList = new HashMap<>();
    /**
     * Addresses of devices known to be paired. onDeviceFound skips a device whose paired flag is
     * set and whose address is in this list.
     */
    protected ArrayList<String> devicePairedList = new ArrayList<>();
    /**
     * Devices that replied 15 with a second byte of 1. onDeviceFound ignores them until the next
     * startScan resets the list.
     */
    protected ArrayList<BluetoothDevice> deviceChargingList = new ArrayList<>();

    protected BluetoothMainController mBluetoothMainController;
    protected BluetoothScanHelper mBluetoothScanHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Switching Animation
        Animation slideInRightAnimation = AnimationUtils.loadAnimation(
                getContext(),
                R.anim.slide_in_right
        );
        Animation slideOutLeftAnimation = AnimationUtils.loadAnimation(
                getContext(),
                R.anim.slide_out_left
        );

        // The same two Animation objects drive the flipper and both switchers, so the page, title
        // and description slide together.
        mViewFlipper.setInAnimation(slideInRightAnimation);
        mViewFlipper.setOutAnimation(slideOutLeftAnimation);

        mPairTitle.setInAnimation(slideInRightAnimation);
        mPairTitle.setOutAnimation(slideOutLeftAnimation);

        mPairDescription.setInAnimation(slideInRightAnimation);
        mPairDescription.setOutAnimation(slideOutLeftAnimation);

        // A TextSwitcher needs a factory before it can show text. It calls this factory to build
        // its two TextViews, at 22dip for the title and 16dip for the description.
        mPairTitle.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                textView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
                textView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return textView;
            }
        });

        mPairDescription.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setTextColor(ResourceUtils.getColor(R.color.dark_gray));
                textView.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return textView;
            }
        });


        // Bluetooth
        mBluetoothMainController = BluetoothMainController.instance();
        // Passing this as the listener routes onDeviceFound, onStopScanning and the other scan
        // callbacks back into this fragment.
        mBluetoothScanHelper = new BluetoothScanHelper(getActivity(), this);
        GattManager mGattManager = mBluetoothMainController.getGattManager();
        // Both listeners are removed in onDestroyView. The characteristic listener is registered
        // only for UUID_COMM_READ, so onCharacteristicChanged sees only that characteristic.
        mGattManager.addConnectionChangeListener(this);
        mGattManager.addCharacteristicChangeListener(
                GattAttributesTrinity.UUID_COMM_READ,
                this
        );

        mPairErrorFragment = (PairErrorFragment)getChildFragmentManager().findFragmentById(
                R.id.pair_error_fragment
        );
        mPairErrorFragment.setCallback(this);

        // POWER_ON_PAGE calls startScan inside showView, so scanning begins as soon as the view is
        // created.
        showView(POWER_ON_PAGE);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPairVideo1.onResume();
        mPairVideo2.onResume();
    }

    @Override
    public void onPause() {
        mPairVideo1.onPause();
        mPairVideo2.onPause();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the scan stops and the devices disconnect, so connection
        // and characteristic events stop reaching this fragment.
        GattManager mGattManager = mBluetoothMainController.getGattManager();
        mGattManager.removeConnectionChangeListener(this);
        mGattManager.removeCharacteristicChangeListener(this);

        stopScan();
        disconnectAll();

        super.onDestroyView();
    }


    /**
     * Each scan resets all three collections. A retry therefore reconsiders devices that were
     * rejected, marked charging or recorded as paired in the earlier attempt.
     */
    private void startScan(){
        bluetoothDeviceFoundList = new HashMap<>();
        devicePairedList = new ArrayList<>();
        deviceChargingList = new ArrayList<>();

        trackAnalyticsEvent("start", null);
        // When the scan ends, onStopScanning decides whether an error page is needed.
        mBluetoothScanHelper.startScan(60000);
    }

    private void stopScan() {
        mBluetoothScanHelper.stopScan();
    }

    @Override
    public void onClick(View v) {
        if (v == mHelp) {
            showHelp();
        } else if(v == mFinishPairingButton || v == mCancelButton) {
            // Finish and cancel share exit, which either closes the screen directly or asks for
            // confirmation, depending on the page.
            exit();
        } else if(v == mPairAnotherPetButton || v == mPairNewFindsterButton) {
            // Restarts pairing as a fresh PairActivity, finishes this one, then clears the stored
            // firmware preferences.
            PairActivity.start(getBaseActivity());
            getBaseActivity().finish();
            new FirmwarePreferences().clearPreferences();
        }
    }

    @Override
    public void onStartScanning() {
        //Ignore
    }

    @Override
    public void onStopScanning(ScanError error) {
        // An error-free scan that found no candidates shows the subclass's device-type error.
        // BLUETOOTH_OFF and GPS_OFF map to their own error pages. Any other error value, or a
        // clean scan with candidates, leaves the page unchanged.
        if (bluetoothDeviceFoundList.isEmpty() || error != null) {
            if(error != null) {
                if(error == ScanError.BLUETOOTH_OFF)
                    showError(PairErrorFragment.ErrorEnum.BLUETOOTH_OFF);
                else if(error == ScanError.GPS_OFF)
                    showError(PairErrorFragment.ErrorEnum.GPS_OFF);
            } else {
                showErrorForDeviceType();
            }
        }
    }

    @Override
    public void onScanNotInitialized(int errNumber) {
        //Ignore
    }

    @Override
    public synchronized void onDeviceFound(BluetoothDevice device, String name, int type,
                                           int majorDeviceClass, boolean paired, int rssi) {
        // Synchronized because the map and lists are also changed from the GATT callbacks. A
        // device is accepted only if it is new, its major class equals getPairingDeviceType, its
        // type is 4 and |rssi| is at most 80. For example, -72 passes and -85 is rejected.
        if (!bluetoothDeviceFoundList.containsKey(device) && majorDeviceClass == getPairingDeviceType() &&
                type == 4 && Math.abs(rssi) <= 80) {

            // A paired device with no deletion record is recorded here and then fails the check
            // below, so it is skipped. A paired device that has a deletion record goes on, so
            // onServicesDiscovered can send it an access request.
            if(paired && getDeviceMarkedForDeletion(device.getAddress()) == null &&
                    !devicePairedList.contains(device.getAddress()))
                devicePairedList.add(device.getAddress());

            if(!paired || !devicePairedList.contains(device.getAddress())) {

                // Skip devices that reported they are charging
                if(deviceChargingList.contains(device))
                    return;

                // The paired flag stored on the helper decides, in onServicesDiscovered, between
                // an access request and the first write.
                PairTimeoutHelper pairTimeoutHelper = new PairTimeoutHelper(
                        device,
                        getNewDeviceInstance(device.getAddress(), name, type)
                );
                pairTimeoutHelper.setDevicePaired(paired);

                bluetoothDeviceFoundList.put(device, pairTimeoutHelper);
                // From here progress depends on GATT callbacks: onServicesDiscovered on success,
                // onConnectionChanged for failures.
                mBluetoothMainController.getGattManager().queue(new GattConnectOperation(device));

                // Only the first accepted candidate switches to the found page. The switch is
                // posted to the UI thread because showView changes views.
                if(bluetoothDeviceFoundList.size() == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showView(FOUND_DEVICE_PAGE);
                        }
                    });
                }
            }
        }
    }

    public void bluetoothConnectionStateChanged(String deviceAddress, int bondState) {
        // Only a state equal to BluetoothAdapter.STATE_OFF is acted on; every other value is
        // ignored.
        if(bondState == BluetoothAdapter.STATE_OFF) {
            showError(PairErrorFragment.ErrorEnum.BLUETOOTH_OFF);
        }
    }

    @Override
    public void onConnectionChanged(BluetoothDevice device, int status, int newState) {
        if (!bluetoothDeviceFoundList.containsKey(device))
            return;

        // Only status 0 is acted on, whatever newState is. Each such event adds to the helper's
        // count. Below 2 a reconnect is started with 2000 passed to the handler. At 2 or more the
        // device is dropped, and if it was the last candidate the subclass's device-unavailable
        // error is shown.
        if (status == 0) {
            final PairTimeoutHelper pairTimeoutHelper = bluetoothDeviceFoundList.get(device);

            pairTimeoutHelper.incrementTimeout();
            if (pairTimeoutHelper.getTimeout() >= 2) {
                bluetoothDeviceFoundList.remove(device);
                if(bluetoothDeviceFoundList.isEmpty())
                    getBaseActivity().runOnUiThread(this::showErrorDeviceUnavailable);
            } else {
                new BleReconnectHandler(device).start(2000);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean status, boolean checkCache) {
        if (device == null || !bluetoothDeviceFoundList.containsKey(device))
            return;

        // Enables notifications on the COMM data characteristic so that the device's replies reach
        // onCharacteristicChanged.
        mBluetoothMainController.getGattManager().queue(
                new GattSetNotificationOperation(
                        device,
                        SensorTrinity.COMM.getServiceUUID(),
                        SensorTrinity.COMM.getDataUUID(),
                        GattAttributesTrinity.CLIENT_CHARACTERISTIC_CONFIG,
                        true
                )
        );

        PairTimeoutHelper pairTimeoutHelper = bluetoothDeviceFoundList.get(device);
        // A paired device with a deletion record gets the access request built from the stored
        // secret. Any other device has its info read and is sent the single byte 1.
        if (getDeviceMarkedForDeletion(device.getAddress()) != null && pairTimeoutHelper.isDevicePaired()) {
            deviceAccessRequest(device);
        } else {
            bluetoothDeviceFoundList.get(device).readDeviceInfo();

            byte data[] = new byte[1];

            data[0] = 1;
            writeData(device, data);
        }
    }

    @Override
    public void onCharacteristicChanged(String deviceAddress, BluetoothGattCharacteristic characteristic) {
        BluetoothMainController mainController = BluetoothMainController.instance();
        // The address is resolved to a BluetoothDevice through the trinity controller so the map
        // lookup uses the same key type as the other callbacks.
        BluetoothDevice device = mainController.getTrinityController().getBluetoothDevice(deviceAddress);

        if (!bluetoothDeviceFoundList.containsKey(device))
            return;

        PairTimeoutHelper pairTimeoutHelper = bluetoothDeviceFoundList.get(device);

        byte[] rawData = characteristic.getValue();
        Log.e(TAG, TrinityConstants.parseCommand(rawData)+" ("+TrinityConstants.parseReason(rawData)+")");
        // The first byte holds the command sent by the device
        switch (rawData[0]) {
            // A first byte of 12 moves the UI to the press-button page, which swaps the videos and
            // hides the searching layout.
            case 12:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showView(PRESS_BUTTON_PAGE);
                    }
                });

                break;

            // 61 and 79 are handled the same way: the address is recorded as paired, and the
            // device is disconnected and removed from the map.
            case 61:
                if(!devicePairedList.contains(deviceAddress))
                    devicePairedList.add(deviceAddress);

                disconnect(device, true);
            break;

            // A first byte of 60 is answered with the single byte 64.
            case 60:
                writeData(device, new byte[]{64});
            break;

            // Stops scanning, then answers with byte 16 followed by the secret's bytes. A
            // 4-character ASCII secret gives a 5-byte value. Every other candidate is then
            // disconnected so only this device continues. The key set is copied first because
            // disconnect removes entries during the loop.
            case 17:
                stopScan();

                // Answer with the device secret
                byte[] secret = pairTimeoutHelper.getBluetoohFindsterDevice().getSecret().getBytes();
                byte[] value = new byte[1 + secret.length];
                value[0] = 16;

                System.arraycopy(secret, 0, value, 1, secret.length);
                writeData(device, value);

                for (BluetoothDevice bluetoothDevice : new ArrayList<>(bluetoothDeviceFoundList.keySet())) {
                    if (!bluetoothDevice.equals(device)) {
                        disconnect(bluetoothDevice, true);
                    }
                }

            break;

            case 79:
                if(!devicePairedList.contains(deviceAddress))
                    devicePairedList.add(deviceAddress);

                disconnect(device, true);
            break;

            // The helper was fetched before removal, so the posted lambda can still hand its
            // device object to devicePairSuccess.
            case 14:
                synchronized (this) {
                    bluetoothDeviceFoundList.remove(device);
                }
                trackAnalyticsEvent("success", null);
                getBaseActivity().runOnUiThread(() ->
                    devicePairSuccess(pairTimeoutHelper.getBluetoohFindsterDevice(), device));
            break;

            // A first byte of 78 drops the device from the map without queuing a disconnect.
            case 78:
                synchronized (this) {
                    bluetoothDeviceFoundList.remove(device);
                }
            break;

            // The second byte decides the case. A value of 1 marks the device as charging once,
            // stops its helper and disconnects it. A value of 9 only reports an analytics error. A
            // reply with just one byte is ignored.
            case 15:
                if(rawData.length > 1){
                    if(rawData[1] == 0x01){
                        if(!deviceChargingList.contains(pairTimeoutHelper.getBluetoothDevice())){
                            deviceChargingList.add(pairTimeoutHelper.getBluetoothDevice());
                            pairTimeoutHelper.stop();
                            disconnect(pairTimeoutHelper.getBluetoothDevice(), true);
                        }
                    }else if(rawData[1] == 0x09){
                        trackAnalyticsEvent("error", getString(R.string.report_didnt_press_button));
                    }
                }



            break;

        }
    }

    @Override
    public void onWrite(GattCharacteristicWriteOperation operation, int status,
                        GattCharacteristicWriteOperation.ErrorCode errorCode) {
        // Only status 257 is handled. The device is disconnected but kept in the map, so its later
        // connection callbacks still pass the membership check.
        if(status == 257)
            disconnect(operation.getDevice(), false);
    }

    private void exit() {
        // The success and error pages close the screen directly; any other page asks the subclass
        // to confirm first.
        if(page_index == SUCCESS_PAGE || page_index == ERROR_PAGE) {
            getBaseActivity().finish();
        } else {
            showExitWarningDialog();
        }
    }

    protected void showError(PairErrorFragment.ErrorEnum error) {
        // Once the error page is showing, further errors are ignored, so the first reported error
        // stays on screen.
        if(page_index == ERROR_PAGE)
            return;

        stopScan();

        mPairErrorFragment.showError(error);
        // Analytics and logging happen only if the page actually changed; showView refuses when
        // the success page is already showing.
        if(showView(ERROR_PAGE)) {
            trackAnalyticsEvent("error", error.reportMessage());

            String message = "Pair "+error.reportMessage();
            Log.e(TAG, message);
            Log.e(TAG, new Exception(message));
        }
    }

    protected boolean showView(int pairIndex) {
        // Returns false when the requested page is already showing or when the success page has
        // been reached; page_index is then left unchanged.
        if(pairIndex != page_index && page_index != SUCCESS_PAGE) {
            switch(pairIndex){
                case POWER_ON_PAGE:
                    mViewFlipper.setDisplayedChild(0);
                    mSearchingLayout.setVisibility(View.VISIBLE);
                    mPairVideo1.setVisibility(View.VISIBLE);
                    mPairVideo2.setVisibility(View.GONE);
                    mCancelButton.setVisibility(View.VISIBLE);

                    // Re-entering this page starts a new scan, which is how retryPair repeats the
                    // whole attempt.
                    startScan();
                break;

                case EDIT_PROFILE_PAGE:
                    mCancelButton.setVisibility(View.INVISIBLE);
                    mViewFlipper.setDisplayedChild(1);
                break;

                case PRESS_BUTTON_PAGE:
                    mSearchingLayout.setVisibility(View.INVISIBLE);
                    mPairVideo1.setVisibility(View.GONE);
                    mPairVideo2.setVisibility(View.VISIBLE);
                break;

                case SUCCESS_PAGE:
                    mCancelButton.setVisibility(View.INVISIBLE);
                    mViewFlipper.setDisplayedChild(2);
                break;

                case ERROR_PAGE:
                    mCancelButton.setVisibility(View.INVISIBLE);
                    mViewFlipper.setDisplayedChild(3);
                break;
            }

            page_index = pairIndex;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes go to UUID_COMM_WRITE under UUID_COMM_SERV. The queued operation reports back to
     * onWrite through this.
     */
    protected void writeData(BluetoothDevice device, byte[] data){
        mBluetoothMainController.getGattManager().queue(
                new GattCharacteristicWriteOperation(device,
                        GattAttributesTrinity.UUID_COMM_SERV,
                        GattAttributesTrinity.UUID_COMM_WRITE, data, this));
    }

    private void deviceAccessRequest(BluetoothDevice device) {
        // Device already paired. Send request
        byte[] secret = getDeviceMarkedForDeletion(device.getAddress()).getSecret().getBytes();
        byte[] value = new byte[1 + secret.length];
        value[0] = 48;

        System.arraycopy(secret, 0, value, 1, secret.length);
        writeData(device, value);
    }

    /**
     * Synchronized with onDeviceFound because it mutates the same map. A null device is ignored.
     * The disconnect is always queued, but the entry is removed only when removeFromList is true.
     */
    private synchronized void disconnect(BluetoothDevice device, boolean removeFromList) {
        if (device == null)
            return;

        mBluetoothMainController.getGattManager().queue(new GattDisconnectOperation(device));

        if (bluetoothDeviceFoundList.containsKey(device) && removeFromList)
            bluetoothDeviceFoundList.remove(device);
    }

    private void disconnectAll() {
        // Iterates over a copy because disconnect removes entries from the map being walked.
        for (BluetoothDevice device : new ArrayList<>(bluetoothDeviceFoundList.keySet()))
            disconnect(device, true);
        bluetoothDeviceFoundList.clear();
    }

    @Override
    public void mediaPlayerPrepared(MediaPlayer mp) {
        // Playback starts on prepare and loops, so the completion listener has nothing to do.
        mp.setOnCompletionListener(this);
        mp.start();
        mp.setLooping(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {}

    @Override
    public void mediaPlayerPrepareFailed(MediaPlayer mp, String error) {
        // Can't do anything
    }

    @Override
    public void retryPair() {
        // Called by the error fragment. The error page differs from POWER_ON_PAGE, so showView
        // resets the views and scans again.
        showView(POWER_ON_PAGE);
    }

    @Override
    public ArrayList<String> getDevicesPairedList() {
        // Returns the list object itself. startScan replaces the field, so a caller holding the
        // old list will not see later additions.
        return devicePairedList;
    }

    @Override
    public void closePairing() {
        // Closing from the error fragment follows the same path as the cancel button.
        exit();
    }

    @Override
    public void onDfuDeviceFound(BluetoothDevice device, int rssi) {
        // Ignore
    }

    @Override
    protected int getLayoutId() {
        // The layout must contain every injected id above and the pair_error_fragment child.
        return R.layout.pair_trinity;
    }

    @Override
    public boolean enableReceiverOnCreateView() {
        return true;
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    /**
     * Returns null when the address has no deletion record. A non-null result for a paired device
     * triggers the access request.
     */
    abstract BluetoohFindsterDevice getDeviceMarkedForDeletion(String deviceAddress);
    /**
     * Its getSecret is the one sent after a reply whose first byte is 17.
     */
    abstract BluetoohFindsterDevice getNewDeviceInstance(String deviceAddress, String modelName, int majorDeviceClass);
    /**
     * Compared against majorDeviceClass in onDeviceFound to filter candidates.
     */
    abstract int getPairingDeviceType();

    /**
     * Runs on the UI thread after the device has already been removed from
     * bluetoothDeviceFoundList.
     */
    abstract void devicePairSuccess(BluetoohFindsterDevice bluetoohFindsterDevice, BluetoothDevice device);
    /**
     * Posted to the UI thread when the last candidate fails its connection twice.
     */
    abstract void showErrorDeviceUnavailable();
    /**
     * Called when a scan ends with no error and no candidates.
     */
    abstract void showErrorForDeviceType();
    abstract void showExitWarningDialog();
    abstract void showHelp();
    /**
     * Receives "start", "success" or "error". The data argument is null except for errors.
     */
    abstract void trackAnalyticsEvent(String event, String data);
}
