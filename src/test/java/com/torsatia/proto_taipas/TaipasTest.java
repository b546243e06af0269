package com.torsatia.proto_taipas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Writes protobuf wire bytes by hand with CodedOutputStream and parses them with Taipas.Envelope.
 * This shows which field number feeds each getter. It also checks that unknown fields are skipped,
 * that a repeated field collects every copy, and that a truncated frame is rejected.
 */
public class TaipasTest {

    /**
     * Lets each message be written as a lambda over the output stream.
     */
    private interface Fields { void write(CodedOutputStream out) throws IOException; }

    /**
     * Returns the bare field bytes with no length prefix. The flush is needed because
     * CodedOutputStream buffers its writes.
     */
    private static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void trackingFrameIsRead() throws IOException {
        byte[] location = message(o -> { o.writeDouble(1, 41.5); o.writeDouble(2, -8.25); });
        // Tracker fields: 1 location, 2 activity enum, 3 paws, 4 battery. Transport fields: 1
        // RSSI, 2 spreading factor, 3 power.
        byte[] tracker = message(o -> { o.writeByteArray(1, location); o.writeEnum(2, 2); o.writeInt32(3, 120); o.writeInt32(4, 80); });
        byte[] transport = message(o -> { o.writeInt32(1, -97); o.writeInt32(2, 9); o.writeInt32(3, 14); });
        // Fields are written in the order 1, 2, 3, 9, 4. Field 9 is not one the parser reads, and
        // the asserts below show it is skipped without disturbing field 4.
        byte[] tracking = message(o -> {
            o.writeInt64(1, 1234567890123L);
            o.writeBytes(2, Timestamp.newBuilder().setSeconds(1700000000L).build().toByteString());
            o.writeByteArray(3, tracker);
            o.writeString(9, "skipped");
            o.writeByteArray(4, transport);
        });
        // Enum 1 is TRACKING. Field 2 appears twice, so the list holds two entries, and the empty
        // second one parses with no sub-messages set.
        Taipas.Envelope envelope = Taipas.Envelope.parseFrom(message(o -> { o.writeEnum(1, 1); o.writeByteArray(2, tracking); o.writeBytes(2, ByteString.EMPTY); }));

        assertEquals(Taipas.Envelope.Type.TRACKING, envelope.getTypeOf());
        assertEquals(2, envelope.getTrackingList().size());
        Taipas.Tracking t = envelope.getTrackingList().get(0);
        assertEquals(1234567890123L, t.torsaTiaId());
        assertEquals(1700000000L, t.getTimestamp().getSeconds());
        assertTrue(t.hasFindster() && t.torsaTia().hasVisibleLocation());
        assertEquals(41.5, t.torsaTia().getVisibleLocation().getLatitude(), 0);
        assertEquals(-8.25, t.torsaTia().getVisibleLocation().getLongitude(), 0);
        assertEquals(2, t.torsaTia().getActivityLevelValue());
        assertEquals(120, t.torsaTia().getPaws());
        assertEquals(80, t.torsaTia().getBatteryLevel());
        assertEquals(-97, t.getTransport().getRssi());
        assertEquals(9, t.getTransport().getSpreadingFactor());
        assertEquals(14, t.getTransport().getPower());
        Taipas.Tracking empty = envelope.getTrackingList().get(1);
        assertFalse(empty.hasFindster() || empty.hasTransport());
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void truncatedFrameIsRejected() throws IOException {
        // 0x12 is field 2, length-delimited ((2 << 3) | 2 = 18). It declares 5 bytes but only 1
        // follows, so parsing throws.
        Taipas.Envelope.parseFrom(new byte[]{0x12, 5, 8});
    }
}
