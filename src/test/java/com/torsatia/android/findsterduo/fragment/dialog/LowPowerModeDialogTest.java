/*
 * Checks the low power offer on the home screen. When a connected pet's battery drops to 28, home
 * shows the low_power_dialog. Accepting it writes to the pet's GNSS control characteristic and
 * stores the always-enable preference.
 */
package com.torsatia.android.findsterduo.fragment.dialog;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;
import stubdevice.Uuids;

@RunWith(RobolectricTestRunner.class)
public class LowPowerModeDialogTest {

    @After
    public void tearDown() {
        stopService();
    }

    /** A tracking pet's battery falls to 28: home offers low power mode, and "Turn on" turns it on in the tracker. */
    @Test
    public void turnOnSetsLowPowerInTheTracker() {
        Device pet = connected(ownedPet());
        BeaconDataManager beacons = Injector.getDependency(app(), BeaconDataManager.class);
        // Waits for the first reading, 80, to be stored before home is built, so the drop to 28
        // reaches home as a change.
        until(pet, () -> beacons.getBeaconByAddress(PET).getBattery() == 80);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pet.battery = 28;
        pet.sendBattery();

        until(pet, () -> home.getSupportFragmentManager().findFragmentByTag("low_power_dialog") != null);
        LowPowerModeDialog offer = (LowPowerModeDialog) home.getSupportFragmentManager().findFragmentByTag("low_power_dialog");
        // Nothing starting with 0xC3 is written before the tap, so the write that follows comes
        // from the positive option.
        assertFalse(wrote(pet, Uuids.GNSS_CONTROL, 0xC3));
        offer.requireView().findViewById(R.id.ask_low_power_mode_positive_option_layout).performClick();
        until(pet, () -> wrote(pet, Uuids.GNSS_CONTROL, 0xC3));
        assertEquals(Preferences.LowPowerMode.ALWAYS_ENABLE, new Preferences().getLowPowerMode());
    }
}
