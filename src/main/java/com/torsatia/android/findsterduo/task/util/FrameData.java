package com.torsatia.android.findsterduo.task.util;

import java.util.Arrays;

/**
 * Data (activity) Frame type
 */
public class FrameData extends Frame
{
    // difference in epoch
    private int diff;
    // user data
    private byte[] userData;
    // paws
    private int paws;
    // raw activity field
    private int[] activityRaw;
    // activity resume field
    private int activityResume;

    // constructor
    public FrameData(byte[] data, int offset, FrameHeader header)
    {
        // Layout at offset: tag, version, diff as two bytes little-endian, then entrySize bytes of
        // user data.
        super((byte) byteAt(data, offset), byteAt(data, offset + 1));

        // get second bytes as diff field
        diff = (byteAt(data, offset + 2) | (byteAt(data, offset + 3) << 8));

        // get the rest as user data
        userData = new byte[header.getEntrySize()];
        // A truncated buffer copies only what is there; the rest of userData stays zero, e.g.
        // entrySize 8 with 5 bytes left leaves bytes 5..7 zero.
        int available = Math.min(userData.length, data.length - (offset + 4));
        // A negative offset copies nothing and leaves userData all zero.
        if (offset >= 0 && available > 0)
        {
            System.arraycopy(data, offset + 4, userData, 0, available);
        }

        // get paws
        paws = byteAt(userData, 0) | (byteAt(userData, 1) << 8);

        // get 5 user data bytes to unpack the 2 bit values field
        activityRaw = new int[5 * 4];
        // Bytes 2..6 of userData give 5 * 4 = 20 two-bit values; byte 7 is the resume field.
        int activityRawIdx = 0;

        // get activity resume field
        activityResume = byteAt(userData, 7);

        // unpack two bit values
        for (int i = 2; i < 7 && i < userData.length; i++)
        {
            // The byte is sign-extended here, but each mask keeps only bits inside the low byte,
            // so the results stay 0..3.
            int val = userData[i];

            // Most significant pair first: 0xB4 (10 11 01 00) unpacks to 2, 3, 1, 0.
            activityRaw[activityRawIdx] = (val & 0xC0) >> 6;
            activityRaw[activityRawIdx + 1] = (val & 0x30) >> 4;
            activityRaw[activityRawIdx + 2] = (val & 0x0C) >> 2;
            activityRaw[activityRawIdx + 3] = (val & 0x03);

            activityRawIdx += 4;
        }
    }

    /**
     * Out-of-range indexes read as 0, so short frames parse without throwing.
     */
    private static int byteAt(byte[] data, int index)
    {
        return (index >= 0 && index < data.length) ? (data[index] & 0xFF) : 0;
    }

    /**
     * Get difference in epoch
     *
     * @return diff
     */
    public int getDiff()
    {
        return diff;
    }

    /**
     * Get user data
     *
     * @return user data
     */
    public byte[] getUserData()
    {
        return userData;
    }

    /**
     * Get number of paws
     *
     * @return Number of paws
     */
    public int getPaws()
    {
        return paws;
    }

    /**
     * Get two bit values
     *
     * @return Two bit values
     */
    public int[] getActivityRaw()
    {
        return activityRaw;
    }

    /**
     * Get activity resume bit field
     *
     * @return 8 bit activity resume
     */
    public int getActivityResume()
    {
        return activityResume;
    }

    @Override
    public int getSize()
    {
        // Four header bytes (tag, version, two diff bytes) plus the user data; this does not
        // depend on how many bytes were really present.
        return userData.length + 4;
    }

    @Override
    public String toString()
    {
        return "FrameData" + " - diff: " + diff + ", paws: " + paws + ", raw: " +
                Arrays.toString(activityRaw) + ", resume: " + activityResume;
    }
}
