package com.fenlerel.msdict.index;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.DecodeHandler;
import com.fenlerel.layout.TagStreamDecoder;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.engine.DictLoadException;
import com.fenlerel.util.Assert;

public class TrieDictionary
{
	int compareKeys(byte[] key1, byte[] key2, boolean removeEndLabels)
	{
		return compareRange(key1, 0, key1.length, key2, 0, key2.length, removeEndLabels);
	}
	
	
	public int compareKeysFull(byte[] key1, byte[] key2, boolean removeEndLabels,
			boolean compareNumbers)
	{
		return compareRangeFull(key1, 0, key1.length, key2, 0, key2.length,
				removeEndLabels, compareNumbers);
	}
	
	
	boolean matchesAnySection(byte[] key, byte[] terminalKey)
	{
		int sectionsVisited = 0;
		// Returns false at the first visited section that does not match, so true means every one
		// of the first sectionCount sections matched. An empty chain gives true.
		for (Section s = firstSection; s != null; s = s.next) {
			// Only visit the first sectionCount sections.
			sectionsVisited++;
			if (sectionsVisited > sectionCount)
				return true;

			boolean sectionMatched = matchesSection(s, key, terminalKey);
			if (!sectionMatched)
				return sectionMatched;
		}

		return true;
	}
	
	
	int flags;
	int sectionCount; 
	
	
	/**
	 * A fresh dictionary has one section with no runs, so every character weighs its own code.
	 */
	public TrieDictionary()
	{
		flags = 0;
		sectionCount = 1;
		addSection();
	}
	
	
	public TrieDictionary(byte[] serialized) throws DictLoadException
	{
		firstSection = lastSection = null;
		load(serialized);
	}
	
	
	/**
	 * Input starting with the magic holds binary tables; anything else, including input shorter
	 * than the magic, is decoded as a tag stream.
	 */
	public void load(byte[] serialized) throws DictLoadException
	{
		byte magic[] = { 'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S' };

		if (serialized.length < magic.length) {
			// No header: decode as a tag stream.
			parseSerialized(serialized);
			return;
		}

		for (int i = 0; i < magic.length; ++i)
			if (magic[i] != serialized[i]) {
				// No header: decode as a tag stream.
				parseSerialized(serialized);
				return;
			}

		// Binary tables follow the header.
		parseHeader(copyBytes(serialized, magic.length, serialized.length - magic.length));
	}

	
	/**
	 * Without a NUL the count runs to the end of the buffer.
	 */
	static int nulTerminatedLength(byte[] buf, int ofs)
	{
		int i;
		for (i = ofs; i < buf.length && buf[i] != 0; ++i)
			;

		return i - ofs;
	}

	
	static class KeyEntry
	{
	    public byte[] key = null;
	    public byte[] value = null;
	    public KeyEntry next = null;
	}
	
	
	/**
	 * A run of length characters starting at from, with weights starting at to and rising by one
	 * per character.
	 */
	static class CharRange
	{
	    public char from;
	    public long to;
	    public int length;
	    public CharRange next = null;
	}
	
	
	static class CharSubstitution
	{
	    public char from;
	    public char to;
	    public CharSubstitution next = null;
	}
	
	
	/**
	 * Holds entries sorted descending, runs sorted by from, and substitutions newest first.
	 */
	static class Section
	{
	    public KeyEntry keys = null;
	    public CharRange ranges = null;
	    public CharSubstitution substitutions = null;
	    public Section next = null;
	}
	
	
	Section firstSection;
	Section lastSection;
	
	
	/**
	 * Header fields are 16-bit big-endian. Bytes 0-1 hold sectionCount, 2-3 the number of sections
	 * to build, 4-5 the flags, and 6-7 the offset of the section thread table. Offsets count from
	 * the first byte after the magic.
	 */
	protected void parseHeader(byte[] serialized) throws DictFormatException
	{
		sectionCount = serialized[0];
		sectionCount <<= 8;
		sectionCount |= serialized[1] & 0xFF;

		int sectionsOfs = serialized[2];
		sectionsOfs <<= 8;
		sectionsOfs |= serialized[3] & 0xFF;

		flags = serialized[4] & 0xFF;
		flags <<= 8;
		flags |= serialized[5] & 0xFF;

		// Flag 8 is not supported.
		if ((flags & 8) != 0)
			throw new DictFormatException();

		int sectionThreadOfs = serialized[6] & 0xFF;
		sectionThreadOfs <<= 8;
		sectionThreadOfs |= serialized[7] & 0xFF;

		for (int i = 0; i < sectionsOfs; ++i) {
			addSection();

			if ((flags & 1) != 0) {
				// Text in parentheses is skipped when comparing.
				addSubstitution('(', ')');
			}

			// Offsets of the two subtables in the section are stored in an array.
			int secOfs = sectionThreadOfs + 4 * i;
			int entryTableOfs = serialized[secOfs] & 0xFF;
			entryTableOfs <<= 8;
			entryTableOfs |= serialized[secOfs + 1] & 0xFF;
			int rangeTableOfs = serialized[secOfs + 2] & 0xFF;
			rangeTableOfs <<= 8;
			rangeTableOfs |= serialized[secOfs + 3] & 0xFF;

			// Substitution character count.
			int ptr0 = entryTableOfs;
			int c;
			c = serialized[ptr0++] & 0xFF;
			c <<= 8;
			c |= serialized[ptr0++] & 0xFF;
				
			for (int j = 0; j < c; ++j) {
				char origChar;
				
				if ((flags & 0x20) != 0) {
					origChar = (char)(serialized[ptr0++] & 0xFF);
					origChar <<= 8;
					origChar |= (char)(serialized[ptr0++] & 0xFF);
				} else {
					origChar = (char)(serialized[ptr0++] & 0xFF);
				}

				int destHops = serialized[ptr0++] & 0xFF;
				destHops <<= 8;
				destHops |= serialized[ptr0++] & 0xFF;
				int destPtr = destHops;

				byte[] mappedBytes;
				// With flag 0x20 keys are read as UTF-8, so the entry key is re-encoded to match
				// the raw key bytes; 0xE9 becomes C3 A9.
				if ((flags & 0x20) != 0) {
					if (origChar < 0x80) {
						mappedBytes = new byte[] {(byte)origChar };
					}
					else if (origChar < 0x800) {
						mappedBytes = new byte[] {(byte)(0xC0 | (origChar >> 6)), (byte)(0x80 | (origChar & 0x3F)) };
					}
					else {
						mappedBytes = new byte[] { (byte)(0xE0 | (origChar >> 12)), (byte)(0x80 | ((origChar >> 6) & 0x3F)), (byte)(0x80 | (origChar & 0x3F)) };
					}
				} else {
					mappedBytes = new byte[] { (byte)origChar };
				}

				// Do not process entries for ( and ) (these are handled by the
				// substitution added above).
				if ((flags & 1) == 0 || (origChar != '(' && origChar != ')')) {
					// With flag 1 the parentheses must reach nextSignificantChar unchanged. An
					// entry for them would have the cursor replace them first, and the skip would
					// never start.
					addEntry(mappedBytes, copyBytes(serialized, destPtr, nulTerminatedLength(serialized, destPtr)));
				}
			}
				
			// Character weight table.
			int ptr = rangeTableOfs;
			// Sparse table. A list of (first char, count) runs names the characters that have
			// weights. Their weights are stored one after another at rangeTableOfs and indexed by
			// the running character total.
			if ((flags & 0x40) != 0) {
				// The run list sits right after the section thread table and is read from the same
				// offset for every section.
				int rangeThreadOfs = sectionThreadOfs + 4 * sectionsOfs;
				int threadPtr = rangeThreadOfs;
				
				int childOfs;
				childOfs = serialized[threadPtr++] & 0xFF;
				childOfs <<= 8;
				childOfs |= serialized[threadPtr++] & 0xFF;
			
				int rangePtr = childOfs;
				int rangeCount;
				rangeCount = serialized[rangePtr++] & 0xFF;
				rangeCount <<= 8;
				rangeCount |= serialized[rangePtr++] & 0xFF;


				int totalCharCount = 0;
				for (int j = 0; j < rangeCount; ++j) {
					char chr;
					chr = (char)(serialized[rangePtr++] & 0xFF);
					chr <<= 8;
					chr |= serialized[rangePtr++] & 0xFF;
					int chrCount;
					chrCount = serialized[rangePtr++] & 0xFF;
					chrCount <<= 8;
					chrCount |= serialized[rangePtr++] & 0xFF;
					
					for (int k = 0; k < chrCount; ++k, ++chr) {
						long weight = serialized[ptr + 2 * (totalCharCount + k)] & 0xFF;
						weight <<= 8;
						weight |= serialized[ptr + 2 * (totalCharCount + k) + 1] & 0xFF;
						addCharRange(chr, weight, 1);
					}
					
					totalCharCount += chrCount;
				}
			} else {
				// Dense table: one 2-byte weight per character from 0 to 0xFE, which addCharRange
				// merges into runs.
				for (int j = 0; j < 0xFF; ++j) {
					int weightPtr = ptr + 2 * j;
					long weight = serialized[weightPtr++] & 0xFF;
					weight <<= 8;
					weight |= serialized[weightPtr] & 0xFF;
					addCharRange((char)j, weight, 1);
				}
			}
		}
	}
	
	
	
