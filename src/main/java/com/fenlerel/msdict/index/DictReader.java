/*
 * Parses a tag-stream encoded dictionary description into metadata, four Section tables and two
 * raw text blobs. The constructor hands the bytes to the inner RecordHandler, which a
 * TagStreamDecoder drives through onTagOpen, onTagData, onText and onTagClose callbacks. The
 * handler tracks nesting depth and a state byte to decide which field each tag's data fills.
 * Root-level data tags set metadata, list elements size the Section arrays, and item elements fill
 * one Section at a time at a running index. All results land in the reader's fields and are read
 * afterwards through accessors; format violations escape the constructor as DictFormatException.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.DecodeHandler;
import com.fenlerel.layout.TagStreamDecoder;
import com.fenlerel.layout.TagStreamDecoder.TagInfo;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.engine.DictLoadException;
import com.fenlerel.util.Assert;

import java.io.UnsupportedEncodingException;

/**
 * Holds the parsed results. Every field is written only while the constructor's parse runs, and
 * the array getters return the stored arrays themselves rather than copies.
 */
public class DictReader {
    /**
     * One item of a section list. offset and length come from an item's tags 10 and 11 as unsigned
     * values of at most two bytes, and data is a copy of the bytes of tag 12; fields left unset
     * stay 0 or null.
     */
    public static class Section
    {
        public int offset;
        public int length;
        public byte[] data;
    }

    private String title;
    private String author;
    private String charsetName;
    private String version;
    private byte sortOrder;
    private byte caseMode;
    private byte lookupMode;
    private byte indexFlagA;
    private byte indexFlagB;
    /**
     * Each of these four arrays stays null until the count tag 8 of its list element arrives. It
     * is then filled with empty Section objects, which item elements complete in order.
     */
    private Section[] entries;
    private Section[] indexes;
    private Section[] senses;
    private Section[] forms;
    private int entryCount;
    /**
     * Replaced by the value of root tag 23 when present; otherwise stays 65535.
     */
    private int limit = 65535;
    private int groupCount;
    /**
     * Concatenated text content of the depth-2 element with tag 2 (primary) or tag 3 (secondary);
     * null when that element is absent or had no text.
     */
    private byte[] primaryData;
    private byte[] secondaryData;
    /**
     * 0xFFFF marks this range, and the value range below, as absent. readKeyRange and
     * readValueRange test for it, so a value of 65535 read from the stream also counts as absent.
     */
    private int keyStart = 0xFFFF;
    private int keyEnd = 0xFFFF;
    private byte[] payload;
    private int valueStart = 0xFFFF;
    private int valueEnd = 0xFFFF;
    private boolean sorted;
    /**
     * Root tag 24 holds two numbers in one; decodeSplit separates them as the quotient and
     * remainder of division by 100.
     */
    private int packedSplit;
    
    
    /**
     * Descriptor table indexed by tag id, covering ids 0 to 30; each entry's first argument equals
     * its position, so lookupTag can index it directly by tag id.
     */
    protected static final TagInfo[] tokenTable =
    {
        new TagInfo(0, 0),
        new TagInfo(1, 1),
        new TagInfo(2, 0),
        new TagInfo(3, 0),
        new TagInfo(4, 1),
        new TagInfo(5, 1),
        new TagInfo(6, 1),
        new TagInfo(7, 0),
        new TagInfo(8, 1),
        new TagInfo(9, 0),
        new TagInfo(10, 1),
        new TagInfo(11, 1),
        new TagInfo(12, 1),
        new TagInfo(13, 1),
        new TagInfo(14, 1),
        new TagInfo(15, 1),
        new TagInfo(16, 1),
        new TagInfo(17, 1),
        new TagInfo(18, 1),
        new TagInfo(19, 1),
        new TagInfo(20, 1),
        new TagInfo(21, 0),
        new TagInfo(22, 0),
        new TagInfo(23, 1),
        new TagInfo(24, 1),
        new TagInfo(25, 1),
        new TagInfo(26, 1),
        new TagInfo(27, 0),
        new TagInfo(28, 1),
        new TagInfo(29, 1),
        new TagInfo(30, 1),
    };

    /**
     * Parsing happens entirely here: a fresh RecordHandler writes into this instance's fields, and
     * errors escape unchecked through sneakyThrow, so the constructor returns only after parse
     * accepted the stream.
     */
    public DictReader(@SuppressWarnings("hiding") byte[] data)
    {
        RecordHandler handler = new RecordHandler();
        handler.parse(data);
    }

