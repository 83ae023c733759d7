/*
 * Decodes byte windows into a shared text buffer with one stateful decoder, so a multibyte
 * character split across windows is completed by the next call until reset() is called.
 */
package com.fenlerel.msdict.parser;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes dictionary text in the charset named by the dictionary (e.g. "UTF-8", "Cp1252").
 */
public class FileParser implements ByteDecoder
{
    private final CharsetDecoder decoder;

    public FileParser(String charsetName)
    {
        decoder = Charset.forName(charsetName).newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public void decode(ByteSource src, TextBuffer out)
    {
        ByteBuffer in = ByteBuffer.wrap(src.buffer, src.offset, src.length);
        char[] chars = out.data();
        // Writes after the text already in the buffer, into the remaining capacity only.
        CharBuffer cb = CharBuffer.wrap(chars, out.length(), chars.length - out.length());
        out.limit = out.length();
        // With endOfInput false, a trailing incomplete sequence is left unconsumed, so src.end can
        // be smaller than the window length.
        decoder.decode(in, cb, false);
        src.end = in.position() - src.offset;
        out.setLength(cb.position());
    }

    @Override
    public void reset()
    {
        decoder.reset();
    }
}