	static class DictionaryLoader implements DecodeHandler
	{
		int depth;
		int blockType;
		TrieDictionary owner;
		KeyEntry entry;
		CharRange charRange;
		CharSubstitution substitution;
		
		public DictionaryLoader(TrieDictionary owner)
		{
			this.owner = owner; 
			depth = 0;
			
			entry = new KeyEntry();
			substitution = new CharSubstitution();
			charRange = new CharRange();
		}
		
		@Override
		public void onTagOpen(int tagNumber)
		{
			++depth;
			
			blockType = tagNumber;

			// The root must be at depth 1, sections at depth 2, and substitutions, entries and
			// ranges directly inside a section.
			switch (tagNumber) {
			case 0: //Root
				Assert.assertTrue(depth == 1);
				break;
			case 2: //Section
				Assert.assertTrue(depth == 2);
				owner.addSection();
				break;
			case 3: //Substitution
				Assert.assertTrue(depth == 3);
				break;
			case 6: // Entry
				entry.key = entry.value = null;
				Assert.assertTrue(depth == 3);
				break;
			case 9: // Range
				// A range without a length tag covers one character.
				charRange.length = 1;
				Assert.assertTrue(depth == 3);
				break;
			default:
				Assert.assertTrue(false);
			}
		}
		
		
		int readBigEndian(byte[] data, int offset, int length)
		{
			int res = 0;
			Assert.assertTrue(length <= 4);
			for (int i = offset, end = offset + length; i < end; ++i) {
				res <<= 8;
				res += data[i] & 0xFF;
			}

			return res;
		}
		
		
		@Override
		public void onTagData(int tagNumber, byte[] data, int offset, int length)
		{
			switch (blockType) {
			case 0: // root
			{
				if (1 == tagNumber) { // flags
					owner.flags = readBigEndian(data, offset, length);
				} else if (13 == tagNumber) { // sectionCount
					owner.sectionCount = readBigEndian(data, offset, length);
				} else
					throw new WrappedException(new DictFormatException());

				break;
			}

			case 3: // substitution
			{
				if (4 == tagNumber)
					substitution.from = (char)readBigEndian(data, offset, length);
				else if (5 == tagNumber)
					substitution.to = (char)readBigEndian(data, offset, length);
				else
					throw new WrappedException(new DictFormatException());

				break;
			}

			case 6: // entry
			{
				if (7 == tagNumber) {
					Assert.assertTrue(entry.key == null);
					entry.key = copyBytes(data, offset, length);
				} else if (8 == tagNumber) {
					Assert.assertTrue(entry.value == null);
					entry.value = copyBytes(data, offset, length);
				} else
					throw new WrappedException(new DictFormatException());

				break;
			}

			case 9: // range
			{
				if (10 == tagNumber)
					charRange.from = (char)readBigEndian(data, offset, length);
				else if (11 == tagNumber)
					charRange.to = readBigEndian(data, offset, length);
				else if (12 == tagNumber)
					charRange.length = readBigEndian(data, offset, length);
				else
					throw new WrappedException(new DictFormatException());

				break;
			}

			default:
				throw new WrappedException(new DictFormatException());
			}
		}

		
		@Override
		public void onText(byte[] data, int offset, int length)
		{
			Assert.assertTrue(false);
		}
		
		
		@Override
		public void onTagClose(int tagNumber)
		{
			try {
				--depth;

				switch (tagNumber) {
				case 3:
					owner.addSubstitution(substitution.from, substitution.to);
					break;

				case 6:
					// Entries, substitutions and ranges go to the newest section, so each must
					// close inside the section opened before it.
					owner.addEntry(entry.key, entry.value);
					entry.key = entry.value = null;
					break;

				case 9:
					owner.addCharRange(charRange.from, charRange.to, charRange.length);
					break;
				}
			} catch (DictLoadException ex) {
				throw new WrappedException(ex);
			}
		}

