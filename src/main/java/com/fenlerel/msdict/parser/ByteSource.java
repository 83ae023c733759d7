package com.fenlerel.msdict.parser;

/**
 * A window of bytes handed to a {@link ByteDecoder}; after decoding,
 * {@code getEnd() - getStart()} is the number of bytes used, counted from the window's start.
 */
public class ByteSource
{
    byte[] buffer;
    int offset;
    int length;
    int end;

    public void setBuffer(byte[] buffer, int offset, int length)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.end = 0;
    }

    public int getStart()
    {
        return 0;
    }

    public int getEnd()
    {
        return end;
    }
}
