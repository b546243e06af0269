// Stand-in for a model-4 device's bootloader, which can't be had here: after the app's boot-mode command (0x50), or
// when a test leaves the device in boot mode, it answers connections at the boot address (MAC + 1) with the update
// service (0xFE59) as the firmware update library in use speaks to it (a control point answering select, create,
// packet-receipt, checksum and execute requests; a packet characteristic taking the init packet and the image), and
// the device information service (the serial). It keeps the objects it is sent and checks the image against its init
// packet, written by the package's maker as "<version> <build> <image size> <image CRC-32, hex>"; an image that
// doesn't match it is refused (invalid object). On the last execute it reboots into the new firmware: the device
// leaves boot mode with the init packet's version and build. Its answers reach the GATT client on the main looper.
package stubdevice;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Bootloader {
    public static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb"),
            CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50"),
            PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final int SUCCESS = 1, INVALID_OBJECT = 5, OPERATION_FAILED = 10, COMMAND = 1, DATA = 2, MAX_COMMAND = 256, MAX_DATA = 4096, MTU = 247;

    /** Links to drop in the middle of an image (a flaky connection), one each time. */
    public int drops;
    /**
     * Settings left damaged (an update cut short): init packets are refused (operation failed) until a recovery
     * package (its init packet's version "recovery") is being written.
     */
    public boolean damaged;

    private final Device device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream init = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
    private int type, prn, packets;
    private String[] declared;
    private BluetoothGatt gatt;

    Bootloader(Device device) {
        this.device = device;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.bootAddress())).setGattConnectionInterceptor(g -> {
            if (!device.present || !device.bootMode) return;
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.setGattCallback(new Link(shadow.getGattCallback()));
            serve(shadow);
            init.reset();
            image.reset();
            declared = null;
            main.post(() -> { gatt = g; shadow.notifyConnection(device.bootAddress()); });
        });
    }

    private static void serve(ShadowBluetoothGatt gatt) {
        BluetoothGattService dfu = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL, PROPERTY_WRITE | PROPERTY_NOTIFY, 0);
        control.addDescriptor(new BluetoothGattDescriptor(Uuids.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        gatt.allowCharacteristicNotification(control);
        dfu.addCharacteristic(control);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(PACKET, PROPERTY_WRITE_NO_RESPONSE, 0));
        gatt.addDiscoverableService(dfu);
        BluetoothGattService info = new BluetoothGattService(Uuids.DIS_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(Uuids.SERIAL, PROPERTY_READ, 0);
        serial.setValue(new byte[0]);
        info.addCharacteristic(serial);
        gatt.addDiscoverableService(info);
    }

    /** The link ends (out of range, or rebooting). */
    public void drop() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) shadowOf(g).notifyDisconnection(device.bootAddress());
    }

    private void received(UUID c, byte[] v) {
        if (c.equals(PACKET)) {
            (type == COMMAND ? init : image).write(v, 0, v.length);
            if (type == DATA) damaged = false;
            if (type == DATA && drops > 0 && image.size() * 2 >= size()) {
                drops--;
                main.post(this::drop);
            } else if (type == DATA && prn > 0 && ++packets % prn == 0) {
                respond(3, checksum(image));
            }
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        int op = in.get() & 0xFF;
        switch (op) {
            case 0x06: // select: the current object of this type, its size limit, offset and CRC
                type = in.get();
                respond(op, cat(le(type == COMMAND ? MAX_COMMAND : MAX_DATA), checksum(type == COMMAND ? init : image)));
                break;
            case 0x01: // create
                type = in.get();
                if (type == COMMAND) init.reset();
                packets = 0;
                respond(op);
                break;
            case 0x02: prn = in.getShort() & 0xFFFF; respond(op); break; // packet receipt notifications
            case 0x03: respond(op, checksum(type == COMMAND ? init : image)); break; // calculate checksum
            case 0x04: execute(); break;
            default: main.post(() -> notify(new byte[]{0x60, (byte) op, 2})); // not supported
        }
    }

    private void execute() {
        if (type == COMMAND) { // the init packet: what the image has to be
            String[] d = new String(init.toByteArray(), UTF_8).trim().split(" ");
            if (d.length != 4) {
                respondStatus(4, INVALID_OBJECT);
                return;
            }
            if (damaged && !d[0].equals("recovery")) {
                respondStatus(4, OPERATION_FAILED);
                return;
            }
            declared = d;
            image.reset();
            respond(4);
            return;
        }
        if (declared == null || image.size() > size()) {
            respondStatus(4, INVALID_OBJECT);
            return;
        }
        if (image.size() < size()) {
            respond(4);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(image.toByteArray());
        if (crc.getValue() != Long.parseLong(declared[3], 16)) {
            respondStatus(4, INVALID_OBJECT);
            return;
        }
        respond(4);
        device.firmware = declared[0];
        device.build = Integer.parseInt(declared[1]);
        main.postDelayed(() -> { // reboot into the new firmware, once the answer is out
            drop();
            device.bootMode = false;
        }, 500);
    }

    private int size() {
        return declared == null ? 0 : Integer.parseInt(declared[2]);
    }

    private static byte[] checksum(ByteArrayOutputStream object) {
        CRC32 crc = new CRC32();
        crc.update(object.toByteArray());
        return cat(le(object.size()), le((int) crc.getValue()));
    }

    private void respond(int op, byte[]... values) {
        byte[] r = cat(new byte[]{0x60, (byte) op, SUCCESS}, cat(values));
        main.post(() -> notify(r));
    }

    private void respondStatus(int op, int status) {
        main.post(() -> notify(new byte[]{0x60, (byte) op, (byte) status}));
    }

    private void notify(byte[] value) {
        BluetoothGatt g = gatt;
        if (g == null || shadowOf(g).isClosed()) return;
        BluetoothGattCharacteristic c = g.getService(SERVICE).getCharacteristic(CONTROL);
        c.setValue(value);
        ((Link) shadowOf(g).getGattCallback()).app.onCharacteristicChanged(g, c, value);
    }

    /** One connection: re-posts each GATT callback to the client on the main looper, and takes what it writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        void post(BluetoothGatt g, Runnable callback) {
            main.post(() -> {
                if (!shadowOf(g).isClosed()) callback.run();
            });
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            post(g, () -> app.onConnectionStateChange(g, status, state));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(g, () -> app.onMtuChanged(g, Math.min(mtu, MTU), status));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(g, () -> app.onDescriptorWrite(g, d, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            post(g, () -> {
                received(c.getUuid(), v);
                app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(g, () -> {
                byte[] v = c.getUuid().equals(Uuids.SERIAL) ? device.serial.getBytes(UTF_8) : new byte[0];
                c.setValue(v);
                app.onCharacteristicRead(g, c, v, status);
            });
        }
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