		/**
		 * Indexed by tag number, so the order must match the numbers. The second value is 1 for
		 * tags carrying data and 0 for containers.
		 */
		private static final TagStreamDecoder.TagInfo [] TAGS = {
			new TagStreamDecoder.TagInfo(0, 0), // Root
			new TagStreamDecoder.TagInfo(1, 1), // Flags
			new TagStreamDecoder.TagInfo(2, 0), // Section
			new TagStreamDecoder.TagInfo(3, 0), // Substitution
			new TagStreamDecoder.TagInfo(4, 1), // Substitution from
			new TagStreamDecoder.TagInfo(5, 1), // Substitution to
			new TagStreamDecoder.TagInfo(6, 0), // Entry
			new TagStreamDecoder.TagInfo(7, 1), // Entry key
			new TagStreamDecoder.TagInfo(8, 1), // Entry value
			new TagStreamDecoder.TagInfo(9, 0), // Range
			new TagStreamDecoder.TagInfo(10, 1), // Range from
			new TagStreamDecoder.TagInfo(11, 1), // Range to
			new TagStreamDecoder.TagInfo(12, 1), // Range length
			new TagStreamDecoder.TagInfo(13, 1) // Section count
		};

		@Override
		public TagStreamDecoder.TagInfo lookupTag(int tagNumber)
		{
			if (tagNumber >= TAGS.length)
				return null;
			
			return TAGS[tagNumber];
		}

	}

	
	void parseSerialized(byte[] serialized) throws DictLoadException
	{
		TagStreamDecoder decoder = new TagStreamDecoder();
		
		decoder.setSink(new DictionaryLoader(this));
		// Callbacks report load errors wrapped in WrappedException; the cause is rethrown here. A
		// true result from feedAll counts as a format error.
		try {
			if (decoder.feedAll(serialized))
				throw new DictFormatException();
		}
		catch (WrappedException ex)
		{
			throw ex.cause;
		}
	}

	
	void addSection()
	{
		Section s;
		
		if (lastSection == null) {
			Assert.assertTrue(firstSection == null);
			firstSection = s = new Section();
		}
		else {
			lastSection = lastSection.next = s = new Section();
		}

		lastSection = s;
	}
	
	
	void addEntry(byte[] key, byte[] value) throws DictFormatException
	{
		Assert.assertTrue(lastSection != null);

		KeyEntry prev = null;
		KeyEntry e = lastSection.keys;
		
		// Entries stay in descending compareBytes order, and a duplicate key is a format error.
		while (e != null) {
			int cmp = compareBytes(key, e.key);
			// 'key' goes before 'e' (entries are kept in descending order)
			if (cmp > 0) {
				break;
			}
			if (cmp == 0) {
				throw new DictFormatException();
			}

			prev = e;
			e = e.next;
		}

		KeyEntry newEntry = new KeyEntry();
		newEntry.next = e;
		newEntry.key = key;
		newEntry.value = value;

		if (prev == null) {
			lastSection.keys = newEntry;
		} else {
			prev.next = newEntry;
		}
	}
	
	
	/**
	 * Copy one byte sequence.
	 */
	static byte[] copyBytes(byte[] source, int start, int len)
	{
		byte[] dest = new byte[len];
		for (int i = 0; i < len; ++i)
			dest[i] = source[start + i];

		return dest;
	}
	
	
	/**
	 * Compare two byte sequences.
	 */
	static int compareBytes(byte[] one, byte[] two)
	{
		// Bytes compare unsigned; when one array is a prefix of the other, the shorter sorts
		// first.
		int minlen = one.length < two.length ? one.length : two.length;
		for (int i = 0; i < minlen; ++i) {
			int diff = (one[i] & 0xFF) - (two[i] & 0xFF);
			if (diff != 0)
				return diff;
		}

		return one.length - two.length;
	}
	
	
	/**
	 * Parse a UTF-8 sequence; invalid bytes are returned as Latin1 characters.
	 */
	public static int decodeUtf8Char(byte[] buf, int ofs, char[] out)
	{
		char[] longChar = new char[] {(char)0};

		// Returns 0 only at the end of the buffer; otherwise at least 1, never negative.
		if (ofs == buf.length) {
			return 0;
		}
			
		// Is the sign bit of this character set?
		if ((buf[ofs] & 0x80) == 0x80) {

			// Determine the number of additional bytes required to complete the
			// character.
			int addLen = 0;
			// Counts the 1 bits after the top bit: 0xC3 needs 1 more byte and 0xE2 needs 2.
			for (int i = 0; (buf[ofs] & (0x40 >> i)) != 0; ++i)
				++addLen;

			if (ofs + addLen + 1 > buf.length) {
				// reached the end of the buffer prematurely
				out[0] = (char)(buf[ofs] & 0xFF);
				return 1;
			}
			// Support sequences of up to three bytes (that can encode characters up
			// to 65535).
			else if (addLen == 0 || addLen > 2) {
				out[0] = (char)(buf[ofs] & 0xFF);
				return 1;
			}

			// Extract the value bits from the head byte.
			longChar[0] = (char)(0x7F >> addLen);
			longChar[0] &= buf[ofs];

			// Now extract the value bits from the tail bytes.
			for (int i = 1; i <= addLen; ++i) {
				// A malformed tail falls back to one Latin-1 byte, so the caller advances by one
				// byte only.
				if ((buf[ofs + i] & 0xC0) != 0x80) {
					out[0] = (char)(buf[ofs] & 0xFF);
					return 1;
				}

				longChar[0] <<= 6;
				longChar[0] |= buf[ofs + i] & 0x3F;
			}

			out[0] = longChar[0];
			return addLen + 1;
		}
		else {
			// Return this as an Latin1 character (Latin1 characters map to themselves in
			// Unicode).
			out[0] = (char)(buf[ofs] & 0xFF);
			return 1;
		}
	}
	
	
	/**
	 * Reads a key as characters, replacing the longest entry key at the current position with that
	 * entry's value. Returns 0 at the end.
	 */
	static class KeyCursor
	{
		public KeyCursor(KeyEntry firstEntry, byte[] buf, int ofs, int len,
				boolean decodeUtf8)
		{
		  data = buf;
		  pos = ofs;
		  end = ofs + len;
		  utf8 = decodeUtf8;
		  currentEntry = null;
		  this.firstEntry = firstEntry;
		}
		
