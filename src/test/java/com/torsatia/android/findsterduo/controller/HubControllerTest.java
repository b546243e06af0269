package com.torsatia.android.findsterduo.controller;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothProfile;

import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.manager.HubDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubdevice.Device;
import stubdevice.Uuids;

@RunWith(RobolectricTestRunner.class)
public class HubControllerTest {
    private static final String HUB = "C0:11:22:33:44:70";

    @After
    public void tearDown() {
        stopService();
    }

    /** An older hub stored with its key, and its stand-in paired with the given secret. */
    private static Device storedHub(String secret) {
        Hub stored = new Hub();
        stored.mAddress = HUB;
        stored.mKey = SECRET;
        stored.mModel = 0;
        Injector.getDependency(app(), HubDataManager.class).createHub(stored);
        Device hub = new Device(Device.Kind.V1_HUB, HUB);
        hub.secret = secret;
        return hub;
    }

    /** A hub paired with someone else's secret rejects the handshake: its link is dropped and it shows disconnected. */
    @Test
    public void aHubThatRejectsTheSecretIsDropped() {
        Device hub = storedHub("someone else's");
        List<Integer> states = new ArrayList<>();
        EventReceiver<GattManager.ConnectionStateChangedBundle> receiver = (event, data) -> states.add(data.mNewState);
        EventBus.registerReceiver(receiver, "trigger.event.bluetooth.device_connection_changed");
        signIn();
        startService();
        until(hub, () -> wrote(hub, Uuids.V1_COMM_WRITE, 0x05) && states.contains(BluetoothProfile.STATE_DISCONNECTED));
        assertEquals(0, Injector.getDependency(app(), HubDataManager.class).getHubByAddress(HUB).getConnectivity());
        EventBus.unregisterReceiver(receiver);
    }

    /**
     * A hub that takes the secret, on a phone set to Arabic: its firmware version is stored with the
     * digits the version checks read, and the reconnect that the start queued leaves no thread behind.
     */
    @Test
    @Config(qualifiers = "ar")
    public void anAcceptedHubKeepsItsVersionAndNoReconnectThread() {
        Device hub = storedHub(SECRET);
        signIn();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        startService();
        until(hub, () -> wrote(hub, Uuids.V1_COMM_WRITE, 0x07));
        assertEquals("2.1", Injector.getDependency(app(), HubDataManager.class).getHubByAddress(HUB).getFwVersion());
        until(null, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().equals("BleReconnectHandlerThread")));
    }
}
