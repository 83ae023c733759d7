/*
 * Reads a word index kept in AWL.dat: an 8-byte header, then a table of 4-byte little-endian
 * offsets from byte 8, then entries that each hold a 2-byte type followed by the word's bytes.
 * Entry i runs from offset i to offset i+1, so reading an entry also needs the next offset in the
 * table. The constructors open or fill the file and then call readHeader, which checks the version
 * and sets the inherited size. readEntries and readBlock then seek through the same
 * RandomAccessFile.
 */
package com.fenlerel.f.storage;

import com.fenlerel.f.dictionary.Record;
import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.f.dictionary.WordIndex;
import com.fenlerel.util.Assert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AwlWordIndex extends WordIndex {
    /**
     * Used by every read; readHeader, readEntries and readBlock each seek before reading, so the
     * position left by earlier calls does not matter.
     */
    protected RandomAccessFile raf;

    public AwlWordIndex(String basePath) throws StorageException, IOException {
        // basePath is joined to the file name as is, so when it names a directory it must end with
        // a separator.
        raf = new RandomAccessFile(basePath + "AWL.dat", "rw");
        try {
            readHeader();
        } catch (StorageException se) { // the index is not kept: close its file
            raf.close();
            throw se;
        }
    }

    /** Copies the given data into AWL.dat and opens it */
    public AwlWordIndex(String basePath, InputStream awlData)
            throws StorageException, IOException {
        try {
            File f = new File(basePath + "AWL.dat");
            if (!f.exists())
                f.createNewFile(); // Stworzyc, jesli nie istnial
            OutputStream o = new FileOutputStream(f);

            byte[] buf = new byte[4096];
            int n;
            // The loop ends when read returns 0 or -1; FileOutputStream has already truncated any
            // earlier content of the file.
            while ((n = awlData.read(buf)) > 0)
                o.write(buf, 0, n);
            o.close();

            raf = new RandomAccessFile(f, "rw");
            try {
                readHeader();
            } catch (StorageException se) { // the index is not kept: close its file
                raf.close();
                throw se;
            }
        }catch (IOException ie) { // We should never go here
            Assert.assertTrue(false);
            throw ie;
        }
    }

    /** return existing (filePAth) or null **/
    public static AwlWordIndex open(String dir) throws StorageException, IOException {
        String filePath = dir + "AWL.dat";

        File f = new File(filePath);
        if (f.exists())
            return new AwlWordIndex(dir);
        else return null;
    }

    /** Writes an empty header */
    public static void create(String dir) throws IOException {
        String filePath = dir + "AWL.dat";

        RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
        raf.seek(0);
        // Bytes 1 then 0 read back through the little-endian readShort as version 1; the zero
        // short and zero int that follow give a second field of 0 and a size of 0 entries.
        raf.writeByte(1);
        raf.writeByte(0);
        raf.writeShort(0);
        raf.writeInt(0);
        raf.close();
    }

    private void readHeader() throws StorageException, IOException {
        raf.seek(0);
        // The first two bytes, read least significant first, must equal 1, otherwise
        // StorageException 6 is thrown.
        if (readShort() != 1) {
            Assert.assertTrue(false);
            throw new StorageException(6);
        }
        // The second header field is skipped; bytes 4 to 7 hold the entry count.
        readShort();
        size = readOffset();
    }

    @Override
    public void readEntries(long start, int howmany, Record[] entries) throws IOException {
        Assert.assertTrue(start >= 0 && (start + howmany <= size));

        // Reads the offsets for start through start+howmany, one past the last entry, so the end
        // of each word is known.
        raf.seek(8 + start * 4);
        int n = howmany + 1;
        long[] offsets = new long[n];
        for (int i = 0; i < n; i++)
            offsets[i] = readOffset();

        // Entries are read one after another from the first offset, so this relies on entries
        // lying next to each other in table order.
        raf.seek(offsets[0]);
        for (int m = 0; m < howmany; m++) {
            entries[m].offset = readType();
            // Word length is the gap to the next offset minus the 2-byte type; for example,
            // offsets 100 and 107 give a 5-byte word.
            int size = (int) (offsets[m + 1] - offsets[m] - 2);
            byte[] buf = new byte[size];
            raf.read(buf, 0, size);
            // Bytes are decoded with the platform default charset.
            entries[m].word = new String(buf, 0, size);
        }
    }

    @Override
    protected byte[] readBlock(long index) throws IOException {
        Assert.assertTrue(index >= 0 && index < size);

        raf.seek(8 + index * 4); // offset table follows the 8 byte header
        long offset = readOffset();
        // For example, index 3 reads offsets at bytes 20 and 24; the block returned holds only the
        // word bytes after the 2-byte type.
        long size = readOffset() - offset - 2;
        byte[] buf = new byte[(int) size];
        raf.seek(offset + 2);
        raf.read(buf, 0, buf.length);
        return buf;
    }

    /**
     * Read 4 byte offset
     */
    protected long readOffset() {
        long offs = 0;
        try {
            // Least significant byte first.
            offs |= (raf.readByte() & 0xFF);
            offs |= ((raf.readByte() & 0xFF) << 8);
            offs |= ((raf.readByte() & 0xFF) << 16);
            offs |= ((raf.readByte() & 0xFF) << 24);
        } catch (IOException ie) {
            Assert.assertTrue(false);
        }
        return offs;
    }

    /**
     * Read 2 byte offset
     */
    protected int readShort() {
        int offs = 0;
        try {
            offs |= (raf.readByte() & 0xFF);
            offs |= ((raf.readByte() & 0xFF) << 8);
        } catch (IOException ie) {
            Assert.assertTrue(false);
        }
        return offs;
    }

    /**
     * Read word type
     */
    protected int readType() {
        int v = readShort();
        // Stored type 0 maps to 1, 1 maps to 2, and any other value maps to 3.
        return v == 0 ? 1 : (v == 1 ? 2 : 3);
    }
}