    /**
     * Reads an unsigned big-endian value of at most two bytes, so results stay in 0..65535. For
     * bytes 0x01 0x2C the loop gives (0<<8)+1 = 1, then (1<<8)+44 = 300. A length of 0 yields 0.
     */
    protected static int readBigEndian(byte[] data, int offset, int length)
    {
        Assert.assertTrue(length <= 2);
        int result = 0;
        int end = offset + length;
        for (int i = offset; i < end; ++i)
        {
            // Masking with 0xFF stops a byte such as 0xFF from sign-extending to -1.
            result = (result<<8) + (data[i] & 0xFF);
        }
        return result;
    }

    /**
     * Returns packedSplit / 100 and, when stem is given, stores the remainder in it. For 1203 the
     * result is 12 and stem.value becomes 3; without tag 24 both are 0.
     */
    int decodeSplit(AppConstants stem)
    {
        if (stem != null)
            stem.value = packedSplit % 100;
        return packedSplit / 100;
    }
    
    /**
     * Masking turns the signed stored byte into 0..255, so a stored -1 comes back as 255;
     * getCaseMode and getLookupMode do the same.
     */
    public short getSortOrder()
    {
        return (short) (sortOrder & 0xFF);
    }

    /**
     * Reports tags 16 and 17 only when tag 16 set a value below 0xFFFF; otherwise it returns false
     * and leaves both outputs untouched. keyEnd is not tested, so it may still hold 0xFFFF.
     */
    boolean readKeyRange(AppConstants start, AppConstants end)
    {
        if (keyStart >= 0xFFFF)
            return false;
        start.value = keyStart;
        end.value = keyEnd;
        return true;
    }

    public short getCaseMode()
    {
        return (short) (caseMode & 0xFF);
    }

    /**
     * Same contract as readKeyRange, over root tags 28 and 29.
     */
    boolean readValueRange(AppConstants start, AppConstants end)
    {
        if (valueStart >= 0xFFFF)
            return false;
        start.value = valueStart;
        end.value = valueEnd;
        return true;
    }

    public short getLookupMode()
    {
        return (short) (lookupMode & 0xFF);
    }

    String getVersion()
    {
        return version;
    }

    String getTitle()
    {
        return title;
    }

    String getAuthor()
    {
        return author;
    }

    String getCharsetName()
    {
        return charsetName;
    }

    /**
     * Copy of root tag 30's bytes, or null when that tag is absent.
     */
    byte[] getPayload()
    {
        return payload;
    }

    Section[] getEntries()
    {
        return entries;
    }

    Section[] getSenses()
    {
        return senses;
    }

    Section[] getForms()
    {
        return forms;
    }

    protected Section[] getIndexes()
    {
        return indexes;
    }

    protected int getLimit()
    {
        return limit;
    }

    int getEntryCount()
    {
        return entryCount;
    }

    int getGroupCount()
    {
        return groupCount;
    }

    /**
     * True when root tag 20 held any nonzero value.
     */
    boolean isSorted()
    {
        return sorted;
    }

    byte[] getPrimaryData()
    {
        return primaryData;
    }

    byte[] getSecondaryData()
    {
        return secondaryData;
    }
    
    /**
     * Callback sink for TagStreamDecoder that writes straight into the enclosing reader's fields.
     * depth counts open elements with the root at 1, state says which kind of element is open,
     * index is the slot in the current Section array, and buffer gathers text for the primary or
     * secondary element. The callbacks declare no checked exceptions, so format errors travel as
     * WrappedException and parse unwraps them.
     */
    protected class RecordHandler implements DecodeHandler
    {
        private int depth;
        private int index;
        protected byte state;
        private byte[] buffer;

