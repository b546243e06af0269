package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.DeviceBench;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.fragment.pair.PairTrinityGuardianFragment;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubdevice.Device;

/** Pairing: with the settings in place and no hub yet, the type page leads to pairing a hub, which starts searching. */
@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void tearDown() {
        DeviceBench.stopService();
        session.close();
    }

    @Test
    public void noHubLeadsToHubPairing() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PairActivity.start(home);
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedIn.idle();
        ViewFlipper pages = pair.findViewById(R.id.pair_viewflipper);
        assertEquals(1, pages.getDisplayedChild());

        pair.findViewById(R.id.pair_trinity).performClick();
        SignedIn.idle();
        assertEquals(2, pages.getDisplayedChild());
        assertTrue(pair.getSupportFragmentManager().findFragmentById(R.id.pair_contentview) instanceof PairTrinityGuardianFragment);

        ViewFlipper steps = pair.findViewById(R.id.pair_contentview).findViewById(R.id.pair_viewflipper);
        assertEquals(0, steps.getDisplayedChild());
        assertEquals(View.VISIBLE, pair.findViewById(R.id.pair_searching_layout).getVisibility());
    }

    /** From the type page to the pairing fragment's own flipper. */
    private static ViewFlipper pairHub(PairActivity pair) {
        pair.findViewById(R.id.pair_trinity).performClick();
        SignedIn.idle();
        return pair.findViewById(R.id.pair_contentview).findViewById(R.id.pair_viewflipper);
    }

    /** The pairing screen over the running service (the host's part: Android runs the service BaseActivity starts). */
    private static PairActivity open() {
        DeviceBench.startService();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PairActivity.start(home);
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedIn.idle();
        return pair;
    }

    @Test
    public void hubPairingEndsOnItsSuccessPage() {
        PairActivity pair = open();
        ViewFlipper steps = pairHub(pair);
        Device hub = new Device(Device.Kind.HUB, "C0:11:22:33:44:01");
        DeviceBench.until(hub, () -> pair.findViewById(R.id.pair_video2).getVisibility() == View.VISIBLE);
        hub.press();
        DeviceBench.until(null, () -> hub.secret != null && steps.getDisplayedChild() == 2);

        assertEquals(hub.secret, Injector.getDependency(pair, HubDataManager.class).getHubByAddress(hub.address).getSecret());
        View next = pair.findViewById(R.id.pair_new_findster_button);
        assertTrue(next.isShown());
        next.performClick();
        assertEquals(PairActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
    }
}
