/*
 * Checks the devices list that HomeActivity opens from a live tracking notification, using
 * DeviceBench's stub devices and service. An older hub with one collar is saved locally and
 * mirrored by stub Device objects with the same address, secret and network id, alongside the pet
 * from ownedPet(). The test waits until the service has written to the pet and the hub before
 * building the screen. Rows are found by their displayed name. The collar is turned off through a
 * confirmation dialog, and the pet's live tracking switch is flipped off and back on. Each step is
 * confirmed by what the stub devices saw written.
 */
package com.torsatia.android.findsterduo.fragment.main;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.activity.NewHelpActivity;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.dialog.GpsOffDialog;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.Device;
import stubdevice.Uuids;

@RunWith(RobolectricTestRunner.class)
public class FindstersFragmentTest {
    /**
     * The same address strings are used for the stored Hub or Beacon and for its stub Device,
     * which is how each record and its stub line up.
     */
    private static final String HUB = "C0:11:22:33:44:60", COLLAR = "C0:11:22:33:44:61";

    @After
    public void tearDown() {
        // Stops the service each test starts, so no device work carries into the next test.
        stopService();
    }

    /**
     * Finds the laid-out row whose name text equals name. Measuring with 0 (an unspecified spec)
     * and laying out at 1000 by 3000 pixels makes the RecyclerView create child views, which it
     * lacks until laid out. Only those children are searched, so a row that falls below 3000
     * pixels is not found, and the AssertionError names the missing row.
     */
    private static View row(RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.row_device_name)).getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The live tracking notification opens the devices list: an older hub's collar is turned off
     * after the confirmation; a pet's live tracking goes off through GpsOffDialog and comes back on; its
     * help opens.
     */
    @Test
    public void turnsACollarOffAndSwitchesLiveTracking() {
        Hub stored = new Hub();
        stored.mAddress = HUB;
        stored.mKey = SECRET;
        stored.mModel = 0;
        Injector.getDependency(app(), HubDataManager.class).createHub(stored);
        Beacon bo = new Beacon();
        bo.mAddress = COLLAR;
        bo.mModel = 0;
        bo.mName = "Bo";
        bo.mNetworkId = 3;
        bo.mSecret = SECRET;
        Injector.getDependency(app(), BeaconDataManager.class).createBeacon(bo);
        Device hub = new Device(Device.Kind.V1_HUB, HUB), collar = new Device(Device.Kind.V1_COLLAR, COLLAR);
        // Stored and stub sides carry the same secret, and network id 3 on both, so the stub
        // collar matches the stored Bo.
        hub.secret = collar.secret = SECRET;
        collar.networkId = 3;
        hub.collars.add(collar);
        Device pet = ownedPet();
        signIn();
        startService();
        // Waits for the service to reach both devices before any screen exists, each through its
        // own characteristic: COMM_WRITE for the pet, V1_COMM_WRITE for the older hub.
        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0x65));
        until(hub, () -> wrote(hub, Uuids.V1_COMM_WRITE, 0x07));

        Intent notification = new Intent(app(), HomeActivity.class).putExtra("type", "live_tracking");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, notification).setup().get();
        // A condition that is already true with no device gives the freshly built screen one turn
        // of until() before the list is read.
        until(null, () -> true);
        RecyclerView list = home.findViewById(R.id.devices_listView);
        assertEquals(View.GONE, home.findViewById(R.id.devices_empty_layout).getVisibility());

        row(list, "Bo").findViewById(R.id.row_device_turn_off).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The collar counts as off once the stub hub no longer reports it as present.
        until(hub, () -> !collar.present);

        SwitchCompat live = row(list, "Rex").findViewById(R.id.row_device_switch);
        assertTrue(live.isChecked());
        // Marks the switch pressed before changing it, the state a tap leaves it in.
        live.setPressed(true);
        live.setChecked(false);
        FindstersFragment devices = (FindstersFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        // Runs the queued child transaction so the GpsOffDialog is attached and can be fetched as
        // the first child fragment.
        devices.getChildFragmentManager().executePendingTransactions();
        GpsOffDialog ask = (GpsOffDialog) devices.getChildFragmentManager().getFragments().get(0);
        // Nothing reaches the pet while the dialog waits; only its positive button leads to the
        // 0x90 write checked next.
        assertFalse(wrote(pet, Uuids.COMM_WRITE, 0x90));
        ask.requireView().findViewById(R.id.gps_off_dialog_positive_button).performClick();
        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0x90));

        // The row is looked up again rather than reusing the old switch, since the list can rebind
        // its rows after the change.
        live = row(list, "Rex").findViewById(R.id.row_device_switch);
        live.setPressed(true);
        live.setChecked(true);
        // Turning tracking back on shows no dialog and goes straight to the device as the 0x91
        // write.
        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0x91));

        while (shadowOf(home).getNextStartedActivity() != null) ; // the first-run screens
        row(list, "Rex").findViewById(R.id.row_device_switch_help).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(NewHelpActivity.class.getName(), help.getComponent().getClassName());
    }
}
