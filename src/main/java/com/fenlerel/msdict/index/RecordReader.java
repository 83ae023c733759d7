/*
 * Streams one record's decoded bytes out of a BlockStore, starting at a block and offset and
 * moving on through the following blocks. readInto feeds raw chunks of up to 1024 bytes to a
 * TagStreamDecoder whose sink is this object. Decoded text arrives in onText and is copied into
 * the caller's buffer. lookupTag reports the record length, which nextBlock learns lazily by
 * probing.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.layout.DecodeHandler;
import com.fenlerel.layout.TagStreamDecoder;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.util.Assert;

import java.io.IOException;

public class RecordReader implements DecodeHandler, DictionaryReader.BlockCursor {

    private int recordIndex;
    private int recordOffset;
    private BlockStore source;
    private boolean finished;

    public RecordReader(BlockStore source, int rid, int startOffset) {
        this.source = source;
        readState.setSink(this);
        seek(rid, startOffset);
    }

    @Override
    public void onTagOpen(int tag) {
        Assert.assertTrue(false);
    }

    /**
     * The decoder reports the record length as the tag value; once it is set, it must not change
     * to another value.
     */
    @Override
    public TagStreamDecoder.TagInfo lookupTag(int tag) {
        Assert.assertTrue(recordLength < 0 || tag == recordLength);
        recordLength = tag;
        return null;
    }

    @Override
    public void onTagClose(int tag) { Assert.assertTrue(false); }
    @Override
    public void onTagData(int tag, byte[] buf, int offset, int len) { Assert.assertTrue(false); }

    /**
     * recordLength is kept, so a length learned before a seek survives it; finished is cleared and
     * the decoder restarts from scratch.
     */
    void seek(int rid, int offset) {
        recordIndex = rid;
        recordOffset = offset;
        finished = false;
        readState.reset();
    }

    private byte[] outBuffer;
    private int outPos;
    private int outLimit;

    @Override
    public void onText(byte[] text, int offset, int length) {
        Assert.assertTrue(outBuffer != null);
        Assert.assertTrue(outPos + length <= outLimit);
        // Text that arrives before any length was reported sets the length to 0, which stops
        // nextBlock from probing again.
        if (recordLength < 0) {
            recordLength = 0;
        }
        System.arraycopy(text, offset, outBuffer, outPos, length);
        outPos += length;
    }

    private TagStreamDecoder readState = new TagStreamDecoder();

    @Override
    public int nextBlock() throws IndexException, DictFormatException, IOException {
        if (recordLength < 0) {
            // The probe moves the position, so the position is saved here and restored after it. A
            // limit of 1 feeds at most one raw byte, which is enough for the decoder to report the
            // length.
            int _recordIndex = recordIndex;
            int _recordOffset = recordOffset;

            // probe one byte so the decoder reports the length, then rewind
            readInto(new byte[4], 1);
            seek(_recordIndex, _recordOffset);
        }

        return recordLength;
    }

    int recordLength = -1;

    @Override
    public int readInto(byte[] buf, int len) throws IndexException, DictFormatException, IOException {
        if (finished) {
            return 0;
        }
        outBuffer = buf; outPos = 0; outLimit = len;

        boolean rc = true;
        byte [] optBuffer = new byte[1024];
        for (;;) {
            // A missing block triggers evict when no load is running; if the block is still absent
            // afterwards, IndexException is thrown.
            if (!source.isLoaded(recordIndex)) {
                if (!source.isReady()) {
                    source.evict(recordIndex);
                }
                if (!source.isLoaded(recordIndex)) {
                    // download in progress at the moment
                    throw new IndexException();
                }
                if (outPos > 0) {
                    break;
                }
            }
            Assert.assertTrue(source.blockSize(recordIndex) >= recordOffset);
            if (source.blockSize(recordIndex) == recordOffset) {
                recordIndex++;
                recordOffset = 0;
                continue;
            }
            int actualLength = source.readBytes(recordIndex, recordOffset, optBuffer);
            if (actualLength < 0) {
                throw new DictFormatException();
            }
            // Raw input per pass is capped at the output space left: 1024 bytes read with 10 bytes
            // free feeds only 10. recordOffset then moves only past the bytes actually fed.
            if ((outLimit - outPos < actualLength)) {
                actualLength = outLimit - outPos;
            }
            rc = readState.feed(optBuffer, actualLength);
            // When feed returns false the reader is marked finished and recordOffset is not
            // advanced. This call returns what was written, and later calls return 0 until seek.
            if (!rc) {
                finished = true;
                break;
            }
            recordOffset += actualLength;
            if (outPos == outLimit) {
                break;
            }
        }
        return outPos;
    }

    @Override
    public void reset() {
        source = null;
        readState.setSink((com.fenlerel.layout.DecodeHandler) null);
        readState = null;
    }
}
