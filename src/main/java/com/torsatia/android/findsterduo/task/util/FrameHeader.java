package com.torsatia.android.findsterduo.task.util;

/**
 * Header Frame type
 */
public class FrameHeader extends Frame
{
    // epoch
    private long epoch;
    // number of entries
    private int numberOfEntries;
    // entry size
    private int entrySize;
    // flags
    private byte flags;
    // user information
    private byte[] userInfo;
    // battery state
    private int battery;

    // constructor
    public FrameHeader(byte[] data)
    {
        // Needs at least 16 bytes: 10 fixed bytes and 6 of user info, or an
        // ArrayIndexOutOfBoundsException is thrown.
        super(data[0], data[1] & 0xFF);

        // Little-endian 32-bit value; the OR is done in int, so a top byte of 0x80 or more gives a
        // negative epoch.
        epoch = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8) | ((data[4] & 0xFF) << 16) |
                ((data[5] & 0xFF) << 24);
        // Little-endian 16-bit count, range 0..65535.
        numberOfEntries = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
        // Unsigned, 0..255; FrameData uses it to size its user data.
        entrySize = data[8] & 0xFF;
        flags = data[9];

        userInfo = new byte[6];
        System.arraycopy(data, 10, userInfo, 0, userInfo.length);

        // The battery value is the first user info byte, read unsigned.
        battery = userInfo[0] & 0xFF;
    }

    /**
     * Get epoch (timestamp)
     *
     * @return epoch
     */
    public long getEpoch()
    {
        return epoch;
    }

    /**
     * Get number of entries
     *
     * @return Number of entries
     */
    public int getNumberOfEntries()
    {
        return numberOfEntries;
    }

    /**
     * Get entry size
     *
     * @return Entry size
     */
    public int getEntrySize()
    {
        return entrySize;
    }

    /**
     * Get flags
     *
     * @return Flags
     */
    public byte getFlags()
    {
        return flags;
    }

    /**
     * Get user information
     *
     * @return User information
     */
    public byte[] getUserInfo()
    {
        return userInfo;
    }

    /**
     * Get battery information
     *
     * @return Battery information
     */
    public int getBattery()
    {
        return battery;
    }

    @Override
    public int getSize()
    {
        // 10 fixed bytes plus 6 of user info, so always 16.
        return userInfo.length + 10;
    }

    @Override
    public String toString()
    {
        return "FrameHeader" + " - epoch: " + epoch + ", number entries: " + numberOfEntries +
                ", entry size: " + entrySize + ", battery: " + battery;
    }
}
