// Stand-in for the tracker hardware the app talks to over Bluetooth LE, which can't be had here: the model-4 hub and
// pet tracker, the older (v1) hub and the v1 collars it relays. It advertises through Robolectric's LE scanner shadow,
// serves its GATT services on the connections the app opens, answers the app's reads, writes and notification set-ups
// as the app's protocol code expects, and keeps what it was sent for tests to read. All it says reaches the app's
// callbacks on the main looper: tests idle the main looper to let it talk.
package stubdevice;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;
import static stubdevice.Uuids.*;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Device {
    /** Model-4 hub (advertised type 0) and pet tracker (type 3); v1 hub; v1 collar, reached only through a v1 hub. */
    public enum Kind { HUB, PET, V1_HUB, V1_COLLAR }

    private static final int R = PROPERTY_READ, W = PROPERTY_WRITE, N = PROPERTY_NOTIFY, CHUNK = 120;
    private static final byte[] FORMAT = {0x20, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19};

    public final Kind kind;
    /** Upper-case MAC; a v1 collar's is the 8-byte id its hub reports. */
    public final String address;
    /** A model-4 device's bootloader, answering at the boot address while bootMode is on. */
    public final Bootloader bootloader;

    // State a test sets; the app reads it or is told it.
    /** The app's scan filter takes this name (or two others); it tells kinds apart by the manufacturer data. */
    public String name = "F2G_TRTY", firmware = "2.1.0", serial = "SN0001";
    public int build = 120, rssi = -55, battery = 80;
    /** Battery power state, 2-bit fields from bit 0: present, discharging, charging, level (0xAF: on battery, good). */
    public int batteryState = 0xAF;
    /** Mode answer: 0xA1 tracking, 0xA2 activity only, 0xA3 charging, 0xA4 unknown. */
    public int mode = 0xA1, batteryProfile;
    /** present false: no adverts, no connections. bootMode (after 0x50): advertises the update service at MAC+1. */
    public boolean present = true, bootMode;
    /** Paired owner's secret, null when unpaired. */
    public String secret;
    /** Maze (network) id: a hub's network, a pet's node, a v1 collar's 1-byte id. */
    public long networkId;
    /** A hub's pet nodes; a v1 hub's collars. */
    public final List<Long> nodes = new ArrayList<>();
    public final List<Device> collars = new ArrayList<>();
    /** Location to report; bridge byte 16 = activity (high nibble) | paws / 10, byte 7 = battery in fifteenths (utils/MazePacket). */
    public double lat, lon;
    public int sampling = 1, precision = 2, activity = 1, paws = 30, power = 14;
    /** Stored activity: {seconds after activityEpoch, paws, level 0..3}, sent by sync v1 or v2 (activityVersion). */
    public final List<int[]> entries = new ArrayList<>();
    public long activityEpoch = now(), onlineAssist = now(), offlineAssist = now();
    public int activityVersion = 2;

    // What it received (and writes(...)).
    public Integer ledColour, environment;
    public long clock;
    public boolean lowPower;
    public int assistType = -1;
    public final ByteArrayOutputStream assist = new ByteArrayOutputStream();

    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Link link;
    private boolean pairing, formatting;
    private int offset;
    private Device offered;

    public Device(Kind kind, String address) {
        this.kind = kind;
        this.address = address;
        bootloader = kind == Kind.HUB || kind == Kind.PET ? new Bootloader(this) : null;
        if (kind == Kind.V1_COLLAR) return;
        shadowOf(adapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            if (!present || bootMode) return;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            Link l = new Link(shadow.getGattCallback(), gatt);
            shadow.setGattCallback(l);
            serve(shadow);
            main.post(() -> { link = l; shadow.notifyConnection(address); });
        });
    }

    /** Every write the app made on a characteristic, in order. */
    public List<byte[]> writes(UUID characteristic) {
        return writes.getOrDefault(characteristic, Collections.emptyList());
    }

    /** One advert, to every running scan whose filters match it (by callback or PendingIntent). */
    public void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (!present || scanner == null) return;
        ScanResult result = new ScanResult(adapter().getRemoteDevice(bootMode ? bootAddress() : address),
                ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (!scan.scanFilters().isEmpty() && scan.scanFilters().stream().noneMatch(f -> f.matches(result))) continue;
            main.post(() -> {
                if (scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    return;
                }
                try {
                    scan.pendingIntent().send(RuntimeEnvironment.getApplication(), 0, new Intent()
                            .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(result))));
                } catch (PendingIntent.CanceledException ignored) {
                }
            });
        }
    }

    /** The device ends the link (out of range, switched off, rebooting). */
    public void drop() {
        if (link != null) shadowOf(link.gatt).notifyDisconnection(address);
    }

    /** The device's button: completes a pending pairing or factory reset; a v1 hub reports a key press. */
    public void press() {
        main.post(() -> {
            if (kind == Kind.V1_HUB) {
                push(V1_KEY_DATA, b(5, 0, 0, 1));
            } else if (pairing) {
                reply(0x11);
            } else if (formatting) { // back to factory state
                formatting = false;
                secret = null;
                networkId = 0;
                nodes.clear();
                entries.clear();
                reply(0x2E);
                main.post(this::drop); // and reboots, ending the link
            }
        });
    }

    /** Battery notifications (a v1 hub: its own status packet). */
    public void sendBattery() {
        if (kind == Kind.V1_HUB) {
            push(V1_COMM_READ, b(5, 0, 0, battery));
        } else {
            push(BATT_DATA, b(battery));
            push(BATT_STATUS, b(batteryState));
        }
    }

    /** A pet tracker reports its location (bridge poll packet). */
    public void sendLocation() {
        push(BRIDGE_DATA, bridge(0));
    }

    /** A hub passes on a pet's (or v1 collar's) packets, as heard over the maze. */
    public void relay(Device d) {
        if (kind == Kind.HUB) {
            push(BRIDGE_DATA, d.bridge(0));
            return;
        }
        int id = (int) d.networkId;
        int[] la = nmea(d.lat), lo = nmea(d.lon);
        push(V1_GPS_DATA, b(5, 0, id, d.lat != 0 || d.lon != 0 ? 1 : 0, la[0], la[1], la[2], la[3], d.lat < 0 ? 'S' : 'N',
                lo[0], lo[1], lo[2], lo[3], d.lon < 0 ? 'W' : 'E', 8));
        push(V1_ACC_DATA, b(5, 0, id, d.activity, d.paws));
        push(V1_COMM_READ, b(5, 0, id, d.battery, 0, 0, 0, 0, d.rssi >> 8, d.rssi, d.sampling, d.power));
    }

    /** Any notification, e.g. send(COMM_READ, 0xB0, 3): shut down, battery empty. */
    public void send(UUID characteristic, int... value) {
        push(characteristic, b(value));
    }

    /** This pet's bridge packet: type 0 poll (with location) or a short one, 1..5 (3 = timeout). */
    public byte[] bridge(int type) {
        ByteBuffer p = ByteBuffer.allocate(type == 0 ? 18 : 8).putInt((int) networkId)
                .put((byte) type).put((byte) sampling).put((byte) precision).put((byte) Math.min(15, battery * 15 / 100));
        if (type == 0) {
            p.order(ByteOrder.LITTLE_ENDIAN).putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lon * 1e7))
                    .put((byte) (activity << 4 | Math.min(15, paws / 10))).put((byte) power);
        }
        return p.array();
    }

    private byte[] advert() {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ad(a, 0x01, b(0x06));
        ad(a, 0x09, name.getBytes(UTF_8));
        if (bootMode) ad(a, 0x02, b(0x59, 0xFE));
        else if (kind == Kind.V1_HUB) ad(a, 0xFF, cat(mac(address), b(battery < 20 ? 1 : 0, version(0), version(1))));
        else ad(a, 0xFF, cat(b(0xFF, 0xFF, 4), mac(address), b(version(1), version(0), (kind == Kind.PET ? 3 : 0) | (secret != null ? 8 : 0))));
        return a.toByteArray();
    }

    private void serve(ShadowBluetoothGatt gatt) {
        gatt.setRssi(rssi);
        if (kind == Kind.V1_HUB) {
            service(gatt, V1_KEY_SERV, V1_KEY_DATA, N);
            service(gatt, V1_COMM_SERV, V1_COMM_READ, N, V1_COMM_WRITE, W);
            service(gatt, V1_ACC_SERV, V1_ACC_DATA, N);
            service(gatt, V1_GPS_SERV, V1_GPS_DATA, N);
            return;
        }
        service(gatt, COMM_SERV, COMM_READ, N, COMM_WRITE, W);
        service(gatt, ACC_SERV, ACC_DATA, N, ACC_CONTROL, W | N, ACC_INFO, R);
        service(gatt, BRIDGE_SERV, BRIDGE_DATA, N);
        service(gatt, GNSS_SERV, GNSS_DATA, PROPERTY_WRITE_NO_RESPONSE, GNSS_CONTROL, W | N, GNSS_INFO, R);
        service(gatt, BATT_SERV, BATT_DATA, R | N, BATT_STATUS, R | N);
        service(gatt, DIS_SERV, SERIAL, R, FIRMWARE, R, SOFTWARE, R);
    }

    /** A service of (characteristic, properties) pairs; notifying ones get a CCCD and may notify. */
    private static void service(ShadowBluetoothGatt gatt, UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristics[i], properties, 0);
            c.setValue(new byte[0]); // the shadow answers no read of a null value
            if ((properties & N) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                gatt.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
        }
        gatt.addDiscoverableService(service);
    }

    private byte[] read(UUID c) {
        if (c.equals(BATT_DATA)) return b(battery);
        if (c.equals(BATT_STATUS)) return b(batteryState);
        if (c.equals(SERIAL)) return serial.getBytes(UTF_8);
        if (c.equals(FIRMWARE)) return firmware.getBytes(UTF_8);
        if (c.equals(SOFTWARE)) return String.valueOf(build).getBytes(UTF_8);
        if (c.equals(ACC_INFO)) return activityVersion == 1 ? le32(entries.size() * 8) : b(2);
        if (c.equals(GNSS_INFO)) return cat(le32(onlineAssist), le32(offlineAssist));
        return new byte[0];
    }

    private void received(UUID c, byte[] v) {
        writes.computeIfAbsent(c, k -> new ArrayList<>()).add(v);
        if (v.length == 0) return;
        if (c.equals(COMM_WRITE)) command(v);
        else if (c.equals(V1_COMM_WRITE)) v1Command(v);
        else if (c.equals(ACC_CONTROL)) activitySync(v);
        else if (c.equals(GNSS_CONTROL)) gnss(v);
        else if (c.equals(GNSS_DATA)) assist.write(v, 0, v.length);
    }

    /** Model-4 commands (COMM_WRITE), answered on COMM_READ. */
    private void command(byte[] v) {
        int op = v[0] & 0xFF;
        long id = v.length >= 5 ? ByteBuffer.wrap(v, 1, 4).getInt() : 0;
        switch (op) {
            case 0x30: reply(secret != null && secret.equals(text(v)) ? 0x3C : 0x3D); break; // access
            case 0x01: // pair request: the secret is asked for (0x11) when the button is pressed
                if (secret != null) reply(0x3D);
                else if (mode == 0xA3) reply(0x0F, 0x01);
                else { pairing = true; reply(0x0C); }
                break;
            case 0x10: pairing = false; secret = text(v); reply(0x1C); reply(0x0E); break;
            case 0x40: secret = null; reply(0x4C); reply(0x4E); break; // unpair
            case 0x20: formatting = Arrays.equals(v, FORMAT); reply(formatting ? 0x2C : 0x2D); break; // factory reset
            case 0x50: // update mode: reboot into the boot loader
                if (mode == 0xA3) { reply(0x24, 0x01); break; }
                reply(0x21);
                reply(0x23);
                main.post(() -> { drop(); bootMode = true; });
                break;
            case 0x99: reply(0x99); break; // keep-alive
            case 0xA0: reply(mode); break;
            case 0xA9: clock = ByteBuffer.wrap(v, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL; break;
            case 0x90: case 0x91: // activity only / tracking
                mode = op == 0x90 ? 0xA2 : 0xA1;
                reply(op == 0x90 ? 0x94 : 0x92);
                reply(mode);
                break;
            case 0xC3: ledColour = v[1] & 0xFF; break;
            case 0xC5: reply(0xC7, batteryProfile); break;
            case 0xC6: batteryProfile = v[1] & 0xFF; reply(0xC9); break;
            case 0x65: push(COMM_READ, cat(b(0x86), be32(networkId))); break; // network map
            case 0x62: networkId = 0; nodes.clear(); reply(0x6F); reply(0x71); break;
            case 0x60: networkId = id; reply(0x67); node(0x69, id); break;
            case 0x61: nodes.add(id); reply(0x73); node(0x75, id); break;
            case 0x87: nodes.remove(id); node(0x84, id); break;
            case 0x63: reply(0x7B); node(0x7D, id); break;
            case 0x64: reply(0x7F); node(0x81, id); break;
            case 0x66: // node map
                reply(0x77);
                for (long n : nodes) push(COMM_READ, cat(b(0x83), be32(n)));
                reply(0x79);
                break;
            default: break;
        }
    }

    /** v1 hub commands (its COMM_WRITE), answered on its COMM_READ. */
    private void v1Command(byte[] v) {
        switch (v[0]) {
            case 0x05: reply(0x06, secret != null && secret.equals(text(v)) ? 0 : 1, 0, version(0), version(1)); break;
            case 0x01: secret = text(v); break; // pairing, after a key press
            case 0x07: sendBattery(); break; // start
            case 0x02: // look for an unpaired collar
                offered = collars.stream().filter(c -> c.secret == null).findFirst().orElse(null);
                if (offered == null) reply(0x03, 0x01);
                else push(V1_COMM_READ, cat(b(0x03, 0, (int) offered.networkId, 0), mac(offered.address), b(offered.version(0), offered.version(1))));
                break;
            case 0x03: if (offered != null) offered.secret = secret; break;
            case 0x04: // collar id, r, g, b, -, environment, disconnect, unpair
                if (v.length < 9) break;
                if (v[7] != 1 && v[8] != 1 && (v[2] | v[3] | v[4]) == 0) { environment = (int) v[6]; break; }
                for (Device c : collars) {
                    if (c.networkId != (v[1] & 0xFF)) continue;
                    if (v[8] == 1) { c.secret = null; reply(0x09, 0, v[1]); }
                    else if (v[7] == 1) c.present = false;
                    else c.ledColour = (v[2] & 0xFF) << 16 | (v[3] & 0xFF) << 8 | v[4] & 0xFF;
                }
                break;
            default: break;
        }
    }

    /** Activity sync (ACC_CONTROL, data on ACC_DATA): v1 0x9A with 6-byte segments, v2 0xF1 frames in resumable chunks. */
    private void activitySync(byte[] v) {
        int op = v[0] & 0xFF;
        if (op == 0x9A) {
            push(ACC_CONTROL, cat(b(0x9B), be32(activityEpoch), b(1))); // one minute a sample
            ByteBuffer d = ByteBuffer.allocate(entries.size() * 6).order(ByteOrder.LITTLE_ENDIAN);
            for (int[] e : entries) d.putShort((short) (e[0] / 60)).putShort((short) e[1]).put((byte) e[2]).put((byte) 0);
            for (int i = 0; i < d.capacity(); i += 18) push(ACC_DATA, Arrays.copyOfRange(d.array(), i, Math.min(i + 18, d.capacity())));
            push(ACC_CONTROL, b(0x9D));
        } else if (op == 0x91) {
            entries.clear();
        } else if (op == 0xF1 && v.length > 2 && v[1] == 5) { // 0 info, 2 start, 3 resume at offset
            int size = frames().length;
            if (v[2] == 0) push(ACC_CONTROL, b(0xF1, 5, 1, 1, size, size >> 8));
            if (v[2] == 2 || v[2] == 3) {
                offset = v[2] == 2 || v.length < 5 ? 0 : (v[3] & 0xFF) | (v[4] & 0xFF) << 8;
                chunk();
            }
        } else if (op == 0xF1 && v.length > 4 && v[1] == 1 && v[3] == 5) { // ack (0) / nack (1) of chunk end or complete
            if (v[4] == 6) {
                if (v[2] == 0) offset += Math.min(CHUNK, frames().length - offset);
                chunk();
            } else if (v[4] == 4 && v[2] == 0) {
                entries.clear();
            }
        }
    }

    private void chunk() {
        byte[] d = frames();
        int n = Math.min(CHUNK, d.length - offset);
        if (n <= 0) {
            push(ACC_CONTROL, b(0xF1, 5, 4));
            return;
        }
        push(ACC_CONTROL, b(0xF1, 5, 5, n, n >> 8));
        for (int i = offset; i < offset + n; i += 20) push(ACC_DATA, Arrays.copyOfRange(d, i, Math.min(i + 20, offset + n)));
        push(ACC_CONTROL, b(0xF1, 5, 6));
    }

    /** v2 payload: a header frame (0xAA) and a data frame (0xCC) per entry, its 20 two-bit samples at the entry's level. */
    private byte[] frames() {
        ByteBuffer f = ByteBuffer.allocate(16 + entries.size() * 12).order(ByteOrder.LITTLE_ENDIAN);
        f.put((byte) 0xAA).put((byte) 1).putInt((int) activityEpoch).putShort((short) entries.size()).put((byte) 8).put((byte) 0)
                .put((byte) battery).put(new byte[5]);
        for (int[] e : entries) {
            f.put((byte) 0xCC).put((byte) 1).putShort((short) e[0]).putShort((short) e[1]);
            for (int i = 0; i < 5; i++) f.put((byte) (e[2] * 0x55));
            f.put((byte) e[2]);
        }
        return f.array();
    }

    /** GNSS_CONTROL: assist upload start (type 0 online, 1 offline) and stop, low power; answered on GNSS_CONTROL. */
    private void gnss(byte[] v) {
        switch (v[0] & 0xFF) {
            case 0xB0: assistType = v.length > 1 ? v[1] : 0; assist.reset(); push(GNSS_CONTROL, b(0xB2)); break;
            case 0xB1:
                if (assistType == 1) offlineAssist = now();
                else onlineAssist = now();
                push(GNSS_CONTROL, b(0xB3, assistType));
                break;
            case 0xC2: case 0xC3: lowPower = v[0] == (byte) 0xC3; push(GNSS_CONTROL, b(lowPower ? 0xCC : 0xCD)); break;
            default: break;
        }
    }

    private void reply(int... v) {
        push(kind == Kind.V1_HUB ? V1_COMM_READ : COMM_READ, b(v));
    }

    private void node(int op, long id) {
        push(COMM_READ, cat(b(op, 0), be32(id)));
    }

    /** A notification, if the link is up and the app enabled it. */
    private void push(UUID characteristic, byte[] value) {
        main.post(() -> {
            Link l = link;
            BluetoothGattCharacteristic c = l == null || !l.enabled.contains(characteristic) ? null : l.find(characteristic);
            if (c == null) return;
            c.setValue(value);
            l.app.onCharacteristicChanged(l.gatt, c, value);
        });
    }

    /** One connection: stands between the GATT shadow and the app's callback, re-posting each callback on the main looper. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGatt gatt;
        final Set<UUID> enabled = new HashSet<>();

        Link(BluetoothGattCallback app, BluetoothGatt gatt) {
            this.app = app;
            this.gatt = gatt;
        }

        BluetoothGattCharacteristic find(UUID uuid) {
            for (BluetoothGattService s : gatt.getServices()) if (s.getCharacteristic(uuid) != null) return s.getCharacteristic(uuid);
            return null;
        }

        /** A closed GATT client gets no more callbacks, as on a device. */
        void post(Runnable callback) {
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) callback.run();
            });
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            post(() -> {
                if (state != BluetoothProfile.STATE_CONNECTED && link == this) link = null;
                app.onConnectionStateChange(g, status, state);
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID c = d.getCharacteristic().getUuid();
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            post(() -> {
                if (on) enabled.add(c); else enabled.remove(c);
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            post(() -> {
                app.onCharacteristicWrite(g, c, status);
                received(c.getUuid(), v);
            });
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(() -> {
                byte[] v = read(c.getUuid());
                c.setValue(v);
                app.onCharacteristicRead(g, c, v, status);
            });
        }

        @Override public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
            post(() -> app.onReadRemoteRssi(g, rssi, status));
        }
    }

    String bootAddress() {
        byte[] m = mac(address);
        m[5]++;
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", m[0], m[1], m[2], m[3], m[4], m[5]);
    }

    /** Part i (0 major, 1 minor) of the firmware version. */
    private int version(int i) {
        String[] parts = firmware.split("\\.");
        return i < parts.length ? Integer.parseInt(parts[i]) : 0;
    }

    /** A command's payload after its id, as text (the secret). */
    private static String text(byte[] v) {
        return new String(v, 1, v.length - 1, UTF_8);
    }

    /** Degrees as the v1 GPS packet carries them: degrees, minutes, 1/10000 minutes in two base-256 bytes. */
    private static int[] nmea(double degrees) {
        double a = Math.abs(degrees), minutes = (a - (int) a) * 60;
        int fraction = (int) ((minutes - (int) minutes) * 10000);
        return new int[]{(int) a, (int) minutes, fraction >> 8, fraction & 0xFF};
    }

    private static void ad(ByteArrayOutputStream a, int type, byte[] data) {
        a.write(data.length + 1);
        a.write(type);
        a.write(data, 0, data.length);
    }

    private static byte[] mac(String address) {
        String[] parts = address.split(":");
        byte[] m = new byte[parts.length];
        for (int i = 0; i < m.length; i++) m[i] = (byte) Integer.parseInt(parts[i], 16);
        return m;
    }

    private static BluetoothAdapter adapter() { return BluetoothAdapter.getDefaultAdapter(); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static byte[] be32(long v) { return ByteBuffer.allocate(4).putInt((int) v).array(); }

    private static byte[] le32(long v) { return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) v).array(); }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
