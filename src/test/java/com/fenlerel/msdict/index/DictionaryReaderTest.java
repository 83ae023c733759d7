package com.fenlerel.msdict.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.index.storage.FileRecordSource;
import com.fenlerel.msdict.parser.FileParser;
import com.fenlerel.msdict.parser.ParserFactoryImpl;
import com.fenlerel.msdict.viewer.config.TransferCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs E1-E4 on the sample dictionary (tools/mkdict.py), through DictionaryReader (the parser reads android.os.Build). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // engine code only: the app class is not needed
public class DictionaryReaderTest {

    private DictionaryReader reader;

    @Before
    public void openSample() throws Exception {
        // The reader makes its decoders through this factory, so each call gets a new
        // InflatingDecoder.
        reader = new DictionaryReader(InflatingDecoder::new);
        reader.open(new FileRecordSource(new File(getClass().getResource("/sample.dict").toURI())));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * seek yields the block and offset of the article, and decodeEntry parses it from there.
     */
    private MarkupNode article(int index) throws Exception {
        AppConstants block = new AppConstants();
        AppConstants offset = new AppConstants();
        reader.seek(index, block, offset);
        return reader.decodeEntry((int) block.value, (int) offset.value, new FileParser("UTF-8"), new ParserFactoryImpl());
    }

    private static MarkupNode find(MarkupNode root, String tag) {
        // Returns the first node from root on, in getNextNode order, that has the tag, or null.
        for (MarkupNode n = root; n != null; n = n.getNextNode()) {
            if (tag.equals(n.getTagName())) return n;
        }
        return null;
    }

    @Test
    public void readsHeader() {
        assertEquals("Sample Dictionary", reader.getName());
        assertEquals("UTF-8", reader.getCharset());
        assertEquals(6, reader.getIndexSize());
        assertEquals(9, reader.getTypeId());
    }

    @Test
    public void looksUpWords() throws Exception {
        AppConstants idx = new AppConstants();
        assertTrue(reader.matchBytes(utf8("cherry"), true, idx));
        assertEquals(3, idx.value);
        assertEquals("cherry", reader.readWord(3));
        // the first collation level folds case; the full comparison does not
        assertTrue(reader.matchBytes(utf8("CHERRY"), false, idx));
        assertEquals(3, idx.value);
        assertFalse(reader.matchBytes(utf8("CHERRY"), true, idx));
        // a miss gives the nearest position
        assertFalse(reader.matchBytes(utf8("kiwi"), false, idx));
        // kiwi sorts between cherry (3) and pear (4), so the miss lands on 4.
        assertEquals(4, idx.value);
    }

    @Test
    public void listsVariants() throws Exception {
        TransferCallback callback = (TransferCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransferCallback.class}, (proxy, method, args) -> null);
        // -1 until a single match sets the article index, as pear does below.
        AppConstants word = new AppConstants(-1);
        MarkupNode list = reader.lookupVariants(utf8("apple"), true, new FileParser("UTF-8"),
                new ParserFactoryImpl(), callback, word);
        assertEquals("<body><li><a>Apple</a></li><li><a>apple</a></li></body>", list.toString());
        assertEquals("?idx=1", find(list.getLastChild(), "a").getAttribute(1));
        // a single match opens its article
        MarkupNode single = reader.lookupVariants(utf8("pear"), true, new FileParser("UTF-8"),
                new ParserFactoryImpl(), callback, word);
        assertEquals(4, word.value);
        assertTrue(single.toString().contains("a sweet fruit; compare"));
    }

    @Test
    public void decodesArticle() throws Exception {
        MarkupNode body = article(1);
        assertTrue(body.toString(), body.toString().startsWith("<body><p><span>apple</span></p><p>a round fruit; see <a>pear</a>"));
        MarkupNode link = find(body, "a");
        assertEquals("?article&open&txt=pear", link.getAttribute(1));
        assertEquals(1, link.getStyle().underline);
        // The non-ASCII letter checks that the article is decoded as UTF-8.
        assertTrue(article(5).toString().contains("(Żubr is not one)"));
    }

