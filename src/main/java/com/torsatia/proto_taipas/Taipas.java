/*
 * Decodes tracking frames from raw bytes into small read-only objects, without generated message
 * classes. Envelope.parseFrom is the entry point. One shared loop reads each tag and passes its
 * field number to the message's read method. Each nested message arrives as a length-delimited
 * byte array and is parsed the same way into a fresh instance. Scalar fields missing from the
 * bytes keep their zero defaults, while missing nested messages stay null so the has methods can
 * report their absence.
 */
package com.torsatia.proto_taipas;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracking frames of the location web socket (proto3), read with protobuf's lite wire reader:
 * <pre>
 * Envelope { Type type_of = 1; repeated Tracking tracking = 2; }  enum Type { UNKNOWN = 0; TRACKING = 1; }
 * Tracking { int64 id = 1; google.protobuf.Timestamp timestamp = 2; TrackingFindster tracker = 3; Transport transport = 4; }
 * TrackingFindster { Location visible_location = 1; ActivityLevel activity_level = 2; int32 paws = 3; int32 battery_level = 4; }
 * Location { double latitude = 1; double longitude = 2; }
 * Transport { int32 rssi = 1; int32 spreading_factor = 2; int32 power = 3; }
 * </pre>
 * Unknown fields are skipped.
 */
public final class Taipas {

    private Taipas() {
    }

    /**
     * Base of every decoded type, which lets a single parse loop serve all of them.
     */
    private abstract static class Message {
        /** Reads field {@code number} and returns true, or returns false to skip it. */
        abstract boolean read(int number, CodedInputStream in) throws IOException;
    }

    private static <T extends Message> T parse(T message, byte[] data) throws InvalidProtocolBufferException {
        try {
            CodedInputStream in = CodedInputStream.newInstance(data);
            // readTag returns 0 at the end of the bytes. In each tag, the low three bits hold the
            // wire type (used by skipField) and the remaining bits hold the field number.
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                // skipField returns false on an end-group tag; reading then stops and whatever was
                // read so far is returned.
                if (!message.read(tag >>> 3, in) && !in.skipField(tag)) break;
            }
            return message;
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
    }

    public static final class Envelope extends Message {
        public enum Type { UNKNOWN, TRACKING, UNRECOGNIZED }

        private Type typeOf = Type.UNKNOWN;
        private final List<Tracking> tracking = new ArrayList<>();

        public static Envelope parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Envelope(), data);
        }

        @Override
        boolean read(int number, CodedInputStream in) throws IOException {
            switch (number) {
                case 1:
                    int type = in.readEnum();
                    // Wire value 0 maps to UNKNOWN and 1 to TRACKING. Any other number, negatives
                    // included, becomes UNRECOGNIZED instead of indexing into the array.
                    typeOf = type >= 0 && type < 2 ? Type.values()[type] : Type.UNRECOGNIZED;
                    return true;
                case 2:
                    // Each occurrence of field 2 appends one Tracking, keeping the order found in
                    // the bytes.
                    tracking.add(parse(new Tracking(), in.readByteArray()));
                    return true;
            }
            return false;
        }

        public Type getTypeOf() { return typeOf; }
        /**
         * Callers cannot modify this view, but it reflects the envelope's own list.
         */
        public List<Tracking> getTrackingList() { return Collections.unmodifiableList(tracking); }

        @Override
        public String toString() {
            // Prints only the number of tracking entries, not their contents.
            return "Envelope{type_of=" + typeOf + ", tracking=" + tracking.size() + "}";
        }
    }

    public static final class Tracking extends Message {
        private long id;
        /**
         * Starts as the empty default timestamp, so a frame without field 2 reports zero seconds
         * and nanos.
         */
        private Timestamp timestamp = Timestamp.getDefaultInstance();
        private TrackingFindster tracker;
        private Transport transport;

        @Override
        boolean read(int number, CodedInputStream in) throws IOException {
            switch (number) {
                case 1: id = in.readInt64(); return true;
                // Parsed by the protobuf library's own Timestamp. Here and for the nested messages
                // below, a later occurrence of a field replaces the earlier value.
                case 2: timestamp = Timestamp.parseFrom(in.readByteArray()); return true;
                case 3: tracker = parse(new TrackingFindster(), in.readByteArray()); return true;
                case 4: transport = parse(new Transport(), in.readByteArray()); return true;
            }
            return false;
        }

        public long torsaTiaId() { return id; }
        public Timestamp getTimestamp() { return timestamp; }
        public boolean hasFindster() { return tracker != null; }
        /**
         * When the field was absent, this returns a new all-default instance, so callers check
         * hasFindster first to tell a missing tracker from one holding zeros.
         */
        public TrackingFindster torsaTia() { return tracker != null ? tracker : new TrackingFindster(); }
        public boolean hasTransport() { return transport != null; }
        public Transport getTransport() { return transport != null ? transport : new Transport(); }
    }

    public static final class TrackingFindster extends Message {
        private Location visibleLocation;
        /**
         * Kept as the raw enum number, so values the app does not know still come through.
         */
        private int activityLevel;
        private int paws;
        private int batteryLevel;

        @Override
        boolean read(int number, CodedInputStream in) throws IOException {
            switch (number) {
                case 1: visibleLocation = parse(new Location(), in.readByteArray()); return true;
                case 2: activityLevel = in.readEnum(); return true;
                case 3: paws = in.readInt32(); return true;
                case 4: batteryLevel = in.readInt32(); return true;
            }
            return false;
        }

        public boolean hasVisibleLocation() { return visibleLocation != null; }
        public Location getVisibleLocation() { return visibleLocation != null ? visibleLocation : new Location(); }
        public int getActivityLevelValue() { return activityLevel; }
        public int getPaws() { return paws; }
        public int getBatteryLevel() { return batteryLevel; }
    }

    public static final class Location extends Message {
        private double latitude;
        private double longitude;

        @Override
        boolean read(int number, CodedInputStream in) throws IOException {
            switch (number) {
                case 1: latitude = in.readDouble(); return true;
                case 2: longitude = in.readDouble(); return true;
            }
            return false;
        }

        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
    }

    public static final class Transport extends Message {
        private int rssi;
        private int spreadingFactor;
        private int power;

        @Override
        boolean read(int number, CodedInputStream in) throws IOException {
            switch (number) {
                // readInt32 also decodes negative values, which the wire carries sign-extended as
                // ten-byte varints.
                case 1: rssi = in.readInt32(); return true;
                case 2: spreadingFactor = in.readInt32(); return true;
                case 3: power = in.readInt32(); return true;
            }
            return false;
        }

        public int getRssi() { return rssi; }
        public int getSpreadingFactor() { return spreadingFactor; }
        public int getPower() { return power; }
    }
}