		public char nextChar()
		{
			for (;;) {
				char[] outSz = new char[1];
				outSz[0] = 0;

				if (currentEntry == null) {
					if (pos == end)
						return 0; // We're at the end of the string.

					// Entries are kept in descending byte order, so when one key is a prefix of
					// another the longer one is tried first and wins. For example, "ab" sorts
					// above "a" because compareBytes ranks a prefix lower.
					for (currentEntry = firstEntry; currentEntry != null; currentEntry = currentEntry.next) {
						int match = matchEntry(currentEntry);
						if (match != 0) {
							pos += match;
							entryOffset = 0;
							break;
						}
					}

					if (currentEntry != null)
						// Restart the loop to read the first character from the
						// matched token's value.
						continue;

					// No matches.
					int sizeOfs = 1;
					outSz[0] = (char)(data[pos] & 0xFF);

					if (utf8) {
						sizeOfs = decodeUtf8Char(data, pos, outSz);
						if (sizeOfs < 0) {
							Assert.assertTrue(false);
							outSz[0] = (char)(data[pos] & 0xFF);
							sizeOfs = 1;
						}
					}

					pos += sizeOfs;

					return outSz[0];
				} else {
					// Replacement values are emitted as they are; their characters are not matched
					// against the entries again.
					if (entryOffset == currentEntry.value.length) {
						// We've reached the end of the current replacement value. Reset
						// the entry pointer and fetch a character from the input
						// string instead.
						currentEntry = null;
						continue;
					}

					// We're currently emitting characters of a replacement value.

					// First try to decode as a utf8 character.
					int sizeOfs = 1;
					outSz[0] = (char)(currentEntry.value[entryOffset] & 0xFF);

					if (utf8) {
						sizeOfs = decodeUtf8Char(currentEntry.value, entryOffset, outSz);
						if (sizeOfs < 0) {
							Assert.assertTrue(false);
							outSz[0] = (char)(currentEntry.value[entryOffset] & 0xFF);
							sizeOfs = 1;
						}
					}

					entryOffset += sizeOfs;

					return outSz[0];
				}
			}
		}

		
		int matchEntry(KeyEntry e)
		{
			// A zero return means no match, so an empty key could not be told apart from a miss.
			Assert.assertTrue(e.key != null && e.key.length > 0);
			Assert.assertTrue(e.value != null);

			int count = 0;
			for (int ptr = pos; ptr < end; ++ptr) {
				if (e.key.length == count) {
					// the key: is at the end of the key
					return count;
				}

				if (e.key[count] != data[ptr]) {
					// Keys don't match
					return 0;
				}

				++count;
			}

			// We've reached the end of the string and still haven't confirmed the
			// match
			if (count < e.key.length)
				return 0;

			return count;
		}
		
		
		byte[] data;
		int pos, end, entryOffset;
		KeyEntry currentEntry;
		KeyEntry firstEntry;