    @Test
    public void readsTocAboutAndResources() throws Exception {
        AppConstants block = new AppConstants();
        AppConstants offset = new AppConstants();
        assertTrue(reader.hasRange(block, offset));
        MarkupNode toc = reader.decodeEntry((int) block.value, (int) offset.value, new FileParser("UTF-8"), new ParserFactoryImpl());
        MarkupNode first = find(toc, "a");
        assertEquals("Apple", new String(first.getFirstChild().getText()));
        assertEquals("rec://3/4", first.getAttribute(1));
        assertEquals("<body><p>A six-word sample dictionary.</p></body>", reader.decodeAll(new FileParser("UTF-8")).toString());
        assertEquals("<body><p>A six-word sample dictionary.</p></body>", reader.decodeDefault(new FileParser("UTF-8")).toString());

        // The opus sound comes in one readInto call. The speex one is read in 512-byte pieces
        // until readInto returns 0 or less.
        DictionaryReader.BlockCursor opus = reader.readEntry(0);
        assertEquals(3, opus.nextBlock());
        byte[] buf = new byte[4096];
        assertEquals("OggS-fake-opus-bytes", new String(buf, 0, opus.readInto(buf, buf.length), StandardCharsets.US_ASCII));
        DictionaryReader.BlockCursor speex = reader.readEntry(1);
        assertEquals(2, speex.nextBlock());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int n; (n = speex.readInto(buf, 512)) > 0; ) all.write(buf, 0, n);
        assertEquals(1600, all.size());
    }

    /**
     * A deflate stored block: a header byte with BFINAL in bit 0 and type 00, then LEN and NLEN
     * little-endian. b[2] stays 0, so length must be under 256. Length 39 gives 27 00 D8 FF.
     */
    private static byte[] storedBlock(boolean last, int length, char fill) {
        byte[] b = new byte[5 + length];
        b[0] = (byte) (last ? 1 : 0);
        b[1] = (byte) length;
        b[3] = (byte) ~length;
        b[4] = (byte) (~length >> 8);
        Arrays.fill(b, 5, b.length, (byte) fill);
        return b;
    }

    @Test
    public void decompressesSharedPrefixLongerThan255Bytes() throws Exception {
        // record: mode 0, a 300-byte shared prefix (two non-final stored deflate blocks, 44 + 256 bytes), then the article
        ByteBuffer rec = ByteBuffer.allocate(3 + 300 + 10);
        // Bytes 1, 44 read big-endian are 1 * 256 + 44 = 300. The two blocks take 5 + 39 and 5 +
        // 251 bytes, which is 300, and the final block adds 10 more.
        rec.put(new byte[] {0, 1, 44}).put(storedBlock(false, 39, 'x')).put(storedBlock(false, 251, 'y'));
        rec.put(storedBlock(true, 5, 'z'));
        // 303 is 3 + 300.
        byte[] out = reader.decompress(new InflatingDecoder(), rec.array(), 303);
        // 39 + 251 + 5 = 295. Indexes 39 to 289 hold y and 290 to 294 hold z, so offset 289 reads
        // one y then five z.
        assertEquals(295, out.length);
        assertEquals("yzzzzz", new String(out, 289, 6, StandardCharsets.US_ASCII));
    }

    @Test
    public void readsFileWithTwoIndexTables() throws Exception {
        // 72-byte preamble, table 1 (next table at 96), record 0 at 86, table 2 (the last), record 1 at 110
        ByteBuffer f = ByteBuffer.allocate(113);
        // Each table header is a next-table int, a count short, then an offset int and an int per
        // record. 72 + 14 = 86 and 96 + 14 = 110, so the file ends at 113.
        f.position(72);
        f.putInt(96).putShort((short) 1).putInt(86).putInt(0);
        f.put(utf8("first")).position(96);
        f.putInt(0).putShort((short) 1).putInt(110).putInt(0);
        f.put(utf8("2nd"));
        File file = File.createTempFile("twotables", null);
        file.deleteOnExit();
        Files.write(file.toPath(), f.array());
        FileRecordSource source = new FileRecordSource(file);
        byte[] rec1 = new byte[3];
        // Record 1 is found only through the second table.
        source.readBytes(1, 0, rec1);
        assertArrayEquals(utf8("2nd"), rec1);
    }
}
