package com.fenlerel.msdict.parser;

/**
 * A character buffer filled by a {@link ByteDecoder}; {@code limit()} is the
 * length it had before the last decoding.
 */
public class TextBuffer
{
    private final char[] data;
    private int length;
    int limit;

    private TextBuffer(int capacity)
    {
        data = new char[capacity];
    }

    public static TextBuffer allocate(int capacity)
    {
        return new TextBuffer(capacity);
    }

    public char[] data()
    {
        return data;
    }

    public int length()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int limit()
    {
        return limit;
    }

    @Override
    public String toString()
    {
        return new String(data, 0, length);
    }
}