		boolean utf8;

	} // end of KeyCursor
	
	
	/**
	 * Returns the next character of the cursor, skipping every span that starts
	 * with a substitution's "from" character up to its "to" character.
	 */
	char nextSignificantChar(KeyCursor cursor, CharSubstitution substitutions)
	{
		boolean skipping = false;
		char skipUntil = 0;
		for (;;) {
			char c = cursor.nextChar();
			if (c >= 0xD800 && c <= 0xDFFF) {
				// Surrogates are not expected here.
				Assert.assertTrue(false);
				char low = cursor.nextChar();
				if (c <= 0xDBFF && low >= 0xDC00 && low <= 0xDFFF) {
					c = (char)(((c & 0x3FF) << 10) | (low & 0x3FF));
				} else {
					Assert.assertTrue(false);
				}
			}

			if (skipping) {
				// A key that ends inside an unclosed span ends here instead of looping.
				if (c == 0)
					return c;

				// The closing character is consumed too, so neither delimiter reaches the
				// comparison.
				if (c == skipUntil) {
					skipping = false;
					continue;
				}
			}

			// This also runs while skipping, so another opening character inside a skipped span
			// changes the character that ends it.
			for (CharSubstitution s = substitutions; s != null; s = s.next) {
				if (s.from == c) {
					skipping = true;
					skipUntil = s.to;
					break;
				}
			}

			if (!skipping)
				return c;
		}
	}
	
	
	/**
	 * Non-letters never match, not even with themselves. Cased letters outside the Greek block
	 * match regardless of case.
	 */
	protected boolean charsMatch(char c1, char c2)
	{
		// Handle the LATIN SMALL LIGATURE OE and LATIN CAPITAL LIGATURE OE
		// just like other latin characters.
		if (c1 == 0x0152 || c1 == 0x0153) {
			return c2 == 0x0152 || c2 == 0x0153;
		}

		if (c1 >= 0x0391 && c1 <= 0x03C9) {
			// For Greek letters, differences in case are ignored. Difference in
			// case is encoded as difference of 0x20.
			int d = c1 - c2;
			return (d < 0 ? -d : d) == 0x20;
		}

		if (Character.isUpperCase(c1) || Character.isLowerCase(c1)) {
			return (Character.isUpperCase(c2) || Character.isLowerCase(c2)) &&
					(Character.toLowerCase(c1) == Character.toLowerCase(c2)); 
		}

		return false;
	}
	
	
	void addCharRange(char from, long to, int count) 
	{
		Assert.assertTrue(lastSection != null);

		CharRange pred = null;
		CharRange succ = lastSection.ranges; 

		// Find the position in the range chain: succ is the first range that
		// starts at or after the end of the new one.
		while (succ != null && (from + count) > succ.from) {
			pred = succ;
			succ = succ.next;
		}

		// Runs merge only when both the characters and their weights continue. For example, (65,
		// weight 100, 1) followed by (66, 101, 1) becomes one run from 65 at weight 100 with
		// length 2.
		if (pred != null && pred.from + pred.length == from && pred.to + pred.length == to) {
			// Extend predecessor
			pred.length += count;

			if (succ != null &&
					pred.from + pred.length == succ.from &&
					pred.to + pred.length == succ.to)
			{
				// Merge predecessor and successor
				pred.length += succ.length;
				pred.next = succ.next;
			}

			return;
		} else if (succ != null && from + count == succ.from && count + to == succ.to) {
			// Merge the new range with the successor
			succ.length += count;
			succ.from = from;
			succ.to = to;
			return;
		} else {
			// New range that can't be merged with a neighbour
			CharRange r = new CharRange();
			r.next = succ;
			r.from = from;
			r.to = to;
			r.length = count;

			if (pred == null) {
				lastSection.ranges = r;
			} else {
				pred.next = r;
			}
		}
	}
	
	
	/**
	 * A second substitution with the same opening character in one section is a format error. New
	 * substitutions are prepended.
	 */
	void addSubstitution(char from, char to) throws DictFormatException
	{
		Assert.assertTrue(lastSection != null);

		for (CharSubstitution s = lastSection.substitutions; s != null; s = s.next) {
			if (s.from == from) 
				throw new DictFormatException();
		}

		CharSubstitution s = new CharSubstitution();
		s.from = from;
		s.to = to;
		s.next = lastSection.substitutions;

		lastSection.substitutions = s;
	}
	
	
	/**
	 * Recognises a key ending in "X, Y" where charsMatch accepts X and Y, and narrows ofs and sz
	 * to one of the two characters. For "a, A" it keeps "a" with sz 1, or "A" when flag 4 is set.
	 */
	boolean matchCommaPair(byte[] key, AppConstants ofs, AppConstants sz)
	{
		Assert.assertTrue((flags & 2) != 0);

		int c1ofs = (int)ofs.value, c2ofs;
		int sep1ofs, sep2ofs, c1size, c2size;
		c1size = c2size = 1;
		char[] sepRead = new char[1];
		char[] c1 = new char[1];
		char[] c2 = new char[1];
		
		if ((flags & 0x20) != 0) {
			int res;
			int pos;
			res = decodeUtf8Char(key, c1ofs, c1);
			
			// Bytes must follow the first character for the separator to fit.
			if (res >= sz.value)
				return false;
			pos = res;
			
			res = decodeUtf8Char(key, c1ofs + pos, sepRead);
			pos += res;
			// The separator must be a comma followed by a space.
			if (pos >= sz.value || sepRead[0] != ',')
				return false;
			
			res = decodeUtf8Char(key, c1ofs + pos, sepRead);
			pos += res;
			if (pos >= sz.value)
				return false;
			// In UTF-8 keys a no-break space (U+00A0) also counts as the space.
			if (sepRead[0] != ' ' && sepRead[0] != (char)0xA0)
				return false;
			
			c2ofs = c1ofs + pos;
			c2size = decodeUtf8Char(key, c2ofs, c2);
			
		} else {
			// A pair needs the character, the comma, the space and the second character.
			if (sz.value < 4)
				return false;
			c1[0] = (char)key[c1ofs];
			sep1ofs = c1ofs + c1size;
			if (key[sep1ofs] != ',')
				return false;
			
			sep2ofs = sep1ofs + 1;
			if (key[sep2ofs] != ' ')
				return false;
			
			c2ofs = sep2ofs + 1;
			c2[0] = (char)key[c2ofs];
		}

		// In single-byte keys this means sz is exactly 4.
		if (c2ofs + c2size != ofs.value + sz.value) {
			// The pair must end the key.
			return false;
		}

		if (!charsMatch(c1[0], c2[0])) {
			// The comma pair doesn't consist of matching characters.
			return false;
		}

		if ((flags & 4) != 0) {
			// Keep only the second character of the pair.
			ofs.value = c2ofs;
			sz.value = c2size;
		} else {
			// Keep only the first character of the pair.
			sz.value = 1;
			if ((flags & 0x20) != 0) {
				int res = decodeUtf8Char(key, (int)ofs.value, c1);
				sz.value = res;
			}
		}

		return true;
	}
	
	
	protected int compareAtSection(Section sec,
			         byte[] key1, int ofs1, int len1,
			         byte[] key2, int ofs2, int len2)
	{
		// Create cursors that map the key to characters once substitution is
		// applied.
		KeyCursor k1 = new KeyCursor(sec.keys, key1, ofs1, len1, (flags & 0x20) != 0);
		KeyCursor k2 = new KeyCursor(sec.keys, key2, ofs2, len2, (flags & 0x20) != 0);
		
		long w1 = 0;
		long w2 = 0;
		for (;;) {
			char c1, c2;
			c1 = nextSignificantChar(k1, sec.substitutions);
			c2 = nextSignificantChar(k2, sec.substitutions);

			// U+3005 (CJK ideographic iteration mark) takes the previous weight,
			// lowered by one.
			if (w1 != 0 && c1 == 0x3005) {
				w1 -= 1;
			}
			// U+30FC (KATAKANA-HIRAGANA PROLONGED SOUND MARK) takes the previous
			// weight, raised by one.
			else if (w1 != 0 && c1 == 0x30FC) {
				w1 += 1;
			}
			// Otherwise use the character's mapped weight.
			else {
				// Weights are doubled so the iteration and prolonged-sound marks, which step the
				// previous weight by one, fall between neighbouring characters. A character of
				// weight 10 gives 20, a following U+3005 gives 19 and U+30FC gives 21, while the
				// next character, weight 11, gives 22.
				w1 = lookupCharMapping(sec, c1) << 1;
			}

			if (w2 != 0 && c2 == 0x3005) {
				w2 -= 1;
			} else if (w2 != 0 && c2 == 0x30FC) {
				w2 += 1;
			} else {
				w2 = lookupCharMapping(sec, c2) << 1;
			}
			
			if (w1 != w2) {
				return (int) (w1 - w2);
			}
			
			// Reached only with equal weights. Char 0 marks the end of a key and, unless a range
			// remaps it, weighs 0, so both keys have ended here.
			if (w1 <= 0)
				break;

		}
		return 0;
	}
				
	
	int compareRange(byte[] key1, int ofs1, int len1,
			         byte[] key2, int ofs2, int len2,
			         boolean removeEndLabels)
	{
		return compareRangeFull(key1, ofs1, len1, key2, ofs2, len2, removeEndLabels, true);
	}
	
	
	int compareRangeFull(byte[] key1, int ofs1, int len1,
			byte[] key2, int ofs2, int len2,
			boolean removeEndLabels, boolean compareNumbers)
	{
		  AppConstants number1 = new AppConstants();
		  AppConstants number2 = new AppConstants();
		  AppConstants size = new AppConstants();
		  AppConstants offset = new AppConstants();

		  // Remove the leading dotted number or the trailing parenthesized
		  // number, respectively, and keep its value for each key.
		  if ((flags & 0x10) != 0) {
			  offset.value = ofs1;
			  size.value = len1;
			  parseDottedNumber(key1, offset, size, number1);
			  len1 = (int)size.value;
			  ofs1 = (int) offset.value;
			  offset.value = ofs2;
			  size.value = len2;
			  parseDottedNumber(key2, offset, size, number2);
			  len2 = (int)size.value;
			  ofs2 = (int) offset.value;
		  } else {
			  size.value = len1;
			  parseTrailingNumber(key1, ofs1, size, number1);
			  len1 = (int)size.value;
			  size.value = len2;
			  parseTrailingNumber(key2, ofs2, size, number2);
			  len2 = (int)size.value;
		  }

		  if ((flags & 2) != 0) {
			  size.value = len1;
			  
			  offset.value = ofs1;
			  	if (matchCommaPair(key1, offset, size)) {
			  		ofs1 = (int)offset.value;
			  		len1 = (int)size.value;
			  		
			  		// Discount the comma pair for sorting purposes.
			  		number1.value = -1;
			  	}
			  size.value = len2;
			  
			  offset.value = ofs2;
			  	if (matchCommaPair(key2, offset, size)) {
			  		ofs2 = (int)offset.value;
			  		len2 = (int)size.value;

			  		// Discount the comma pair for sorting purposes.
			  		number2.value = -1;
			  	}
		  }

		  int sectionsVisited = 0;

		  for (Section s = firstSection; s != null; s = s.next) {
			  // Only visit the first sectionCount sections.
			  if (!removeEndLabels) {
				  ++sectionsVisited;
				  if (sectionsVisited > sectionCount)
					  return 0;
			  }

			  int sectionRes = compareAtSection(s, key1, ofs1, len1, key2, ofs2, len2);
			  if (sectionRes != 0) {
				  return sectionRes;
			  }
		  }

		  // Numbers only break ties after every visited section compares equal. Keys without a
		  // number carry 1 and comma pairs carry -1, so "foo" sorts before "foo(2)".
		  if (compareNumbers)
			  return (int)(number1.value - number2.value);
		  
		  return 0;
	}
	
	
	/**
	 * Returns a character's position in the lexicographical order of the rules
	 * for the given section.
	 **/
	long lookupCharMapping(Section sec, char c)
	{
		for (CharRange r = sec.ranges; r != null; r = r.next) {
			// Are we past the interesting range?
			if (c < r.from) {
				break;
			}

			// A run from 'a' at weight 500 with length 26 gives 'c' the weight 502.
			if (c < r.from + r.length) {
				char offset = (char) (c - r.from);				
				return r.to + offset;
			}
		}

		// Characters outside every run weigh their own code. Because the chain is sorted, the scan
		// stops at the first run starting above c.
		return c;
	}

	
	protected boolean matchesSection(Section sec, byte[] srcKey, byte[] pattern)
	{
		// A pattern with more bytes than the key can never be its prefix.
		int len = srcKey.length;
		if (len < pattern.length)
			return false;

		// Create cursors that map the key to characters once substitution is
		// applied.
		KeyCursor k1 = new KeyCursor(sec.keys, pattern, 0, pattern.length, (flags & 0x20) != 0);
		KeyCursor k2 = new KeyCursor(sec.keys, srcKey, 0, srcKey.length, (flags & 0x20) != 0);		

		long w1 = 0;
		long w2 = 0;		
		// Succeeds once the pattern runs out, so this is a prefix test on weights, not on bytes.
		for (int i = 0, n = pattern.length; i < n; ++i) {
			char c1, c2;
			c1 = nextSignificantChar(k1, sec.substitutions);
			c2 = nextSignificantChar(k2, sec.substitutions);
			// The pattern ended.
			if (c1 == 0) {
				return true;
			}

			// U+3005 (CJK ideographic iteration mark) takes the previous weight,
			// lowered by one.
			if (w1 != 0 && c1 == 0x3005) {
				w1 -= 1;
			}
			// U+30FC (KATAKANA-HIRAGANA PROLONGED SOUND MARK) takes the previous
			// weight, raised by one.
			else if (w1 != 0 && c1 == 0x30FC) {
				w1 += 1;
			}
			// Otherwise use the character's mapped weight.
			else {
				w1 = lookupCharMapping(sec, c1) << 1;
			}

			if (w2 != 0 && c2 == 0x3005) {
				w2 -= 1;
			} else if (w2 != 0 && c2 == 0x30FC) {
				w2 += 1;
			} else {
				w2 = lookupCharMapping(sec, c2) << 1;
			}
			if (w1 != w2) {
				return false;
			}

			if (w1 <= 0)
				break;

		}

		return true;
	}


