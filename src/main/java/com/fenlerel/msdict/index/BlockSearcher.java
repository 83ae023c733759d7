package com.fenlerel.msdict.index;

import com.fenlerel.AppConstants;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.util.Assert;

import java.io.IOException;

/**
 * Implements searching throughout the blocks of the dictionary.
 * 
 */
class BlockSearcher {
    /** Information about all the blocks of this dictionary */
    private DictReader.Section[] blocks;
    /** Key comparator driving the search. */
    private TrieDictionary comparator;
    /** Storage of blocks. */
    private BlockStore reader;
    /** The contents of the block that is currently loaded. */
    private byte[] buffer;
    /** The offset of the block that is currently loaded. */
    private int loadedPage;
    /** The length of the block that is currently loaded. */
    private int bufferLength;

    /**
     * Returns the total number of entries in the given range of blocks.
     */
    protected static int countEntries(DictReader.Section[] blocks) {
        // Sums every block given, so an empty array gives 0.
        int total = 0;
        for (int i = 0; i < blocks.length; i++)
            total += blocks[i].length;
        return total;
    }

    /**
     * Finds the number of the block that holds the given entry.
     */
    protected static int findBlock(DictReader.Section[] blocks, int entry,
            AppConstants entryInBlock) {
        // Walks the blocks and subtracts each block's size from the entry number until it falls
        // inside one. For example, with sizes 10 and 5, entry 12 gives the second block's offset
        // and 2 within it.
        for (int i = 0; i < blocks.length; i++) {
            if (entry < blocks[i].length) {
                if (entryInBlock != null)
                    entryInBlock.value = entry;
                return blocks[i].offset;
            }
            entry -= blocks[i].length;
        }

        // Reached only when the entry number is at least the total of all block sizes.
        Assert.assertTrue(false); // entry out of range
        return -1;
    }

    /**
     * Parses the given entry and determines the bounds of the key and value
     * segments.
     * 
     * @param buf Buffer holding the entry contents.
     * @param offset Offset of the entry in the buffer.
     * @param length Length of the entry in the buffer.
     * @param keyOffset Any entries set to non‐null will be set to the position
     *            of the key segment in the buffer, that might be different than
     *            <code>offset</code>.
     * @param keyLength Any entries set to non‐null will be set to the length of
     *            the key segment in the buffer, that might be different than
     *            <code>length</code>.
     * @param valueOffset Any entries set to non‐null will be set to the
     *            position of the value segment, that might be different than
     *            <code>offset</code>.
     * @param valueLength Any entries set to non‐null will be set to the length
     *            of the value segment, that might be different than
     *            <code>length</code>.
     */
    protected static void parseBounds(byte[] buf, int offset, int length,
            AppConstants keyOffset, AppConstants keyLength,
            AppConstants valueOffset, AppConstants valueLength) {

        int keyOff;
        int keyLen;
        int valueOff;
        int valueLen;

        // An entry that starts with a zero byte holds its key length in the next byte, then the
        // key, then the value. For example, 0,3,a,b,c,x,y gives a 3-byte key at offset+2 and a
        // 2-byte value at offset+5. Any other entry is used whole as both key and value.
        if (length > 1 && buf[offset] == 0) {
            keyOff = offset + 2;
            // Masked so the length reads as 0 to 255 rather than a negative byte.
            keyLen = buf[offset + 1] & 255;
            Assert.assertTrue(length >= 2 + keyLen);
            valueOff = keyOff + keyLen;
            valueLen = length - 2 - keyLen;
        } else {
            keyOff = offset;
            keyLen = length;
            valueOff = offset;
            valueLen = length;
        }

        if (keyOffset != null)
            keyOffset.value = keyOff;

        if (keyLength != null)
            keyLength.value = keyLen;

        if (valueOffset != null)
            valueOffset.value = valueOff;

        if (valueLength != null)
            valueLength.value = valueLen;
    }

