/*
 * Tests pairing flows in PairActivity with a SignedIn session, with permissions, GPS, Bluetooth
 * and battery-optimisation exemption set up in setUp. DeviceBench.startService and stopService
 * bracket each flow, and DeviceBench.until takes a Device and a condition to wait on. Tests move
 * the UI by clicks and idles, then read results from HubDataManager, BeaconDataManager, the Device
 * fields or the session's server. The flows cover hub and pet pairing, the pet profile wizard, the
 * older-hub collar flow, the Bluetooth-off and already-paired error pages, and the help pager.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.DeviceBench;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.Start;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.yalantis.ucrop.UCropActivity;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.torsatia.android.findsterduo.fragment.pair.PairTrinityGuardianFragment;
import com.torsatia.android.findsterduo.fragment.trinity.FactoryResetFragment;

import java.time.Duration;
import java.util.List;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.Device;
import stubdevice.Uuids;
import stubserver.StubServer;

/**
 * Pairing from PairActivity with the settings in place, against the device and server stand-ins: a hub, a pet tracker
 * through its profile wizard, a pet on an older hub, the error pages (Bluetooth off, already paired) and the help pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        Application app = RuntimeEnvironment.getApplication();
        // Every flow starts with these granted, GPS on and battery optimisation ignored, so any
        // checks the pairing screen makes on them pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Bluetooth starts enabled, and the Bluetooth-off test turns it off itself.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void tearDown() {
        // Stops the service that open started before the session closes.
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
        // With no hub stored, the flipper opens on index 1, the type page.
        assertEquals(1, pages.getDisplayedChild());

        // Choosing the hub type moves to index 2 and puts PairTrinityGuardianFragment into
        // pair_contentview.
        pair.findViewById(R.id.pair_trinity).performClick();
        SignedIn.idle();
        assertEquals(2, pages.getDisplayedChild());
        assertTrue(pair.getSupportFragmentManager().findFragmentById(R.id.pair_contentview) instanceof PairTrinityGuardianFragment);

        // The fragment has its own flipper with the same id, so it is found under pair_contentview
        // rather than on the activity.
        ViewFlipper steps = pair.findViewById(R.id.pair_contentview).findViewById(R.id.pair_viewflipper);
        // Step 0 is the search, with the searching layout showing.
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
        for (int video : new int[]{R.id.pair_video1, R.id.pair_video2}) { // each plays one of the app's own videos
            String uri = shadowOf((VideoView) ((ViewGroup) pair.findViewById(video)).getChildAt(0)).getVideoURIString();
            // The URI's last segment is a resource id, and its type name raw shows the video comes
            // from the app's raw resources.
            assertEquals("raw", pair.getResources().getResourceTypeName(Integer.parseInt(Uri.parse(uri).getLastPathSegment())));
        }
        Device hub = new Device(Device.Kind.HUB, "C0:11:22:33:44:01");
        // The hub is advanced until the second video is on screen, and only then pressed.
        DeviceBench.until(hub, () -> pair.findViewById(R.id.pair_video2).getVisibility() == View.VISIBLE);
        hub.press();
        // Waits, passing no device, until the hub holds a secret and the fragment has reached step
        // 2.
        DeviceBench.until(null, () -> hub.secret != null && steps.getDisplayedChild() == 2);

        // The secret stored locally for the hub's address must equal the one the hub received.
        assertEquals(hub.secret, Injector.getDependency(pair, HubDataManager.class).getHubByAddress(hub.address).getSecret());
        View next = pair.findViewById(R.id.pair_new_findster_button);
        assertTrue(next.isShown());
        next.performClick();
        // The new-findster button reopens PairActivity for the next device.
        assertEquals(PairActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pet's profile, photo included (the app decodes the picked file: native graphics, as a device draws). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void petPairedThroughTheWizardIsCreatedOnServer() throws Exception {
        // One breed is put on the server for the autocomplete below, and its id is what the
        // created findster must carry.
        JsonObject beagle = session.server.put("breeds", StubServer.obj("name", "Beagle", "pet_type", 0, "height_low", 33, "height_high", 41));
        // A hub that is stored and synced means pet pairing starts directly, inside
        // pair_contentview.
        session.addHub("C0:11:22:33:44:01");
        session.sync();
        PairActivity pair = open();
        ViewFlipper steps = pair.findViewById(R.id.pair_contentview).findViewById(R.id.pair_viewflipper);
        Device pet = new Device(Device.Kind.PET, "C0:11:22:33:44:5A");
        DeviceBench.until(pet, () -> pair.findViewById(R.id.pair_video2).getVisibility() == View.VISIBLE);
        pet.press();
        // Step 1 is the profile wizard, and the same next button advances each page, as the
        // trailing comments mark.
        DeviceBench.until(null, () -> pet.secret != null && steps.getDisplayedChild() == 1);

        View next = pair.findViewById(R.id.pair_findster_profile_next_button);
        ((EditText) pair.findViewById(R.id.pair_findster_profile_name_edittext)).setText("Rex");
        next.performClick(); // name
        // The photo question uses the name just entered.
        assertEquals("Add a photo of Rex", ((TextView) pair.findViewById(R.id.pair_profile_photo_question)).getText().toString());
        // Start.pickPhoto hands the screen a picked file, and the crop screen it launches is then
        // run with its result passed back by hand.
        Start.pickPhoto(pair, R.id.pair_findster_profile_photo_button);
        SignedIn.idle();
        IntentForResult crop = shadowOf(pair).getNextStartedActivityForResult(); // the host's part: the crop screen's result comes back
        UCropActivity cropped = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(pair).receiveResult(crop.intent, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());
        Drawable shown = ((ImageButton) pair.findViewById(R.id.pair_findster_profile_photo_button)).getDrawable();
        // A BitmapDrawable on the button shows the cropped image was decoded, and its width is
        // compared with the uploaded file at the end.
        assertTrue(shown instanceof BitmapDrawable);
        next.performClick(); // photo
        DiscreteScrollView colours = pair.findViewById(R.id.pair_findster_profile_color_selector);
        SignedIn.idle();
        // Picks the colour one past the current item, and the tracker's LED must then take the
        // code ColorUtils gives for 0xFF1E88E5.
        colours.findViewHolderForAdapterPosition(colours.getCurrentItem() + 1).itemView.performClick();
        DeviceBench.until(null, () -> pet.ledColour != null && pet.ledColour == ColorUtils.getTrinityColorCode(0xFF1E88E5));
        next.performClick(); // colour
        AutoCompleteTextView breed = pair.findViewById(R.id.breed_selector_autocomplete);
        breed.setText("Bea");
        SignedIn.idle();
        // Calls the listener directly with position 0, choosing the first suggestion for the text
        // Bea, which is the one Beagle breed.
        breed.getOnItemClickListener().onItemClick(null, null, 0, 0); // the first suggestion
        next.performClick(); // breed
        next.performClick(); // gender
        ViewGroup ruler = pair.findViewById(R.id.pair_profile_weight_selector);
        // The ruler must be laid out before a scroll means anything.
        DeviceBench.until(null, () -> ruler.getWidth() > 0);
        // The offset is 12 times 8 dp, converted to pixels by density; at density 1 that is 96 px.
        ruler.getChildAt(0).scrollTo(Math.round(12 * 8 * pair.getResources().getDisplayMetrics().density), 0); // a drag to 12
        // One second of main-looper time lets the ruler settle on its value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next.performClick(); // weight
        pair.findViewById(R.id.pair_findster_profile_confirm_button).performClick();
        // Confirming the profile leads to step 2.
        assertEquals(2, steps.getDisplayedChild());

        // The sync pushes the new pet to the server before it is read back.
        session.sync();
        SignedIn.idle();
        JsonObject created = session.server.list("findsters").get(0);
        assertEquals("Rex", created.get("name").getAsString());
        assertEquals(beagle.get("id").getAsLong(), created.get("pet_breed").getAsLong());
        assertEquals("#1E88E5", created.get("color").getAsString().toUpperCase());
        // 12 pounds at 0.453592 kg per pound is about 5.443 kg, checked to within 0.01.
        assertEquals(12 * 0.453592f, created.get("pet_weight").getAsFloat(), 0.01); // the ruler reads pounds by default
        byte[] photo = session.server.file("findsters/" + created.get("id").getAsLong());
        Bitmap held = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The uploaded photo decodes to the same width as the one shown, so the cropped image is
        // what was sent.
        assertEquals(((BitmapDrawable) shown).getBitmap().getWidth(), held.getWidth());
    }

    @Test
    public void bluetoothOffDuringTheSearchShowsItsErrorPage() {
        PairActivity pair = open();
        ViewFlipper steps = pairHub(pair);
        BluetoothAdapter.getDefaultAdapter().disable(); // the host's part: the adapter goes off and Android says so
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        SignedIn.idle();

        // Index 3 is the error page, and here its button leads to Bluetooth settings.
        assertEquals(3, steps.getDisplayedChild());
        Button button = pair.findViewById(R.id.pair_error_button);
        assertTrue(button.isShown());
        assertEquals(pair.getString(R.string.pair_error_go_to_setting_button), button.getText().toString());
        button.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(pair).getNextStartedActivity().getAction());
    }

    /** An already paired tracker: the error page opens its factory reset, after which it pairs. */
    @Test
    public void alreadyPairedTrackerPairsAfterItsFactoryReset() throws Exception {
        // The hub is stored and synced so the search goes straight to pets.
        session.addHub("C0:11:22:33:44:01");
        session.sync();
        PairActivity pair = open();
        ViewFlipper steps = pair.findViewById(R.id.pair_contentview).findViewById(R.id.pair_viewflipper);
        Device pet = new Device(Device.Kind.PET, "C0:11:22:33:44:5A");
        // A secret set in advance makes the tracker read as already paired, which ends the search
        // on the error page.
        pet.secret = "someone else's";
        DeviceBench.until(pet, () -> steps.getDisplayedChild() == 3); // until the search ends
        Button button = pair.findViewById(R.id.pair_error_button);
        assertEquals(pair.getString(R.string.pair_error_factory_reset_button), button.getText().toString());
        button.performClick();
        Intent reset = shadowOf(pair).getNextStartedActivity();
        assertEquals(TrinityUtilsActivity.class.getName(), reset.getComponent().getClassName());
        // The reset intent carries device type 3 and a list holding only this tracker's address.
        assertEquals(3, reset.getIntExtra("extra_device_type", -1));
        assertEquals(List.of(pet.address), reset.getStringArrayListExtra("extra_device_list"));
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, reset).setup().get();
        SignedIn.idle();
        // The utils screen opens on FactoryResetFragment.
        assertTrue(utils.getSupportFragmentManager().getFragments().get(0) instanceof FactoryResetFragment);
        View done = utils.findViewById(R.id.factory_reset_pair);
        // Waits until 0x20 has been written to the tracker's COMM_WRITE characteristic, and only
        // then presses the tracker.
        DeviceBench.until(pet, () -> DeviceBench.wrote(pet, Uuids.COMM_WRITE, 0x20));
        pet.press(); // held for five seconds
        DeviceBench.until(null, () -> done.isShown());
        done.performClick();
        // Closing the error page ends the first attempt, and a new PairActivity then pairs the
        // reset tracker through the usual steps.
        pair.findViewById(R.id.pair_error_close_button).performClick();

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PairActivity.start(home);
        PairActivity again = Robolectric.buildActivity(PairActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewFlipper profile = again.findViewById(R.id.pair_contentview).findViewById(R.id.pair_viewflipper);
        DeviceBench.until(pet, () -> again.findViewById(R.id.pair_video2).getVisibility() == View.VISIBLE);
        pet.press();
        // The wait needs both a secret on the tracker and the wizard at step 1.
        DeviceBench.until(null, () -> pet.secret != null && profile.getDisplayedChild() == 1);
    }

    /** On a phone set to Arabic, as the collar's firmware is read with the digits the version check takes. */
    @Test
    @Config(qualifiers = "ar")
    public void petPairedOnAnOlderHub() {
        // A model 0 hub is stored with the same key the Device hub holds, and the test waits for
        // it to become the connected hub.
        Hub stored = new Hub();
        stored.setAddress("C0:11:22:33:44:02");
        stored.setKey("s3cret");
        stored.setModel(0);
        HubDataManager hubs = Injector.getDependency(RuntimeEnvironment.getApplication(), HubDataManager.class);
        hubs.createHub(stored);
        Device hub = new Device(Device.Kind.V1_HUB, stored.getAddress());
        hub.secret = "s3cret";
        // These firmware strings feed the version check, and the collar's 1.10 must reach the
        // stored beacon.
        hub.firmware = "1.11";
        // The collar, with its eight-part address and network id, is attached to the hub, so it is
        // reached through the hub.
        Device collar = new Device(Device.Kind.V1_COLLAR, "01:03:07:02:AA:BB:CC:DD");
        collar.networkId = 5;
        collar.firmware = "1.10";
        hub.collars.add(collar);
        PairActivity pair = open();
        DeviceBench.until(hub, () -> hubs.getConnectedHub() != null);
        // The older flow uses its own flipper, pair_findster_viewflipper, which sits directly on
        // the activity.
        ViewFlipper steps = pair.findViewById(R.id.pair_findster_viewflipper);
        DeviceBench.until(null, () -> steps.getDisplayedChild() == 1);

        View button = pair.findViewById(R.id.pair_findster_button);
        button.performClick(); // next: the search
        DeviceBench.until(null, () -> steps.getDisplayedChild() == 2);
        ((EditText) pair.findViewById(R.id.pair_findster_profile_name)).setText("Rex");
        pair.findViewById(R.id.pair_findster_color_action).performClick();
        SignedIn.idle();
        // The colour choices sit inside the dialog's custom view, in its first child.
        ViewGroup colours = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        colours.getChildAt(1).performClick(); // the second colour, #1E88E5
        // The same button sends the profile, and the wait ends once the collar has an LED colour.
        button.performClick();
        DeviceBench.until(null, () -> collar.ledColour != null);

        assertEquals(3, steps.getDisplayedChild());
        // The collar gets the plain 0x1E88E5 value, not a ColorUtils code as the tracker did.
        assertEquals(0x1E88E5, (int) collar.ledColour);
        // The collar takes the hub's secret, and the stored beacon keeps the name and the
        // firmware.
        assertEquals(hub.secret, collar.secret);
        assertEquals("Rex", Injector.getDependency(pair, BeaconDataManager.class).getBeaconByAddress(collar.address).getName());
        assertEquals("1.10", Injector.getDependency(pair, BeaconDataManager.class).getBeaconByAddress(collar.address).getFwVersion());
    }

    @Test
    public void helpFromHubPairingShowsItsPages() {
        PairActivity pair = open();
        pairHub(pair);
        // Help from the hub pairing page opens HelpActivity, which is built from the started
        // intent.
        pair.findViewById(R.id.pair_help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(pair).getNextStartedActivity()).setup().get();
        SignedIn.idle();

        ViewPager pages = help.findViewById(R.id.help_viewpager);
        assertEquals(6, pages.getAdapter().getCount());
        ViewGroup first = (ViewGroup) pages.getChildAt(0);
        // The first page's first child is its title, and its second child must be shown.
        assertEquals("Before you start", ((TextView) first.getChildAt(0)).getText().toString());
        assertTrue(first.getChildAt(1).isShown());
    }
}
