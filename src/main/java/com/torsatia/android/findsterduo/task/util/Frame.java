package com.torsatia.android.findsterduo.task.util;

/**
 * Base class for Frame types
 */
public abstract class Frame
{
    // frame tag
    private byte tag;
    // frame version
    private int version;

    // constructor
    public Frame(byte tag, int version)
    {
        // Subclasses pass the tag and version read from the first two bytes of their frame.
        this.tag = tag;
        this.version = version;
    }

    /**
     * Get tag
     *
     * @return tag
     */
    public byte getTag()
    {
        return tag;
    }

    /**
     * Get version
     *
     * @return version
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Get size of Frame
     *
     * @return size
     */
    public abstract int getSize();
}
