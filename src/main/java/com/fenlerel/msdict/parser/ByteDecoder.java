package com.fenlerel.msdict.parser;

/**
 * A stateful decoder from the dictionary's byte encoding to characters.
 */
public interface ByteDecoder
{
    /**
     * Decodes as many complete characters of {@code src} as possible, appends them
     * at {@code out.length()} and records in {@code src} how many bytes were used.
     */
    void decode(ByteSource src, TextBuffer out);

    /** Forgets any state left from earlier input. */
    void reset();
}
