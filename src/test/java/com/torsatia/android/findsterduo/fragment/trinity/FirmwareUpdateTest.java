package com.torsatia.android.findsterduo.fragment.trinity;

import static com.torsatia.android.findsterduo.DeviceBench.updating;
import static com.torsatia.android.findsterduo.DeviceBench.wrote;
import static org.junit.Assert.assertEquals;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
    private static final String HUB = "AA:BB:CC:DD:EE:00", PET = "AA:BB:CC:DD:EE:10";
    private SignedIn session;
    private Device hub, pet;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        session.addFindster("Rex", PET, session.addHub(HUB));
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
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) image[i] = (byte) (i * 7 + build);
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(image);
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write((version + " " + build + " " + size + " " + Long.toHexString(crc.getValue())).getBytes());
        }
        return zip.toByteArray();
    }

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
        updating(() -> wrote(hub, Uuids.COMM_WRITE, 0x30) && wrote(pet, Uuids.COMM_WRITE, 0x30), hub, pet);

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView devices = account.findViewById(R.id.account_findsters_list);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick(); // the update row
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        utils.findViewById(R.id.dfu_parent_update_button).performClick();
        ViewFlipper pages = utils.findViewById(R.id.dfu_parent_viewflipper);
        updating(() -> pages.getDisplayedChild() == 2, hub, pet);

        assertEquals("2.2.0 121, 2.2.0 121", hub.firmware + " " + hub.build + ", " + pet.firmware + " " + pet.build);
        assertEquals("2.2.0", Injector.getDependency(account, HubDataManager.class).getHubByAddress(HUB).getFwVersion());
        assertEquals("2.2.0", Injector.getDependency(account, BeaconDataManager.class).getBeaconByAddress(PET).getFwVersion());
        utils.findViewById(R.id.dfu_parent_success_button).performClick();
        SignedIn.idle();
        TextView version = devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.account_device_row_description);
        assertEquals("Version 2.2.0", version.getText().toString());
    }
}