    /**
     * Finds the first dictionary key that matches the given key. The first
     * block that can hold the key is selected and its entries are searched by
     * bisection.
     * 
     * @param key Key being looked for
     * @param partialMatch <code>true</code> if partial match counts as
     *            reference to a single entry; <code>false</code> if only a full
     *            entry match is valid.
     * @param startNum Upon successful completion its value is set to the number
     *            of entry, relative to the first dictionary entry, where the
     *            first matching item is found. If partial key is specified and
     *            there are entries matching the key, this value will point to
     *            the first of them.
     * @return <code>true</code> if a matching entry is found.
     * @exception IndexException The block that may hold the key could not be
     *                loaded.
     */
    protected boolean seekEntry(final byte[] key, final boolean partialMatch,
            AppConstants startNum) throws IndexException, DictFormatException,
            IOException {
        // Find the first block that can potentially store this key: skip the
        // blocks that only have smaller keys
        startNum.value = 0;
        int block = -1;
        int blockEntries = 0;

        // Picks the first block whose boundary key is not smaller than the key. Skipped blocks add
        // their sizes to startNum, so it ends up counting entries from the start of the
        // dictionary.
        for (int i = 0; i < blocks.length; i++) {
            if (comparator.compareKeys(key, blocks[i].data, partialMatch) <= 0) {
                // Found the first index block to possibly store this key
                block = blocks[i].offset;
                blockEntries = blocks[i].length;
                ensureLoaded(block);
                break;
            }
            startNum.value += blocks[i].length;
        }

        if (block == -1)
            return false; // all blocks hold only smaller keys
        AppConstants keyOffset = new AppConstants();
        AppConstants keyLength = new AppConstants();

        int start = 0;
        int end = blockEntries - 1;
        // A block with no entries cannot be bisected.
        Assert.assertTrue(end >= 0);
        int idx = end;
        int cmp = -1;

        // Moving end to idx rather than idx - 1 keeps an entry that is greater than the key as a
        // candidate. The loop always ends, because idx is below end whenever start is below end.
        while (true) {
            idx = (start + end) / 2;
            readEntry(block, idx, null, null, keyOffset, keyLength);
            parseBounds(buffer, (int) keyOffset.value, (int) keyLength.value,
                    keyOffset, keyLength, null, null);

            cmp = comparator.compareRange(key, 0, key.length, buffer,
                    (int) keyOffset.value, (int) keyLength.value, partialMatch);

            if (cmp == 0)
                break;

            if (start == end) {
                Assert.assertTrue(idx == start);
                break;
            }

            if (cmp > 0) {
                start = idx + 1;
                Assert.assertTrue(end >= start);
            } else
                end = idx;
        }

        boolean found = cmp == 0;
        // This is added even when nothing matched, so startNum then points at the place where the
        // search stopped.
        startNum.value += idx; // counts all the entries leading to the
        // matching one

        if (cmp == 0) {
            // move backwards until first matching entry is found
            while (idx != 0) {
                idx--;
                readEntry(block, idx, null, null, keyOffset, keyLength);
                parseBounds(buffer, (int) keyOffset.value,
                        (int) keyLength.value, keyOffset, keyLength, null, null);

                cmp = comparator.compareRange(key, 0, key.length, buffer,
                        (int) keyOffset.value, (int) keyLength.value,
                        partialMatch);
                if (cmp == 0)
                    startNum.value--;
                else
                    break;
            }
        } else if (partialMatch) {
            // The retry first resets startNum and then recomputes it. found stays false whatever
            // the retry returns.
            seekEntry(key, false, startNum);
        }
        return found;
    }

    /**
     * Initializes the searcher with the given comparator and blocks.
     */
    void setIndex(TrieDictionary comparator, DictReader.Section[] blocks) {
        this.comparator = comparator;
        this.blocks = blocks;
    }

    void setReader(BlockStore reader) {
        this.reader = reader;
        this.blocks = null;
        // Clears blocks, so setIndex must be called before the next search. loadedPage is what
        // readEntry checks before it reuses the buffer.
        loadedPage = 65535;
    }

