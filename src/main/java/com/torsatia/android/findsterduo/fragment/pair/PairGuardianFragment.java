/*
 * Guides the user through pairing a Guardian over Bluetooth LE as a sequence of pages: power-on,
 * scan, button confirmation, then success or error. A scan result selects the first eligible
 * device and queues a GATT connect. When its services are discovered, notifications are enabled on
 * each sensor and the user is asked to press the device button. That press arrives as a key-data
 * characteristic change and triggers one write of a payload holding the hub secret; a successful
 * write stores the hub, hands its address to the hub controller and shows the success page. Scan,
 * connection and discovery callbacks share the device, flag and hub fields, so they are
 * synchronized and check the device address before acting.
 */
package com.torsatia.android.findsterduo.fragment.pair;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import cat.ppicas.customtypeface.CustomTypeface;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HelpActivity;
import com.torsatia.android.findsterduo.activity.PairActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.bluetooth.Sensor;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattAttributes;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattCharacteristicWriteOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattConnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattDisconnectOperation;
import com.torsatia.android.findsterduo.bluetooth.gatt.operation.GattSetNotificationOperation;
import com.torsatia.android.findsterduo.bluetooth.scan.BluetoothScanHelper;
import com.torsatia.android.findsterduo.bluetooth.scan.ScanError;
import com.torsatia.android.findsterduo.bluetooth.scan.onBluetoothScanResult;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.ui.widget.LinkedTextView;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.StringUtils;
import com.torsatia.android.findsterduo.utils.VersionUtils;
import com.mklimek.frameviedoview.FrameVideoView;
import com.mklimek.frameviedoview.FrameVideoViewListener;
import com.rey.material.widget.Button;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * Acts as the scan listener, the GATT characteristic listener, the click listener for the injected
 * views and the video completion listener; bus events arrive through the two annotated methods.
 */