        @Override
        public void onTagOpen(@SuppressWarnings("hiding") int tag)
        {
            // depth is raised before the switch, so the root element is handled as depth 1 and its
            // direct children as depth 2.
            ++depth;
            switch (depth)
            {
                case 1:
                    // The stream must start with tag 0; any other root tag is a format error.
                    if (tag != 0)
                        throw new WrappedException(new DictFormatException());
                    state = RT_DICT;
                    break;
                case 2:
                    // Only six child tags change state. Any other child leaves state at RT_DICT,
                    // so its data tags at depth 2 match no branch in onTagData and are skipped.
                    switch (tag)
                    {
                        case 2:
                            state = RT_PRIMARY;
                            break;
                        case 3:
                            state = RT_SECONDARY;
                            break;
                        case 7:
                            // index restarts at 0 for each list, so item i fills slot i of its own
                            // array.
                            index = 0;
                            state = RT_ENTRIES;
                            break;
                        case 27:
                            index = 0;
                            state = RT_FORMS;
                            break;
                        case 21:
                            index = 0;
                            state = RT_SENSES;
                            break;
                        case 22:
                            index = 0;
                            state = RT_INDEXES;
                            break;
                    }
                    break;
                case 3:
                    switch (tag)
                    {
                        // Primary or secondary elements nested one level down are rejected.
                        case 2:
                        case 3:
                            throw new WrappedException(new DictFormatException());
                        // Tag 9 marks one item of the open list, and the item state tells
                        // onTagData and onTagClose which array it belongs to. Tag 9 outside a list
                        // element fails the assertion.
                        case 9:
                            switch (state)
                            {
                                case RT_ENTRIES:
                                    state = RT_ENTRY;
                                    break;
                                case RT_FORMS:
                                    state = RT_FORM;
                                    break;
                                case RT_SENSES:
                                    state = RT_SENSE;
                                    break;
                                case RT_INDEXES:
                                    state = RT_INDEX;
                                    break;
                                default:
                                    Assert.assertTrue(false);
                                    break;
                            }
                    }
                    break;
            }
        }