    /**
     * Ensures that the given block is available in the block storage.
     * 
     * @param block Offset of the block.
     * @exception IndexException The block could not be loaded.
     */
    protected void ensureLoaded(int block) throws IndexException {
        // If the block is still missing after the evict attempt, the caller gets an
        // IndexException.
        if (!reader.isLoaded(block)) {
            if (!reader.isReady())
                reader.evict(block);
            if (!reader.isLoaded(block))
                throw new IndexException();
        }
    }

    /**
     * Gets helpful information about a given entry in a block.
     * 
     * @param block The offset of the block where the entry resides.
     * @param entry Number of the entry within the block.
     * @param keyValuePointers If non‐<code>null</code> it receives the first
     *            header word of the entry.
     * @param keyValueOffsets If non‐<code>null</code> it receives the second
     *            header word of the entry.
     * @param keyValueAbsoluteOffs If non‐<code>null</code> it receives the
     *            position of the entry data in the buffer.
     * @param keyValueAbsoluteLengths If non‐<code>null</code> it receives the
     *            length of the entry data.
     */
    protected void readEntry(final int block, final int entry,
            AppConstants keyValuePointers, AppConstants keyValueOffsets,
            AppConstants keyValueAbsoluteOffs,
            AppConstants keyValueAbsoluteLengths) throws IndexException,
            DictFormatException, IOException {

        // The buffer is shared and is overwritten whenever a different block is read. Offsets
        // returned earlier are only valid until then.
        if (block != loadedPage) {
            ensureLoaded(block);
            if (buffer == null)
                buffer = new byte[65535];
            bufferLength = reader.readBytes(block, 0, buffer);
            loadedPage = block;
        }

        // get number of entries in the block
        if (bufferLength < 2)
            throw new DictFormatException();
        // The block starts with a big-endian 2-byte entry count. For example, bytes 1,2 give 258.
        int entries = (buffer[0] & 255) << 8 | (buffer[1] & 255);

        if (entries <= entry)
            throw new DictFormatException();

        // each entry header holds three big-endian 2-byte words; the third
        // one is the offset of the entry data after all the headers
        int itemHeader = 2 + entry * 6;
        Assert.assertTrue(itemHeader < bufferLength);
        int keyOffs = (buffer[itemHeader++] & (255)) << 8
                | (buffer[itemHeader++] & (255));
        if (keyValuePointers != null)
            keyValuePointers.value = keyOffs;

        int dataOffs = (buffer[itemHeader++] & (255)) << 8
                | (buffer[itemHeader++] & (255));
        if (keyValueOffsets != null)
            keyValueOffsets.value = dataOffs;

        int dataStart = (buffer[itemHeader++] & (255)) << 8
                | (buffer[itemHeader++] & (255));

        // The data offsets in the headers count from the end of the header area. With 3 entries
        // the headers take 20 bytes, so a data offset of 5 becomes 25.
        int headerSize = 2 + entries * 6;
        int valueStart = dataStart + headerSize;
        Assert.assertTrue(valueStart <= bufferLength);
        if (keyValueAbsoluteOffs != null)
            keyValueAbsoluteOffs.value = valueStart;

        int dataEnd;

        // After the six reads, itemHeader points at the next entry's header, and +4 is that
        // header's third word. The last entry runs to the end of the block.
        if (entry + 1 == entries)
            dataEnd = bufferLength;
        else
            // the data of this entry ends where the next entry's data starts
            dataEnd = ((buffer[itemHeader + 4] & 255) << 8
                    | (buffer[itemHeader + 5] & 255)) + headerSize;

        if (keyValueAbsoluteLengths != null)
            keyValueAbsoluteLengths.value = dataEnd - valueStart;

    }

