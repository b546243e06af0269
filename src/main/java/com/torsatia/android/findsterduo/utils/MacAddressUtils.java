package com.torsatia.android.findsterduo.utils;

public class MacAddressUtils {
    private MacAddressUtils() { }

    // v1 validation
    // Mac Address chunks: signature, offsets, vendor id, hardware id
    public static boolean validateV1Mac(String macAddr) {
        if (macAddr == null) return false;
        String[] chunks = macAddr.split(":");
        // Only the first four chunks are checked, so six or more chunks of any format pass if
        // those match.
        if (chunks.length < 6) return false;
        // signature isn't 0x01
        if (!chunks[0].equals("01")) return false;
        // offsets aren't one of the below values
        if (!chunks[1].equals("00") && !chunks[1].equals("01") && !chunks[1].equals("02") && !chunks[1].equals("03")) return false;
        // vendor id isn't one of the supported ones
        if (!chunks[2].equals("07") && !chunks[2].equals("06")) return false;
        // hardware id isn't of the supported versions
        if (!chunks[3].equals("02") && !chunks[3].equals("03")) return false;
        // all checks passed
        return true;
    }

    // New device validation
    public static boolean containsHWVersion(String macAddr, String validationId) {
        if (macAddr == null || validationId == null) return false;
        String[] chunks = macAddr.split(":");
        // New-format addresses have exactly 8 chunks, and the hardware version is in the third
        // chunk.
        if (chunks.length != 8) return false;
        return chunks[2].equals(validationId);
    }

    public static boolean isPetsDevice(String macAddr) {
        if (macAddr == null) return false;
        String[] chunks = macAddr.split(":");
        // The second chunk marks the product line: "03" for pets, and "01" or "02" for kids.
        if (chunks.length != 8) return false;
        return chunks[1].equals("03");
    }

    public static boolean isKidsDevice(String macAddr) {
        if (macAddr == null) return false;
        String[] chunks = macAddr.split(":");
        if (chunks.length != 8) return false;
        return chunks[1].equals("01") || chunks[1].equals("02");
    }

    /**
     * Only pets devices count as valid here, so kids devices and v1 addresses return false.
     */
    public static boolean isValidFindster(String macAddr) {
        return isPetsDevice(macAddr);
    }
}
