/*
 * Reads a block-based dictionary through a BlockStore. open reads block 0 into a DictReader
 * header, and most other methods ask that header which block or section to use. Lookups load two
 * TrieDictionary blocks on first use: indexBlock from the block numbered by getEntryCount and
 * dataBlock from the one numbered by getLimit. All lookups share one BlockSearcher, and each
 * method points it at the sections it needs through setIndex before searching. Entries are stored
 * as compressed blocks; they are expanded by a Decoder from the StreamProvider and fed as a tag
 * stream into a TagParser to build a MarkupNode tree.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.StyleMap;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.layout.StyleSheetReader;
import com.fenlerel.layout.TagStreamDecoder;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.engine.DictLoadException;
import com.fenlerel.msdict.parser.ByteDecoder;
import com.fenlerel.msdict.parser.ParserFactory;
import com.fenlerel.msdict.parser.TagParser;
import com.fenlerel.msdict.viewer.config.TransferCallback;
import com.fenlerel.util.Assert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class DictionaryReader {

	/**
	 * Parsed contents of block 0, set by open and cleared by close; many methods assert it is
	 * non-null before using it.
	 */
	private DictReader header = null;

	/** Delegate used to perform all disk i/o on behalf of this reader. */
	private BlockStore store = null;

	/** dictionary read from the index block of the dictionary */
	private TrieDictionary indexBlock = null;
	/** dictionary read from the data block of the dictionary */
	private TrieDictionary dataBlock = null;

	/**
	 * Style map filled by loadVariants and used for every parser built by decodeEntry and
	 * lookupVariants; it stays null until the first of those calls.
	 */
	private StyleMap variants = null;
	/** cursor used for reading from the different areas of the dictionary */
	private BlockSearcher cursor = null;

	/**
	 * Gives decodeEntry a new Decoder each time it decompresses an entry.
	 */
	public interface StreamProvider {

		/** Get a decoding agent, suitable for this dictionary. */
		public Decoder createDecoder();
	}

	private StreamProvider provider;

	/**
	 * Only stores the provider; nothing is read until open is called.
	 */
	public DictionaryReader(StreamProvider streamProvider) {

		provider = streamProvider;
	}

	public boolean hasExtendedIndex() {

		return (this.header.isSorted());
	}

	/**
	 * Get the encoding used by this dictionary.
	 * 
	 * @return Cp1252 when the dictionary names no encoding.
	 */
	public String getCharset() {

		// Every key, value and link conversion in this class goes through this method, so they all
		// use the same charset.
		String text = this.header.getCharsetName();

		return (text != null) ? text : "Cp1252";
	}

	public String getVersion() {

		return this.header.getVersion();
	}

	/**
	 * Get the description of the dictionary.
	 */
	public String getDescription() {

		return this.header.getAuthor();
	}

	public short getTypeId() {

		return this.header.getSortOrder();
	}

	public short getCodePage() {

		return this.header.getLookupMode();
	}

	public short getVariantCount() {

		return this.header.getCaseMode();
	}

	/**
	 * Parses the header's primary data with a new, empty StyleMap. Returns null when that data is
	 * empty and throws DictFormatException when feedAll returns true.
	 */
	public MarkupNode decodeAll(ByteDecoder options) throws DictFormatException {

		if (this.header.getPrimaryData().length == 0) {

			return null;
		}
		StyleMap sm = new StyleMap();
		TagParser parser = new TagParser(sm, options);
		TagStreamDecoder decoder = new TagStreamDecoder();
		decoder.setSink(parser);
		if (decoder.feedAll(this.header.getPrimaryData()))
			throw new DictFormatException();

		return parser.getRootNode();
	}

	public MarkupNode decodeDefault(ByteDecoder options) throws DictFormatException {

		return decodeWith(options, null);
	}

	public MarkupNode decodeWith(ByteDecoder options, StyleMap sm) throws DictFormatException {

		if (this.header.getSecondaryData().length == 0) {

			return null;
		}
		// Without a caller-supplied map, a map holding a single style for the a tag is built; its
		// numeric values are used as they stand.
		if (sm == null) {
			sm = new StyleMap();
			StyleProps sp = new StyleProps();
			sp.lineSpacing = 255L;
			sp.underline = 1;
			sp.flags = 8704;
			sm.put("a", sp);
		}
		TagParser parser = new TagParser(sm, options);
		TagStreamDecoder decoder = new TagStreamDecoder();
		decoder.setSink(parser);
		if (decoder.feedAll(this.header.getSecondaryData()))
			throw new DictFormatException();

		return parser.getRootNode();
	}

	/**
	 * start is a block number, and end is passed to decompress as its bound, so end must be at
	 * least 4 and less than that block's size. Variants are loaded first because the parser from
	 * factory styles the tree with them.
	 */
	public MarkupNode decodeEntry(int start, int end, ByteDecoder options,
			ParserFactory factory) throws IndexException, DictFormatException,
			IOException {

		if (this.variants == null) {

			// Throws IndexException if the style block cannot be made readable, before
			// loadVariants can assert on it.
			ensureBlock(this.header.getGroupCount());
			loadVariants();
		}
		ensureBlock(start);

		// The whole compressed block is read; decompression then stops at end.
		byte[] compressed = new byte[this.store.blockSize(start)];
		this.store.readBytes(start, 0, compressed);
		byte[] data = decompress(this.provider.createDecoder(), compressed, end);

		TagParser parser = factory.createParser(this.variants, options);
		TagStreamDecoder decoder = new TagStreamDecoder();
		decoder.setSink(parser);
		if (decoder.feedAll(data))
			throw new DictFormatException();

		return parser.getRootNode();
	}

	/**
	 * Must be called before the lookups, since they read this.header. Block 0 holds the header,
	 * and ensureBlock throws IndexException if that block cannot be loaded.
	 */
	public void open(BlockStore store) throws IndexException, IOException {

		this.store = store;
		ensureBlock(0);
		byte[] text = new byte[this.store.blockSize(0)];
		this.store.readBytes(0, 0, text);
		this.header = new DictReader(text);
	}

	/**
	 * Searches key in the main entry sections (decodeRange) and in the secondary sections
	 * (readRange), and returns null when neither has a match. With flag set and exactly one match
	 * in total, it decodes that entry directly and stores its main-index position in word.value.
	 * Otherwise it builds a list with one link per match. For example, byteCount 2 and wordCount 1
	 * give three items: main positions bytePos and bytePos+1, then the value locate returns for
	 * wordPos.
	 */
	public MarkupNode lookupVariants(byte[] key, boolean flag,
			ByteDecoder options, ParserFactory parserFactory,
			TransferCallback callback, AppConstants word) throws DictLoadException,
			IOException {

		Assert.assertTrue(this.header != null);
		// This runs even when variants are already loaded, so the lookup fails with IndexException
		// whenever the style block is not readable.
		ensureBlock(this.header.getGroupCount());
		if (this.variants == null) {
			loadVariants();
		}

		AppConstants bytePos = new AppConstants();
		AppConstants byteCount = new AppConstants();
		decodeRange(key, false, bytePos, byteCount);
		AppConstants wordPos = new AppConstants();
		AppConstants wordCount = new AppConstants();
		readRange(key, wordPos, wordCount);
		if ((byteCount.value == 0L) && (wordCount.value == 0L)) {
			return null;
		}
		AppConstants start = new AppConstants();
		AppConstants end = new AppConstants();

		// The callback receives both match counts before any entry is decoded.
		callback.onBytes(byteCount.value, wordCount.value);
		if (flag) {
			if (1L == byteCount.value && wordCount.value == 0L) {

				// a single match in the main index: show its entry directly
				seek((int) bytePos.value, start, end);
				word.value = bytePos.value;

				return decodeEntry((int) start.value, (int) end.value, options,
						parserFactory);
			}
			if (1L == wordCount.value && 0L == byteCount.value) {

				// a single match in the secondary index: show its entry directly
				bytePos.value = locate((int) wordPos.value);
				word.value = bytePos.value;
				seek((int) bytePos.value, start, end);

				return decodeEntry((int) start.value, (int) end.value, options,
						parserFactory);
			}
		}
		// For several matches, a tree is built by hand: a root opened as tag 0, named x-variants,
		// and styled with the body.x-variants style that loadVariants adds.
		TagParser parser = parserFactory.createParser(this.variants, options);
		parser.onTagOpen(0);
		String tag = "x-variants";
		parser.onTagData(0, tag.getBytes(), 0, tag.length());

		parser.getRootNode().setStyle(this.variants.get("body.x-variants"));

		// bytePos is the first matching main position, so this loop writes byteCount consecutive
		// positions.
		long maxBytes = bytePos.value + byteCount.value;
		while (bytePos.value < maxBytes) {

			writeVariant((int) bytePos.value, options, parser);
			bytePos.value += 1L;
		}
		long maxWords = wordPos.value + wordCount.value;
		while (wordPos.value < maxWords) {

			// Secondary positions are first turned into main-index values through locate, then
			// written like main matches.
			bytePos.value = locate((int) wordPos.value);
			writeVariant((int) bytePos.value, options, parser);
			wordPos.value += 1L;
		}
		parser.onTagClose(0);

		return parser.getRootNode();
	}

	/**
	 * When the header has no secondary sections, reports an empty range starting at 0. Otherwise
	 * dataBlock is read once from the block numbered by getLimit and kept until close, and
	 * scanFrom always runs with true.
	 */
	public void readRange(byte[] key, AppConstants idx, AppConstants count)
			throws DictLoadException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.header.getIndexes()) {

			count.value = 0L;
			idx.value = 0L;
			return;
		}
		if (null == this.dataBlock) {

			int limit = this.header.getLimit();
			ensureBlock(limit);
			byte[] indexData = new byte[this.store.blockSize(limit)];
			this.store.readBytes(limit, 0, indexData);
			this.dataBlock = new TrieDictionary(indexData);
		}
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		// The shared cursor is pointed at the sections again on every call, because other methods
		// leave it on different ones.
		this.cursor.setIndex(this.dataBlock, this.header.getIndexes());
		this.cursor.scanFrom(key, true, idx, count);
	}

	/**
	 * Gives decodeEntry the start block and end bound for a main-index position. It uses whatever
	 * indexBlock currently holds and does not load it.
	 */
	public void seek(int position, AppConstants idx, AppConstants count)
			throws IndexException, DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());
		this.cursor.locateEntry(position, idx, count, null, null);
	}

	/**
	 * Same lookup as seek, but over the forms sections and with no trie.
	 */
	public void locateForm(int position, AppConstants idx, AppConstants count)
			throws IndexException, DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(null, this.header.getForms());
		this.cursor.locateEntry(position, idx, count, null, null);
	}

	/**
	 * Loads indexBlock from the block numbered by getEntryCount on first use, then scans the main
	 * entry sections for key, passing isPos on to scanFrom.
	 */
	public void decodeRange(byte[] key, boolean isPos, AppConstants idx,
			AppConstants count) throws DictLoadException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.indexBlock) {

			int block = this.header.getEntryCount();
			ensureBlock(block);
			byte[] data = new byte[this.store.blockSize(block)];
			this.store.readBytes(block, 0, data);
			this.indexBlock = new TrieDictionary(data);
		}
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());
		this.cursor.scanFrom(key, isPos, idx, count);
	}

	/**
	 * Returns the part of the key before the first occurrence of the header's payload string. It
	 * returns null when there is no payload, when the key lacks it, or when the key starts with
	 * it. For example, key "abc|def" with payload "|" gives "abc".
	 */
	public String readPrefix(int position) throws IndexException,
			DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (this.header.getPayload() == null) {

			return null;
		}
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());

		String word = this.cursor.getKey(position, getCharset());
		String id = new String(this.header.getPayload(), getCharset());
		int where = word.indexOf(id);
		if (where > 0) {

			return word.substring(0, where);
		}

		return null;
	}

	/**
	 * Reads the value, not the key, stored for a main-index position.
	 */
	public String readText(int position) throws IndexException,
			DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());

		return this.cursor.getValue(position, getCharset());
	}

	/**
	 * Drops everything up to and including the first occurrence of the payload. For example,
	 * "abc|def" with payload "|" gives "def"; a key without the payload is returned whole.
	 */
	public String readWord(int position) throws IndexException,
			DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());
		String text = this.cursor.getKey(position, getCharset());
		if (this.header.getPayload() != null) {
			String payload = new String(this.header.getPayload(),
					getCharset());
			int where = text.indexOf(payload);
			if (where >= 0) {

				text = text.substring(where + payload.length());
			}
		}

		return text;
	}

	/**
	 * Reads a key from the forms sections, with no trie and no payload stripping.
	 */
	public String readRaw(int position) throws IndexException,
			DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(null, this.header.getForms());

		return this.cursor.getKey(position, getCharset());
	}

	/**
	 * Looks up the offset and last values for the position in the senses sections and wraps them
	 * in a RecordReader over the store.
	 */
	public BlockCursor readEntry(int position) throws IndexException,
			DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getSenses());
		AppConstants offset = new AppConstants();
		AppConstants last = new AppConstants();
		this.cursor.locateEntry(position, offset, last, null, null);

		return new RecordReader(this.store, (int) offset.value, (int) last.value);
	}

	/**
	 * Turns a secondary-index position into a packed value: the first result shifted into the high
	 * 16 bits plus the second result. For example, results 3 and 5 give (3 << 16) + 5 = 196613.
	 * The position must be below the secondary entry count, and dataBlock is used as it is,
	 * without loading.
	 */
	public int locate(int position) throws IndexException, DictFormatException,
			IOException {

		Assert.assertTrue(this.header != null);
		Assert.assertTrue(position < BlockSearcher.countEntries(this.header
				.getIndexes()));

		if (null == this.cursor) {
			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.dataBlock, this.header.getIndexes());
		AppConstants indexBlock = new AppConstants();
		AppConstants offsetIdx = new AppConstants();
		this.cursor.locateEntry(position, indexBlock, offsetIdx, null, null);

		return ((int) indexBlock.value << 16) + (int) offsetIdx.value;
	}

	public int getIndexSize() {

		Assert.assertTrue(this.header != null);

		// Counts main entries from the header's sections without touching the store.
		return BlockSearcher.countEntries(this.header.getEntries());
	}

	public boolean hasEntry(int idx) {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {

			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());

		return this.cursor.hasEntry(idx);
	}

	public String getName() {

		return (this.header.getTitle());
	}

	public boolean hasNextRange(AppConstants offset, AppConstants last) {

		return (this.header.readValueRange(offset, last));
	}

	public boolean hasRange(AppConstants offset, AppConstants last) {

		return (this.header.readKeyRange(offset, last));
	}

	/**
	 * Loads indexBlock and the cursor in the same way as decodeRange, so later reads can rely on
	 * them, then returns the header's main entry sections.
	 */
	public DictReader.Section[] getIndexEntries() throws DictLoadException,
			IOException {

		Assert.assertTrue(this.header != null);
		if (this.indexBlock == null) {

			int block = this.header.getEntryCount();
			ensureBlock(block);
			byte[] data = new byte[this.store.blockSize(block)];
			this.store.readBytes(block, 0, data);
			this.indexBlock = new TrieDictionary(data);
		}
		if (this.cursor == null) {
			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}

		return (this.header.getEntries());
	}

	public TrieDictionary getIndexBlock() {

		return this.indexBlock;
	}

	public int readCount(AppConstants count) {

		return (this.header.decodeSplit(count));
	}

	/**
	 * Text starts with a 3-byte prefix that gives the mode and a 16-bit limit. The decoder then
	 * fills 256-byte chunks until a call returns less than 256, and that last return value
	 * (negative counts as 0) is how many bytes of the final chunk are kept. For example, returns
	 * of 256, 256 and 40 give 2*256+40 = 552 bytes. A total of zero returns null.
	 */
	protected byte[] decompress(Decoder decoder, byte[] text, int to)
			throws DictFormatException {

		Assert.assertTrue((to >= 4) && (to < text.length));
		ByteArrayInputStream stream = new ByteArrayInputStream(text);
		// the mode is kept in the top three bits of the first byte
		byte mode = (byte) (stream.read() >> 5);
		Assert.assertTrue(mode != -1);
		// Bytes 1 and 2 form a big-endian value; for example, 0x01 0x2C gives 300.
		int limit = (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
		// Decoding input begins at offset 3, just past the prefix, and to is passed as the bound.
		decoder.init(text, 3, limit, mode, text, to);
		Vector list = new Vector();
		do {

			byte[] t = new byte[256];
			limit = decoder.decode(t);
			list.addElement(t);
		} while (limit >= 256);
		if (limit < 0) {

			limit = 0;
		}
		// Every chunk except the last is full, so the total is the number of full chunks times 256
		// plus the last count.
		int partial = (list.size() - 1) * 256 + limit;
		if (partial == 0) {
			return null;
		}
		byte[] result = new byte[partial];
		int written = 0;
		for (int i = 0; i < list.size() - 1; i++) {

			System.arraycopy((byte[]) list.elementAt(i), 0, result, written,
					256);
			written += 256;
		}
		System.arraycopy((byte[]) list.elementAt(list.size() - 1), 0, result,
				written, limit);
		
		try {

			stream.close();
		} catch (IOException ex) {
		}

		return result;
	}

	/**
	 * Asks the cursor to load, in the background, what the main position needs, and calls callback
	 * afterwards.
	 */
	public void scheduleRead(int position, Runnable callback) {

		Assert.assertTrue(this.header != null);
		if (null == this.cursor) {
			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());
		this.cursor.loadAsync(position, callback);
	}

	/**
	 * Throws IndexException unless the block ends up loaded. When it is not loaded and the store
	 * is not ready, evict is called for that block, and the loaded state is then checked again.
	 */
	public void ensureBlock(int position) throws IndexException {

		if (!this.store.isLoaded(position)) {

			if (!this.store.isReady()) {

				this.store.evict(position);
			}
			if (!this.store.isLoaded(position))
				throw new IndexException();
		}
	}

	public boolean isBlockLoaded(int position) {

		return (this.store.isLoaded(position));
	}

	/**
	 * Drops every reference so later lookups start from nothing; release is not called on the
	 * store here.
	 */
	public void close() {

		this.cursor = null;
		this.indexBlock = null;
		this.dataBlock = null;
		this.header = null;
		this.variants = null;
		this.store = null;
	}

	/**
	 * Builds variants from the style block by feeding 1000-byte reads into a StyleSheetReader
	 * until feedAll returns false, then adds fixed link, item and body styles for x-variants. When
	 * getGroupCount is 0 the map stays empty. variants is assigned before any reading, so callers
	 * that test it for null do not load it again.
	 */
	protected void loadVariants() throws IOException {

		this.variants = new StyleMap();
		if (this.header.getGroupCount() == 0) {

			return;
		}
		if (!this.store.isLoaded(this.header.getGroupCount())) {

			Assert.assertTrue(false);
		}
		byte[] data = new byte[1000];
		TagStreamDecoder decoder = new TagStreamDecoder();
		decoder.setSink(new StyleSheetReader(this.variants));
		int offset = 0;
		while (true) {

			// offset advances by the count that readBytes returns.
			int read = this.store.readBytes(this.header.getGroupCount(), offset, data);
			if (!decoder.feedAll(data))
				break;
			offset += read;
		}
		StyleProps defaultLink = new StyleProps();
		defaultLink.fontStyle = 2;
		defaultLink.bitFlags = 2;
		defaultLink.underline = 1;
		defaultLink.lineSpacing = 3563409L;
		defaultLink.flags = 8784;
		this.variants.put("a.x-variants", defaultLink);
		StyleProps variant = new StyleProps();
		variant.bottomMargin = 2;
		variant.padding = 2;
		variant.flags = 16384;
		this.variants.put("li.x-variants", variant);
		variant = new StyleProps();
		variant.bottomMargin = 2;
		variant.padding = 2;
		variant.rightMargin = 2;
		variant.topMargin = 2;
		variant.flags = 16384;
		this.variants.put("body.x-variants", variant);
	}

	/**
	 * Opens tag 9 and, inside it, tag 7, giving both the name x-variants through onTagData slot 0.
	 * Tag 7 also receives "?idx=" plus start through slot 1 (start 42 gives ?idx=42) and the
	 * main-index key at start as its text.
	 */
	protected void writeVariant(int start, ByteDecoder options,
			TagParser parser) throws IndexException, DictFormatException,
			IOException {

		parser.onTagOpen(9);
		byte[] tag = "x-variants".getBytes();
		parser.onTagData(0, tag, 0, tag.length);

		parser.onTagOpen(7);
		
		parser.onTagData(0, tag, 0, tag.length);
		byte[] link = ("?idx=" + String.valueOf(start)).getBytes(getCharset());
		parser.onTagData(1, link, 0, link.length);

		// The cursor is pointed back at the main entries, because locate leaves it on the
		// secondary sections.
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());
		
		parser.appendText(this.cursor.getKey(start, getCharset()));
		parser.onTagClose(7);
		parser.onTagClose(9);
	}

	/**
	 * Sequential reader over an entry's data, as returned by readEntry.
	 */
	public static interface BlockCursor {

		public int nextBlock() throws IndexException, DictFormatException,
				IOException;

		public int readInto(byte[] data, int required) throws IndexException,
				DictFormatException, IOException;

		public void reset();
	}

	/**
	 * Loads indexBlock if needed, then seeks pattern in the main entry sections, passing
	 * exactMatch on and writing the found position to idx.
	 */
	public boolean matchBytes(byte[] pattern, boolean exactMatch, AppConstants idx)
			throws DictLoadException, IOException {

		Assert.assertTrue(this.header != null);
		if (this.indexBlock == null) {

			int block = this.header.getEntryCount();
			ensureBlock(block);
			byte[] data = new byte[this.store.blockSize(block)];
			this.store.readBytes(block, 0, data);
			this.indexBlock = new TrieDictionary(data);
		}
		if (this.cursor == null) {
			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(this.indexBlock, this.header.getEntries());

		return (this.cursor.seekEntry(pattern, exactMatch, idx));
	}

	/**
	 * Seeks key in the forms sections with a new, empty TrieDictionary instead of a loaded block,
	 * and always asks for an exact match.
	 */
	public boolean matchWords(byte[] key, AppConstants idx) throws IndexException,
			DictFormatException, IOException {

		Assert.assertTrue(this.header != null);
		TrieDictionary d = new TrieDictionary();
		if (this.cursor == null) {
			this.cursor = new BlockSearcher();
			this.cursor.setReader(this.store);
		}
		this.cursor.setIndex(d, this.header.getForms());

		return (this.cursor.seekEntry(key, true, idx));
	}
}