    /**
     * Locates the entry with the given number and gets its block into the
     * buffer for processing.
     */
    protected void locateEntry(int entryNum, AppConstants keyValuePointers,
            AppConstants keyValueOffsets, AppConstants keyValueAbsoluteOffs,
            AppConstants keyValueAbsoluteLengths) throws IndexException,
            DictFormatException, IOException {
        AppConstants entry = new AppConstants();
        int block = findBlock(blocks, entryNum, entry);
        Assert.assertTrue(block >= 0);
        readEntry(block, (int) entry.value, keyValuePointers, keyValueOffsets,
                keyValueAbsoluteOffs, keyValueAbsoluteLengths);
    }

    /**
     * Gets the offset of the block that holds data from the given entry.
     */
    private int locateBlock(int entryNum) {
        AppConstants entry = new AppConstants();

        int block = findBlock(blocks, entryNum, entry);
        Assert.assertTrue(block >= 0);
        return block;
    }

    /**
     * Tests if the block holding the given entry is loaded.
     */
    public boolean hasEntry(int entry) {
        // Only checks; the block is never loaded here.
        int block = locateBlock(entry);
        return reader.isLoaded(block);
    }

    /**
     * Gets the key of the specified entry, decoded with the given encoding.
     */
    public String getKey(int entry, String encoding) throws IndexException,
            DictFormatException, IOException {
        AppConstants entryStart = new AppConstants();
        AppConstants entryLength = new AppConstants();

        locateEntry(entry, null, null, entryStart, entryLength);
        parseBounds(buffer, (int) entryStart.value, (int) entryLength.value,
                null, null, entryStart, entryLength);

        return new String(buffer, (int) entryStart.value,
                (int) entryLength.value, encoding);
    }

    /**
     * Gets the value for a given entry in the on‐disk storage, decoded with
     * the given encoding.
     */
    public String getValue(int entryNum, String encoding) throws IndexException,
            DictFormatException, IOException {
        AppConstants entryStart = new AppConstants();
        AppConstants entryLength = new AppConstants();
        locateEntry(entryNum, null, null, entryStart, entryLength);
        parseBounds(buffer, (int) entryStart.value, (int) entryLength.value,
                entryStart, entryLength, null, null);

        return new String(buffer, (int) entryStart.value,
                (int) entryLength.value, encoding);
    }

    /**
     * Starts async loading of the block that stores the given dictionary
     * entry.
     */
    public void loadAsync(int entry, Runnable callback) {
        int block = locateBlock(entry);
        // The callback is handed on only when a prefetch is requested.
        if (!reader.isReady())
            reader.prefetch(block, callback);
    }

    /**
     * Reads the range of dictionary entries starting at the first one that
     * matches the given key. The scan is continued until an entry is found
     * that doesn't match.
     * 
     * @param matchFirst A field that receives the number of the first
     *            matching entry.
     * @param matchEnd A field that receives the number of matching entries.
     */
    protected void scanFrom(byte[] match, boolean partial,
            AppConstants matchFirst, AppConstants matchEnd)
            throws IndexException, DictFormatException, IOException {
        // If there is no match, the count is 0 and matchFirst holds whatever seekEntry left in it.
        if (!seekEntry(match, partial, matchFirst)) {
            matchEnd.value = 0;
            return;
        }

        int entries = countEntries(blocks);
        int itemNum = (int) matchFirst.value;
        AppConstants itemStart = new AppConstants();
        AppConstants itemLength = new AppConstants();

        // Uses global entry numbers, so the scan can continue across block boundaries. It stops at
        // the first entry that does not match, or at the end of the dictionary.
        for (; itemNum < entries; itemNum++) {
            int block = findBlock(blocks, itemNum, itemStart);
            Assert.assertTrue(block >= 0);
            readEntry(block, (int) itemStart.value, null, null, itemStart,
                    itemLength);
            parseBounds(buffer, (int) itemStart.value, (int) itemLength.value,
                    itemStart, itemLength, null, null);
            int cmp = comparator.compareRange(match, 0, match.length, buffer,
                    (int) itemStart.value, (int) itemLength.value, partial);
            if (cmp != 0)
                break;
        }

        // For example, a first match at 40 and a stop at 43 give 3 matches.
        matchEnd.value = (itemNum - matchFirst.value);
    }

}