public class PairGuardianFragment extends BaseFragment implements onBluetoothScanResult, GattManager.CharacteristicChangeListener, View.OnClickListener, MediaPlayer.OnCompletionListener
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Page identifiers stored in page_index. showView also uses some of them as ViewFlipper child
     * indices, so the scan and press-button pages stay on child 0 while success and error show
     * children 1 and 2.
     */
    private final static int           POWER_ON_PAGE    = 0;
    private final static int           SCAN_PAGE        = 1;
    private final static int           PRESS_BUTTON_PAGE = 2;
    private final static int           SUCCESS_PAGE     = 3;
    private final static int           ERROR_PAGE       = 4;

    // Bluetooth
    private BluetoothMainController mBluetoothMainController = null;
    private BluetoothScanHelper     mBluetoothScanHelper     = null;

    // Temporary device
    private volatile BluetoothDevice bluetoothDevice = null;
    /**
     * Set when a scan saw a matching device that was already paired or had old firmware; read only
     * when the scan ends without a selected device, to pick the error shown.
     */
    private          boolean devicePairedFound       = false;
    private          boolean deviceWithOldVersionFound = false;
    /**
     * Keeps a second secret write from being queued while one is in flight; only a failed write
     * clears it again, apart from startScan.
     */
    private volatile boolean writePending              = false;

    // Hub
    private Hub hub = new Hub();

    /**
     * -1 means no page shown yet; showView sets it only after a recognised index is displayed.
     */
    private int page_index = -1;

    /**
     * Views marked click = true are dispatched to onClick, which compares the clicked view against
     * these fields.
     */
    @InjectView(id = R.id.pair_guardian_viewflipper)        ViewFlipper mViewFlipper = null;
    @InjectView(id = R.id.pair_guardian_turn_on_video)      FrameVideoView  mPairVideo      = null;
    @InjectView(click = true, id = R.id.pair_guardian_help1) ImageButton mPairHelp1  = null;
    @InjectView(click = true, id = R.id.pair_guardian_close) ImageButton  mPairClose = null;
    @InjectView(id = R.id.pair_guardian_title)              TextSwitcher   mPairTitle  = null;
    @InjectView(id = R.id.pair_guardian_description)        TextSwitcher  mPairDescription  = null;
    @InjectView(click = true, id = R.id.pair_guardian_help) TextView       mPairHelp  = null;
    @InjectView(click = true, id = R.id.pair_guardian_add_findster_later) Button mPairNewFindsterLater  = null;
    @InjectView(click = true, id = R.id.pair_guardian_add_findster) Button mPairNewFindster  = null;
    @InjectView(click = true, id = R.id.pair_guardian_button) Button       mButton = null;
    @InjectView(id = R.id.pair_guardian_error_image)        ImageView      mErrorImage    = null;
    @InjectView(id = R.id.pair_guardian_error_description)  LinkedTextView mErrorDescription = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are used right after this call, so it has to run first; mView returned
        // at the end is not assigned here.
        super.onCreateView(inflater, container, savedInstanceState);

        // One pair of slide animations is shared by the flipper and both text switchers, so a page
        // change slides all three the same way.
        Animation in  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);

        mViewFlipper.setInAnimation(in);
        mViewFlipper.setOutAnimation(out);
        mPairTitle.setInAnimation(in);
        mPairTitle.setOutAnimation(out);
        mPairDescription.setInAnimation(in);
        mPairDescription.setOutAnimation(out);

        // A TextSwitcher needs a factory to build its child TextViews before setText is called;
        // the title uses 22sp primary-color text, the description below uses 16sp accent-color
        // text.
        mPairTitle.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView t = new TextView(getContext());
                t.setGravity(Gravity.CENTER);
                t.setTextSize(22);
                t.setTextColor(ResourceUtils.getColor(R.color.colorPrimary));
                t.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return t;
            }
        });

        mPairDescription.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView t = new TextView(getContext());
                t.setGravity(Gravity.CENTER);
                t.setTextSize(16);
                t.setTextColor(ResourceUtils.getColor(R.color.colorAccent));
                t.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return t;
            }
        });

        // The video starts as soon as it is prepared; a prepare failure is ignored and the page
        // simply shows no playback.
        mPairVideo.setFrameVideoViewListener(new FrameVideoViewListener()
        {
            @Override
            public void mediaPlayerPrepared(MediaPlayer mediaPlayer)
            {
                mediaPlayer.start();
            }

            @Override
            public void mediaPlayerPrepareFailed(MediaPlayer mediaPlayer, String error) {

            }
        });

        // Bluetooth controller
        mBluetoothMainController = BluetoothMainController.instance();

        // Create a Scan Helper for pairing process
        mBluetoothScanHelper = new BluetoothScanHelper(mActivity, this);
        // Only key-data and comm-read changes are delivered here; these registrations are removed
        // in onDestroyView, createHub or exit.
        mBluetoothMainController.getGattManager().addCharacteristicChangeListener(GattAttributes.UUID_KEY_DATA, this);
        mBluetoothMainController.getGattManager().addCharacteristicChangeListener(GattAttributes.UUID_COMM_READ, this);

        // Starts on the power-on page; scanning begins only when the user presses NEXT.
        showView(POWER_ON_PAGE);
        return mView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pair_guardian;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering and stopping the scan here keeps late GATT or scan callbacks from touching
        // views that are being torn down.
        mBluetoothMainController.getGattManager().removeCharacteristicChangeListener(this);
        stopScan();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view)
    {
        // mButton's action depends on the page: NEXT starts a scan, TRY AGAIN returns to power-on,
        // and CANCEL or CLOSE go through exit, which asks for confirmation except on the success
        // or error page.
        if (view == mButton)
        {
            switch (page_index)
            {
                case POWER_ON_PAGE:
                    showView(SCAN_PAGE);
                    startScan();
                    break;
                case SCAN_PAGE:
                    exit();
                    break;
                case PRESS_BUTTON_PAGE:
                    exit();
                    break;
                case SUCCESS_PAGE:
                    exit();
                    break;
                case ERROR_PAGE:
                    showView(POWER_ON_PAGE);
                    break;
            }
        }
        else if (view == mPairHelp || view == mPairHelp1)
        {
            Intent intent   = new Intent(mActivity, HelpActivity.class);
            // Both help views open the same HelpActivity entry.
            intent.putExtra("help_key", 0);
            startActivity(intent);
        }
        else if (view == mPairNewFindster)
        {
            // Starts the other pairing flow first; on pages other than success or error, exit
            // still shows the skip dialog, so this activity finishes only if the user confirms.
            PairActivity.start(mActivity);
            exit();
        }
        else if (view == mPairClose || view == mPairNewFindsterLater)
        {
            exit();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Restarts playback so the video loops on the three in-progress pages; on success or error
        // it is not restarted.
        if (page_index == POWER_ON_PAGE || page_index == SCAN_PAGE || page_index == PRESS_BUTTON_PAGE)
        {
            mediaPlayer.start();
        }
    }

    public void startScan()
    {
        // Clears the state of any previous attempt, so a retry from the error page starts with no
        // device selected and no flags set.
        bluetoothDevice = null;
        deviceWithOldVersionFound = false;
        devicePairedFound         = false;
        writePending              = false;

        // Replaces the SCANNING title that showView(SCAN_PAGE) just set, because onClick calls
        // showView before startScan.
        mPairTitle.setText("SEARCHING");
        mPairDescription.setText("Scanning for Guardian ...");

        // Passes 60000 as the scan length; the outcome is handled in onStopScanning.
        mBluetoothScanHelper.startScan(60 * 1000);
    }

    private void stopScan()
    {
        mBluetoothScanHelper.stopScan();
    }

    @Override
    public synchronized void onStartScanning()
    {

    }

    @Override
    public synchronized void onStopScanning(ScanError error)
    {
        // Precedence: a scanner error wins, then already paired, then old firmware, then not
        // found. If stopScan was called after a device was selected, bluetoothDevice is set and no
        // branch shows anything.
        if (error != null)
        {
            showError(error.descriptionResId(), error.imgResId(), error.title(), false);
        }
        else if (devicePairedFound && bluetoothDevice == null)
        {
            showError(R.string.pair_guardian_device_paired, R.drawable.pair_guardian_error, "Already Paired", false);
        }
        else if (deviceWithOldVersionFound && bluetoothDevice == null)
        {
            showError(R.string.pair_guardian_old_version, R.drawable.pair_guardian_error, "Old Firmware", false);
        }
        else if (bluetoothDevice == null)
        {
            // Only the not-found case shows the help link.
            showError(R.string.pair_guardian_not_found, R.drawable.pair_guardian_error, "Not Found", true);
        }
    }

    @Override
    public synchronized void onDeviceFound(BluetoothDevice device, String FwVersion, int productId, int mode, boolean alreadyPaired, int rssi)
    {
        // Only the first accepted device is used; later results are ignored until startScan or a
        // disconnect clears the field.
        if(bluetoothDevice != null) return;
        // Results without mode -1 and product id 0 are dropped without setting any flag.
        if (mode == -1 && productId == 0)
        {
            if (alreadyPaired)
            {
                devicePairedFound = true;
                Log.e(TAG, "Device paired");
                return;
            }

            // Firmware that VersionUtils orders before 1.11 is recorded and skipped while the scan
            // goes on, so a newer device can still be selected.
            if (VersionUtils.compareVersion(FwVersion, "1.11") < 0)
            {
                deviceWithOldVersionFound = true;
                Log.e(TAG, "Old version");
                return;
            }

            bluetoothDevice = device;
            // A random 8-character key is generated for each attempt; address, firmware and
            // product id come from the scan result.
            hub.setKey(StringUtils.randomString(8));
            hub.setAddress(bluetoothDevice.getAddress());
            hub.setFwVersion(FwVersion);
            hub.setModel(productId);

            Log.e("PairGuardianActivity", hub.toString());

            // Scanning stops before connecting; since bluetoothDevice is already set,
            // onStopScanning shows no error.
            stopScan();

            // The text switchers must be updated on the UI thread, so the connect and the status
            // text are posted there.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mBluetoothMainController.getGattManager().queue(new GattConnectOperation(bluetoothDevice));
                    mPairTitle.setText("FOUND");
                    mPairDescription.setText("Connecting to Guardian ...");
                }
            });
        }
    }

    /**
     * Devices found in DFU mode during the scan are ignored.
     */
    @Override
    public void onDfuDeviceFound(BluetoothDevice dfuDevice, int rssi)
    {
    }

    private synchronized void disconnect(BluetoothDevice device)
    {
        // A null device is ignored, so exit can call this before any device was found.
        if (device == null) return;
        mBluetoothMainController.getGattManager().queue(new GattDisconnectOperation(device));
        // The selected device is cleared only when it is the one being disconnected, which makes
        // the connection and discovery callbacks ignore it afterwards.
        if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(device.getAddress()))
        {
            bluetoothDevice = null;
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_connection_changed")
    public synchronized void deviceConnectionStateChanged(String tag, GattManager.ConnectionStateChangedBundle stateChangedBundle)
    {
        // Events are ignored with no selected device, once hub.id is positive, or for another
        // device's address.
        if (bluetoothDevice == null || hub.id > 0l) return;

        if (!stateChangedBundle.mDevice.getAddress().equals(bluetoothDevice.getAddress())) return;

        // Retry the connection on GATT status 133
        if (stateChangedBundle.mStatus == 133)
        {
            mBluetoothMainController.getGattManager().queue(new GattConnectOperation(bluetoothDevice));
            return;
        }

        // A disconnect ends the attempt with an error and clears the device, so later events for
        // it are ignored.
        if (stateChangedBundle.mNewState == BluetoothGatt.STATE_DISCONNECTED)
        {
            showError(R.string.pair_guardian_disconnected, R.drawable.pair_guardian_error, "Disconnected", true);
            bluetoothDevice = null;
        }
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.device_services_discovered")
    public synchronized void deviceServicesDiscovered(String tag, String address)
    {
        if (bluetoothDevice == null) return;

        // A null address is treated as a failed discovery: the error page is shown, then the
        // selected device is disconnected.
        if (address == null)
        {
            showError(R.string.alert_guardian_restart_description, R.drawable.help_pair_guardian5, "Unstable", false);
            disconnect(bluetoothDevice);
            return;
        }

        if (!bluetoothDevice.getAddress().equals(address)) return;

        GattManager gattManager = mBluetoothMainController.getGattManager();
        // Enables notifications on each sensor's data characteristic by writing its client config
        // descriptor.
        for (Sensor sensor : Sensor.SENSOR_LIST)
        {
            gattManager.queue(new GattSetNotificationOperation(bluetoothDevice, sensor.getServiceUUID(), sensor.getDataUUID(), GattAttributes.CLIENT_CHARACTERISTIC_CONFIG, true));
        }

        // The press-button page then waits for a key-data change in onCharacteristicChanged.
        showView(PRESS_BUTTON_PAGE);
    }

    @Override
    public synchronized void onCharacteristicChanged(String deviceAddress, BluetoothGattCharacteristic characteristic)
    {
        // Changes from other devices, or after the device was cleared, are dropped.
        if (bluetoothDevice == null || !deviceAddress.equals(bluetoothDevice.getAddress()))
        {
            return;
        }

        // A key-data change means the user pressed the Guardian's button, and it triggers the
        // secret write. Further changes queue no write while one is pending.
        if (characteristic.getUuid().equals(GattAttributes.UUID_KEY_DATA))
        {
            if (!writePending)
            {
                writePending = true;
                writeConfigs();
            }
        }
        else if (characteristic.getUuid().equals(GattAttributes.UUID_COMM_READ))
        {
            byte response = characteristic.getValue()[0];
        }
    }


    /**
     * The payload is a 0x01 lead byte followed by the bytes of the hub secret; an 8-byte secret
     * gives a 9-byte payload, written to the comm write characteristic of the comm service.
     */
    private void writeConfigs()
    {
        byte[] key  = hub.getSecret().getBytes();
        byte[] data = new byte[key.length + 1];
        data[0] = (byte) 0x01;
        System.arraycopy(key, 0, data, 1, key.length);
        GattCharacteristicWriteOperation.OnGattCharacteristicWrite callback = new GattCharacteristicWriteOperation.OnGattCharacteristicWrite()
        {
            @Override
            public void onWrite(GattCharacteristicWriteOperation operation, int status, GattCharacteristicWriteOperation.ErrorCode error_code)
            {
                // Success completes pairing; failure resets writePending so the next key press
                // retries, and the press-button page stays shown.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    createHub();
                }
                else
                {
                    writePending = false;
                    trackAnalyticError("Comm Failed");
                }
            }
        };

        mBluetoothMainController.getGattManager().queue(new GattCharacteristicWriteOperation(bluetoothDevice, GattAttributes.UUID_COMM_SERV, GattAttributes.UUID_COMM_WRITE, data, callback));
    }

    private void createHub()
    {
        // Removing the listener first means further key presses cannot queue another write once
        // the hub is stored.
        mBluetoothMainController.getGattManager().removeCharacteristicChangeListener(this);
        HubDataManager dataManager = Injector.getDependency(getContext(), HubDataManager.class);
        dataManager.createHub(hub);
        mBluetoothMainController.getHubController().connect(hub.getAddress());
        AnalyticsTrackers.getInstance().trackEvent("pair", "guardian", "success");
        // The write callback is not known to run on the UI thread, so the page change is posted
        // there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showView(SUCCESS_PAGE);
            }
        });
    }

    private void exit()
    {
        // The success and error pages close at once, without the dialog and without setting a
        // result.
        if (page_index == SUCCESS_PAGE || page_index == ERROR_PAGE)
        {
            mBluetoothMainController.getGattManager().removeCharacteristicChangeListener(this);
            mActivity.finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle("Attention");
        builder.setMessage("Skip this step? You'll still be able to pair a Guardian later.");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        // Yes records the cancel, disconnects any selected device and returns RESULT_CANCELED
        // before finishing.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AnalyticsTrackers.getInstance().trackEvent("pair", "guardian", "cancel");
                disconnect(bluetoothDevice);
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });
        builder.create().show();
    }

    private void showError(int resId, int imgResId, String analyticError, boolean needsHelp)
    {
        // The help link shows only when needsHelp is true.
        mPairHelp.setVisibility(needsHelp ? View.VISIBLE : View.GONE);
        mErrorImage.setImageResource(imgResId);
        mErrorDescription.setTextFromRes(resId);
        showView(ERROR_PAGE);

        // An empty label skips both the logged exception and the analytics event; the error page
        // is shown either way.
        if (!TextUtils.isEmpty(analyticError))
        {
            reportException("Guardian Duo " + analyticError);
            trackAnalyticError(analyticError);
        }
    }

    private void trackAnalyticError(String error_msg)
    {
        // Events are tracked with category pair, action guardian, label error and the message as
        // the error property.
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("pair")
                .setAction("guardian")
                .setLabel("error")
                .setProperty("error", error_msg);

        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    private void showView(int index)
    {
        // Once success is shown every later call returns, so a late error or disconnect cannot
        // replace it.
        if (page_index == SUCCESS_PAGE) return;
        switch (index)
        {
            case POWER_ON_PAGE:
            {
                mViewFlipper.setDisplayedChild(POWER_ON_PAGE);
                mButton.setText("NEXT");
                mButton.setVisibility(View.VISIBLE);
                mPairTitle.setText("POWER-ON YOUR\nGUARDIAN");
                mPairDescription.setText("Push the Guardian’s button and wait for the heart to light up, then press NEXT.");
                mPairVideo.setup(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.turn_on));
                break;
            }
            case SCAN_PAGE:
            {
                mButton.setText("CANCEL");
                mPairTitle.setText("SCANNING");
                mPairDescription.setText("Scanning for Guardian ...");
                mPairVideo.setup(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.scanning));
                break;
            }
            case PRESS_BUTTON_PAGE:
            {
                mButton.setText("CANCEL");
                mPairTitle.setText("CONFIRM CONNECTION");
                mPairDescription.setText("Push the button on the Guardian to confirm.");
                mPairVideo.setup(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.turn_on));
                break;
            }
            case SUCCESS_PAGE:
            {
                // Success uses flipper child 1 and hides the button.
                mViewFlipper.setDisplayedChild(SCAN_PAGE);
                mButton.setVisibility(View.GONE);
                mButton.setText("CLOSE");
                break;
            }
            case ERROR_PAGE:
            {
                // The error page is flipper child 2; its image and text are set by showError just
                // before this runs.
                mViewFlipper.setDisplayedChild(PRESS_BUTTON_PAGE);
                mButton.setText("TRY AGAIN");
                break;
            }

            // Unknown indices leave both the page and page_index unchanged.
            default:
                return;
        }

        // Recorded only after a valid page, so onClick and onCompletion see the page actually
        // displayed.
        page_index = index;
    }

    private void reportException(String error)
    {
        // The label becomes the message of an Exception, so it is logged as an exception rather
        // than plain text.
        Exception e = new Exception(error);
        Log.e(TAG, e);
    }

    @Override
    public String screenName() {
        return "Pair Guardian Duo";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    /**
     * Scan-not-initialized errors are ignored here, and the current page stays as it is.
     */
    @Override
    public void onScanNotInitialized(int error_code)
    {

    }
}
