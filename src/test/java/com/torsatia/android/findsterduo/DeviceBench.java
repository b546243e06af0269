package com.torsatia.android.findsterduo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.dfu.DfuService;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.service.MainService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.droidparts.Injector;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubdevice.Device;
import stubdevice.Uuids;

/**
 * Set-up shared by the device-job tests: the host's part (permissions, adapter on), a signed-in
 * account and an owned pet as the app stores them, MainService started as BaseActivity starts it,
 * and a wait that lets the main looper, the clock and the app's worker threads move on.
 */
public final class DeviceBench {

    public static final String PET = "C0:11:22:33:44:5A", SECRET = "s3cret";

    private static ServiceController<MainService> service;

    private DeviceBench() {
    }

    public static Application app() {
        Application app = (Application) Injector.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    public static void signIn() {
        RemoteUser user = new RemoteUser();
        user.email = "owner@example.com";
        user.user_id = 7;
        AccountManager accounts = Injector.getDependency(app(), AccountManager.class);
        accounts.createAccount(user, "token", app().getString(R.string.account_type));
        accounts.setConnectedAccount(user.email, "token", "refresh", true);
    }

    /** An owned model-4 pet stored as pairing stores it, and its stand-in, paired with the same secret. */
    public static Device ownedPet() {
        Beacon beacon = new Beacon();
        beacon.mAddress = PET;
        beacon.mSecret = SECRET;
        beacon.mModel = 4;
        beacon.mName = "Rex";
        beacon.mFwVersion = "2.1";
        beacon.mNetworkId = 0x1234;
        beacon.mSize = Beacon.Size.SMALL; // the profile the activity sums need
        beacon.mWeight = 12;
        Injector.getDependency(app(), BeaconDataManager.class).createBeacon(beacon);
        shadowOf(Looper.getMainLooper()).idle(); // its created event, before anything listens
        Device device = new Device(Device.Kind.PET, PET);
        device.secret = SECRET;
        device.networkId = beacon.mNetworkId;
        return device;
    }

    public static MainService startService() {
        freshControllers();
        Intent intent = new Intent(app(), MainService.class).putExtra(MainService.EXTRA_CMD, MainService.CMD_START);
        service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Stops the service, and with it the controllers. */
    public static void stopService() {
        if (service != null) service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        freshControllers();
    }

    /** The Bluetooth controllers are a process singleton, made with the context of one test (TestApp clears the rest). */
    private static void freshControllers() {
        try {
            Field instance = BluetoothMainController.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signed in, the owned pet stored, the service started, and the pet connected past its access handshake. */
    public static Device connected(Device pet) {
        signIn();
        startService();
        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0x65));
        return pet;
    }

    /** Whether the device was sent a write on the characteristic that starts with these bytes. */
    public static boolean wrote(Device device, UUID characteristic, int... start) {
        return device.writes(characteristic).stream().anyMatch(w -> {
            if (w.length < start.length) return false;
            for (int i = 0; i < start.length; i++) if ((w[i] & 0xFF) != start[i]) return false;
            return true;
        });
    }

    /**
     * Runs the app while a firmware update goes on, until done holds (the devices advertising now and then), or fails
     * after 60 s: the clock runs at about twice real time, as the update library waits in real time on its own thread.
     * Does the host's part too: each update service the app starts is run as Android runs an IntentService.
     */
    public static void updating(BooleanSupplier done, Device... devices) {
        long end = System.currentTimeMillis() + 60000;
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
                if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
                }
            }
            if (i % 20 == 0) for (Device device : devices) device.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until done holds (the device advertising now and then), or fails after 20 s of its clock. */
    public static void until(Device device, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (device != null && i % 10 == 0) device.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