        @Override
        public void onTagData(
                @SuppressWarnings("hiding") int tag,
                @SuppressWarnings("hiding") byte[] data,
                @SuppressWarnings("hiding") int offset,
                @SuppressWarnings("hiding") int dataLength)
        {
            if (1 == depth && RT_DICT == state)
            {
                // Attributes of the root element; tags not listed fall to the default case and are
                // ignored.
                switch (tag)
                {
                    case 1:
                        // The title is decoded as UTF-8 and asserted to appear once. Charset,
                        // version and author below are decoded as ASCII with the same
                        // single-appearance assertion.
                        Assert.assertTrue(null == title);
                        try {
							title = new String(data, offset, dataLength, "utf-8");
						} catch (UnsupportedEncodingException e) {
							// UnsupportedEncodingException is checked, so it is rethrown as an
							// unchecked IllegalArgumentException carrying its text.
							throw new IllegalArgumentException(e.toString());
						}
                        break;
                    case 4:
                        // Single-byte settings are asserted to be exactly one byte long.
                        Assert.assertTrue(1 == dataLength);
                        sortOrder = data[0];
                        break;
                    case 5:
                        Assert.assertTrue(1 == dataLength);
                        caseMode = data[0];
                        break;
                    case 6:
                        Assert.assertTrue(1 == dataLength);
                        lookupMode = data[0];
                        break;
                    case 13:
                        // Counts and range bounds all go through readBigEndian, so each is
                        // unsigned and at most two bytes.
                        entryCount = readBigEndian(data, offset, dataLength);
                        break;
                    case 14:
                        groupCount = readBigEndian(data, offset, dataLength);
                        break;
                    case 16:
                    	keyStart = readBigEndian(data, offset, dataLength);
                        break;
                    case 17:
                    	keyEnd = readBigEndian(data, offset, dataLength);
                        break;
                    case 15:
                        Assert.assertTrue(charsetName == null);
                        try {
							charsetName = new String(data, offset, dataLength, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
                        break;
                    case 18:
                        Assert.assertTrue(version == null);
                        try {
							version = new String(data, offset, dataLength, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
                        break;
                    case 19:
                        Assert.assertTrue(author == null);
                        try {
							author = new String(data, offset, dataLength, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
                        break;
                    case 20:
                        sorted = readBigEndian(data, offset, dataLength) != 0;
                        break;
                    case 25:
                        Assert.assertTrue(1 == dataLength);
                        indexFlagA = data[0];
                        break;
                    case 26:
                        Assert.assertTrue(1 == dataLength);
                        indexFlagB = data[0];
                        break;
                    case 23:
                    	limit = readBigEndian(data,offset,dataLength);
                        break;
                    case 24:
                    	packedSplit = readBigEndian(data, offset, dataLength);
                        break;
                    case 28:
                    	valueStart = readBigEndian(data, offset, dataLength);
                        break;
                    case 29:
                    	valueEnd = readBigEndian(data, offset, dataLength);
                        break;
                    case 30:
                        Assert.assertTrue(payload == null);
                        // Copies exactly dataLength bytes starting at offset, so the payload no
                        // longer depends on the decoder's array.
                        payload = new byte[dataLength];
                        System.arraycopy(data, offset, payload, 0, dataLength);
                        break;
                    default:
                        break;
                }
            }
            else if (2 == depth && RT_ENTRIES == state)
            {
                switch (tag)
                {
                    // Tag 8 inside a list gives the item count. The array is sized from it and
                    // every slot pre-filled, so item tags can set fields directly; a second tag 8
                    // fails the null assertion.
                    case 8:
                        Assert.assertTrue(entries == null);
                        entries = new Section[readBigEndian(data,offset,dataLength)];
                        // This local index shadows the handler's index field, so filling the array
                        // from the end leaves the item cursor untouched.
                        int index = entries.length;
                        while (0 != index)
                        {
                            --index;
                            entries[index] = new Section();
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (2 == depth && RT_SENSES == state)
            {
                switch (tag)
                {
                    case 8:
                        Assert.assertTrue(null == senses);
                        // Same sizing as for entries; the loop variable is again local.
                        senses = new Section[readBigEndian(data,offset,dataLength)];
                        for (int index = 0; index < senses.length; ++index)
                        {
                            senses[index] = new Section();
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (2 == depth && RT_FORMS == state)
            {
                switch (tag)
                {
                    case 8:
                        Assert.assertTrue(forms == null);
                        forms = new Section[readBigEndian(data,offset,dataLength)];
                        for (int index = 0; index < forms.length; ++index)
                        {
                            forms[index] = new Section();
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (2 == depth && RT_INDEXES == state)
            {
                switch (tag)
                {
                    case 8:
                        Assert.assertTrue(indexes == null);
                        indexes = new Section[readBigEndian(data,offset,dataLength)];
                        for (int index = 0; index < indexes.length; ++index)
                        {
                            indexes[index] = new Section();
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (3 == depth && RT_ENTRY == state)
            {
                switch (tag)
                {
                    // Item attributes go to the slot at the handler's current index; sectionAt
                    // rejects items that come before the count tag or beyond the declared count.
                    case 10:
                    	sectionAt(entries).offset = readBigEndian(data,offset,dataLength);
                        break;
                    case 11:
                    	sectionAt(entries).length = readBigEndian(data,offset,dataLength);
                        break;
                    case 12:
                        // Entry data is asserted to arrive once per item before being copied out
                        // of the decoder's array.
                        Assert.assertTrue(null == sectionAt(entries).data);
                        sectionAt(entries).data = new byte[dataLength];
                        System.arraycopy(data, offset, sectionAt(entries).data, 0, dataLength);
                        break;
                    default:
                        break;
                }
            }
            else if (3 == depth && RT_SENSE == state)
            {
                switch (tag)
                {
                    case 10:
                        sectionAt(senses).offset = readBigEndian(data,offset,dataLength);
                        break;
                    case 11:
                        sectionAt(senses).length = readBigEndian(data,offset,dataLength);
                        break;
                    case 12:
                        sectionAt(senses).data = new byte[dataLength];
                        System.arraycopy(data, offset, sectionAt(senses).data, 0, dataLength);
                        break;
                    default:
                        break;
                }
            }
            else if (3 == depth && RT_FORM == state)
            {
                switch (tag)
                {
                    case 10:
                        sectionAt(forms).offset = readBigEndian(data,offset,dataLength);
                        break;
                    case 11:
                        sectionAt(forms).length = readBigEndian(data,offset,dataLength);
                        break;
                    case 12:
                        sectionAt(forms).data = new byte[dataLength];
                        System.arraycopy(data, offset, sectionAt(forms).data, 0, dataLength);
                        break;
                    default:
                        break;
                }
            }
            else if (3 == depth && RT_INDEX == state)
            {
                switch (tag)
                {
                    case 10:
                        sectionAt(indexes).offset = readBigEndian(data,offset,dataLength);
                        break;
                    case 11:
                        sectionAt(indexes).length = readBigEndian(data,offset,dataLength);
                        break;
                    case 12:
                        sectionAt(indexes).data = new byte[dataLength];
                        System.arraycopy(data, offset, sectionAt(indexes).data, 0, dataLength);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Returns the slot at the current item index. A null array (no count tag yet) or an index
         * outside 0..length-1 becomes a wrapped DictFormatException; with a count of 2, the third
         * item has index 2 and is rejected.
         */
        private Section sectionAt(Section[] sections)
        {
            if (sections == null || index < 0 || index >= sections.length)
                throw new WrappedException(new DictFormatException());
            return sections[index];
        }

        void parse(@SuppressWarnings("hiding") byte[] data)
        {
            try
            {
                // Depth, state and buffer start clean; the reader's fields are then written as
                // tags arrive.
                depth = 0;
                state = RT_IDLE;
                buffer = null;
                TagStreamDecoder decoder = new TagStreamDecoder();
                decoder.setSink((DecodeHandler) this);
                try
                {
                    // A true result from feedAll is treated as a format error. So is ending in any
                    // state but RT_DICT, such as an empty stream that never opened the root and
                    // left state at RT_IDLE.
                    if (decoder.feedAll(data))
                        throw new DictFormatException();
                    if (state != RT_DICT)
                        throw new DictFormatException();
                }
                catch (WrappedException e)
                {
                    try
                    {
                        // rethrow re-raises the exception carried by the wrapper; format errors
                        // pass on, and a load error is asserted never to occur here.
                        e.rethrow();
                    }
                    catch (DictFormatException exc)
                    {
                        throw exc;
                    }
                    catch (DictLoadException exc)
                    {
                        Assert.assertTrue(false);
                    }
                }
                // Drops any leftover text once the stream has been fed.
                buffer = null;
            }
            catch (Throwable thrown)
            {
                // Every throwable, checked or not, leaves through sneakyThrow, so neither parse
                // nor the constructor needs a throws clause.
                throw sneakyThrow(thrown);
            }
        }

        // rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            // The cast to T is erased at run time, so the original throwable is thrown unchanged.
            // The RuntimeException return type only lets callers write throw sneakyThrow(...) for
            // flow analysis.
            throw (T) thrown;
        }

        @Override
        public void onText(
                @SuppressWarnings("hiding") byte[] data,
                @SuppressWarnings("hiding") int offset,
                @SuppressWarnings("hiding") int length)
        {
            // Text is kept only while a primary or secondary element is open, including text of
            // deeper elements inside it, since those leave state unchanged.
            switch (state)
            {
                case RT_PRIMARY:
                case RT_SECONDARY:
                    // Each chunk grows the buffer by copying into a fresh array: 10 buffered bytes
                    // plus a 5-byte chunk give a 15-byte array, with the chunk at positions
                    // 10..14.
                    int oldSize = (null == buffer) ? 0 : buffer.length;
                    byte[] buffer2 = new byte[oldSize + length];
                    if (0 != oldSize)
                        System.arraycopy(buffer, 0, buffer2, 0, oldSize);
                    System.arraycopy(data, offset, buffer2, oldSize, length);
                    buffer = buffer2;
                    break;
                default:
                    // text outside the primary and secondary sections is ignored
                    break;
            }
        }

        @Override
        public void onTagClose(@SuppressWarnings("hiding") int tag)
        {
            // depth drops first, so it now names the level of the closing element's parent: 1 when
            // a root child closes, 2 when an item closes.
            --depth;
            switch (depth)
            {
                case 1:
                    switch (state)
                    {
                        case RT_PRIMARY:
                            // The finished text moves into the reader and buffer is cleared so the
                            // other blob starts empty; each blob is asserted to appear once.
                            Assert.assertTrue(null == primaryData);
                            primaryData = buffer;
                            buffer = null;
                            break;
                        case RT_SECONDARY:
                            Assert.assertTrue(null == secondaryData);
                            secondaryData = buffer;
                            buffer = null;
                            break;
                        default:
                            break;
                    }
                    // Closing any root child returns to RT_DICT, so root attributes after it are
                    // read again.
                    state = RT_DICT;
                    break;
                case 2:
                    switch (state)
                    {
                        case RT_ENTRY:
                            state = RT_ENTRIES;
                            break;
                        case RT_FORM:
                            state = RT_FORMS;
                            break;
                        case RT_SENSE:
                            state = RT_SENSES;
                            break;
                        case RT_INDEX:
                            state = RT_INDEXES;
                            break;
                        default:
                            // Closing any other depth-3 element does not advance the item index.
                            return;
                    }
                    // Advancing after each item makes the next item fill the next array slot.
                    ++index;
                    break;
            }
        }

        @Override
        public TagInfo lookupTag(int tag)
        {
            // Ids past the table, 31 and up, get null.
            return (tag < tokenTable.length) ? tokenTable[tag] : null;
        }

        // parser states
        private static final byte RT_IDLE = 0;
        /**
         * RT_DICT is the only state parse accepts once the stream ends.
         */
        private static final byte RT_DICT = 1;
        private static final byte RT_PRIMARY = 2;
        private static final byte RT_SECONDARY = 3;
        private static final byte RT_ENTRIES = 4;
        private static final byte RT_ENTRY = 5;
        private static final byte RT_FORMS = 10;
        private static final byte RT_FORM = 11;
        private static final byte RT_SENSES = 6;
        private static final byte RT_SENSE = 7;
        private static final byte RT_INDEXES = 8;
        private static final byte RT_INDEX = 9;
        
    }
}
