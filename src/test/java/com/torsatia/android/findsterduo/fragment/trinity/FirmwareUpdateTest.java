/*
 * Runs the firmware update screens of TrinityUtilsActivity against stub devices whose bootloader
 * answers the update library, with a SignedIn session holding a hub and the pet Rex. Release
 * metadata and firmware zips go into the stub server. The normal path starts from the update row
 * on AccountActivity. The boot-mode cases start from the troubleshoot menu and fetch by region
 * from the back office URL set in DevPreferences. Each test clicks an update button and steps the
 * devices with updating() until the ViewFlipper reaches a page. It then checks the versions that
 * the stub devices and local managers report.
 */
package com.torsatia.android.findsterduo.fragment.trinity;

import static com.torsatia.android.findsterduo.DeviceBench.updating;
import static com.torsatia.android.findsterduo.DeviceBench.wrote;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.DeviceBench;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.activity.AccountActivity;
import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;
import stubdevice.Uuids;
import stubserver.StubServer;

/** Firmware update and boot-mode troubleshoot, the device's bootloader answering the update library. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Addresses used both for the server records made in setUp and for the stub devices, tying
     * each record to its stub.
     */
    private static final String HUB = "AA:BB:CC:DD:EE:00", PET = "AA:BB:CC:DD:EE:10";
    private SignedIn session;
    private Device hub, pet;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        session.addFindster("Rex", PET, session.addHub(HUB));
        // The serials are what release() maps to the file key; the troubleshoot tests replace the
        // hub's serial to pick a region.
        hub = new Device(Device.Kind.HUB, HUB);
        hub.serial = "SNAABBCCDDEE00";
        pet = new Device(Device.Kind.PET, PET);
        pet.serial = "SNAABBCCDDEE10";
        hub.secret = pet.secret = "s3cret";
    }

    @After
    public void tearDown() {
        DeviceBench.stopService();
        session.close();
    }

    /** A firmware package as its maker builds it: the image and its init packet ("version build size crc"). */
    static byte[] firmwarePackage(String version, int build, int size) throws IOException {
        // Image byte i is (byte)(i*7 + build). For build 121, byte 0 is 121 and byte 20 is 261,
        // which wraps to 5, so different builds give different images.
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) image[i] = (byte) (i * 7 + build);
        // The CRC-32 of the whole image goes into the init packet in hex, after the version, build
        // and size; for 2.2.0, 121 and 1000 the text starts "2.2.0 121 1000 ".
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so its bytes are read only after the
        // try block.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(image);
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write((version + " " + build + " " + size + " " + Long.toHexString(crc.getValue())).getBytes());
        }
        return zip.toByteArray();
    }

    /**
     * Publishes a production release whose single application file, key fw, serves both the hub
     * and pet serials. A null file leaves only the metadata, so the later download fails. Sync,
     * the latest-firmware query and idle follow, so the app knows of the release before any screen
     * opens.
     */
    private void release(String version, int build, byte[] file) {
        session.server.put("firmwares", "production", StubServer.obj("release", StubServer.obj("version", version, "build_number", build, "notes", "Fixes"),
                "files", new Object[]{StubServer.obj("key", "fw", "type", "application")},
                "modules", new Object[]{StubServer.obj("serial", hub.serial, "file_key", "fw"), StubServer.obj("serial", pet.serial, "file_key", "fw")}));
        if (file != null) session.server.putFile("firmware/fw", file);
        session.sync();
        RestClient.instance().getLatestTrinityFirmwareInfo();
        SignedIn.idle();
    }

    @Test
    public void anUpdateFromTheDevicesPageReachesTheNewVersion() throws Exception {
        release("2.2.0", 121, firmwarePackage("2.2.0", 121, 1000));
        DeviceBench.startService();
        // Steps both stub devices until the service has written 0x30 to each one's COMM_WRITE
        // characteristic, before the account screen is built.
        updating(() -> wrote(hub, Uuids.COMM_WRITE, 0x30) && wrote(pet, Uuids.COMM_WRITE, 0x30), hub, pet);

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView devices = account.findViewById(R.id.account_findsters_list);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick(); // the update row
        // The click only records an intent; Robolectric does not start activities itself, so that
        // intent is built into a real TrinityUtilsActivity here.
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        utils.findViewById(R.id.dfu_parent_update_button).performClick();
        ViewFlipper pages = utils.findViewById(R.id.dfu_parent_viewflipper);
        // Waits for page 2, where a successful run ends, while stepping both devices.
        updating(() -> pages.getDisplayedChild() == 2, hub, pet);

        // Each stub device now reports the version and build from the init packet, and both local
        // managers hold the new version.
        assertEquals("2.2.0 121, 2.2.0 121", hub.firmware + " " + hub.build + ", " + pet.firmware + " " + pet.build);
        assertEquals("2.2.0", Injector.getDependency(account, HubDataManager.class).getHubByAddress(HUB).getFwVersion());
        assertEquals("2.2.0", Injector.getDependency(account, BeaconDataManager.class).getBeaconByAddress(PET).getFwVersion());
        utils.findViewById(R.id.dfu_parent_success_button).performClick();
        // Idling after the success button lets the account list refresh, so the row shows the new
        // version text.
        SignedIn.idle();
        TextView version = devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.account_device_row_description);
        assertEquals("Version 2.2.0", version.getText().toString());
    }

    @Test
    public void aDeviceStuckInBootModeIsFlashedByTheTroubleshootScreen() throws Exception {
        hub.serial = "FD02000123"; // type 0 (guardian), region 2 (FCC)
        hub.bootMode = true;
        hub.bootloader.drops = 1; // the first link drops half way: the screen tries again
        // The file path ends in the serial's region digits, 02 here. The back office URL points at
        // the stub server, so the troubleshoot screen fetches the file from there.
        session.server.putFile("firmware/v2/02", firmwarePackage("2.2.0", 121, 1000));
        new DevPreferences().setBackofficeBaseUrl(session.server.url());
        DeviceBench.startService();

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(shadowOf(account).clickMenuItem(R.id.account_menu_troubleshoot));
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        utils.findViewById(R.id.dfu_update_button).performClick();
        ViewFlipper pages = utils.findViewById(R.id.dfu_viewflipper);
        updating(() -> pages.getDisplayedChild() == 2, hub, pet);

        assertEquals("2.2.0 121", hub.firmware + " " + hub.build);
        // No drops left shows that the one planned drop happened and the flash still finished on a
        // later attempt.
        assertEquals(0, hub.bootloader.drops);
        // A finished flash takes the hub out of boot mode.
        assertFalse(hub.bootMode);
    }

    @Test
    public void aBootloaderThatRefusesThePackageIsCleanedWithTheRecoveryPackageFirst() throws Exception {
        hub.serial = "FD03000123"; // guardian, CE
        hub.bootMode = true;
        hub.bootloader.damaged = true;
        // Region 03 from this serial picks the file path, in the same way as the test above.
        session.server.putFile("firmware/v2/03", firmwarePackage("2.2.0", 121, 1000));
        new DevPreferences().setBackofficeBaseUrl(session.server.url());
        DeviceBench.startService();

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(account).clickMenuItem(R.id.account_menu_troubleshoot);
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        utils.findViewById(R.id.dfu_update_button).performClick();
        ViewFlipper pages = utils.findViewById(R.id.dfu_viewflipper);
        // Waits for page 2 or beyond, so an error page also ends the wait; the exact-page check
        // below then fails instead of the wait hanging.
        updating(() -> pages.getDisplayedChild() >= 2, hub, pet);

        assertEquals(2, pages.getDisplayedChild());
        // Only the end state is checked: the bootloader no longer damaged and the new version and
        // build on the hub.
        assertFalse(hub.bootloader.damaged);
        assertEquals("2.2.0 121", hub.firmware + " " + hub.build);
    }

    @Test
    public void aDownloadErrorShowsItsMessageAndTheRetryFetchesTheFile() throws Exception {
        release("2.2.0", 121, null); // the file isn't there (yet)
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((RecyclerView) account.findViewById(R.id.account_findsters_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        utils.findViewById(R.id.dfu_parent_update_button).performClick();
        ViewFlipper pages = utils.findViewById(R.id.dfu_parent_viewflipper);
        // Waits with no devices to step, since only the download runs here; page 3 holds the error
        // text and the try again button checked next.
        SignedIn.await(() -> pages.getDisplayedChild() == 3);
        assertEquals(utils.getString(R.string.dfu_download_fw_error), ((TextView) utils.findViewById(R.id.dfu_parent_error_textview)).getText().toString());
        assertTrue(utils.findViewById(R.id.dfu_parent_try_again_button).isShown());

        byte[] file = firmwarePackage("2.2.0", 121, 1000);
        session.server.putFile("firmware/fw", file);
        utils.findViewById(R.id.dfu_parent_try_again_button).performClick();
        // The hub serial's local file path appears once the retried download is stored, and its
        // bytes must equal the package put on the server.
        SignedIn.await(() -> new FirmwarePreferences().getFwLocalFilePath(hub.serial) != null);
        assertArrayEquals(file, Files.readAllBytes(Paths.get(new FirmwarePreferences().getFwLocalFilePath(hub.serial))));
        // After a good download the flipper has left the error page and sits on page 1.
        assertEquals(1, pages.getDisplayedChild());
    }
}