	/**
	 * If there's a terminal parenthesized number, truncate the key before it
	 * and store its value in number (1 otherwise).
	 */
	static void parseTrailingNumber(byte[] key, int ofsParam, AppConstants sz, AppConstants number)
	{
		int ofs = ofsParam;
		int end = (int) (ofs + sz.value);

		sz.value = 0;
		number.value = 1;
		int ptr = 0, num;
		for (ptr = ofs, num = end; ptr < end; ++ptr) {
			if (key[ptr] == '(') {
				num = ptr;
			}
		}

		// ptr equals end here, so this restores the full length, which failed parses below keep
		// along with number 1.
		sz.value = ptr - ofs;

		// Needs more than three bytes, a '(' and a ')' as the last byte; the last '(' is used.
		// "abc(12)" leaves size 3 with number 12, and "x(-3)" gives -3.
		if (sz.value > 3 && num < end && key[--ptr] == ')') {
			// This looks like a valid parenthesized number, get its value.
			int openParen = num;
			num += 1;

			boolean negative = false;
			if (key[num] == '-') {
				negative = true;
				num += 1;
			}
			
			if (num == ptr)
				return; // no number
			
			int result = 0;
			
			do {
				if (key[num] < '0' || key[num] > '9') {
					return; // not a digit
				}
				result *= 10;
				result += key[num] - '0';
			} while (++num < ptr);
			
			number.value = negative ? -result : result;
			sz.value = openParen - ofs;
		}
	}


	/**
	 * If there's a leading incomplete number / number segment, get the numeric
	 * value and remove the leading digits / digit segment.
	 */
	static void parseDottedNumber(byte[] key, AppConstants ofs, AppConstants sz, AppConstants number)
	{
		if (sz.value < 1) {
			// Nothing to read.
			return;
		}

		int ptr = (int) ofs.value;
		int end = (int) (ofs.value + sz.value);

		// "12.abc" moves ofs past the dot, leaving "abc" with number 12. Digits without a dot, as
		// in "12abc", leave the key whole with number 1. For an empty key number is not touched.
		number.value = 1;

		if (key[ptr] < '0' || key[ptr] > '9') {
			// not a digit
			return;
		}
		
		int result = key[ptr] - '0';
		++ptr;
		
		while (ptr < end) {
			if (key[ptr] == '.') {
				++ptr;
				// Successfully parsed a number segment
				ofs.value = ptr;
				sz.value = end - ptr;
				number.value = result;
				break;
			} else if (key[ptr] < '0' || key[ptr] > '9') {
				// not a digit
				break;
			}
			
			result *= 10;
			result += key[ptr] - '0';
			ptr += 1;
		}
	}
}
