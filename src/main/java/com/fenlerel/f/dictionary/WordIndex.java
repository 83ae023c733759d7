/*
 * Binary-searches an index of size entries. Subclasses supply each entry's key bytes through
 * readBlock and ranges of entries through readEntries. findWord compares keys with the given
 * TrieDictionary and reports the position it finds as a ByteRange.
 */
package com.fenlerel.f.dictionary;

import com.fenlerel.audio.cache.ByteRange;
import com.fenlerel.msdict.index.TrieDictionary;

import java.io.IOException;

/** Sorted word list searched by binary search */
public abstract class WordIndex {
    protected long size = 0; // number of entries

    public ByteRange findWord(String word, TrieDictionary td) {
        System.out.println("findWord: " + word);
        long low = 0, high = size - 1, middle = -1;
        int compareto;


        try {
            // Example with size 5: the first probe is index 2, and the next is 3 or 4 if the word
            // sorts after it. An empty index has high = -1, so the loop is skipped.
            while (low <= high) {
                middle = (low + high) / 2;
                compareto = td.compareKeysFull(word.getBytes(), readBlock(middle), false, false);
                if (compareto < 0)
                    high = middle - 1;
                else if (compareto > 0)
                    low = middle + 1;
                else {
                    return new ByteRange(middle, middle);
                }
            }
            // On a miss, the second value is the last probed index, near where the word would
            // sort. An empty index gives -1 here, and an I/O error gives -1 for both values.
            return new ByteRange(-1, middle);
        }catch (IOException ie) {
        }
        return new ByteRange(-1, -1);
    }

    public abstract void readEntries(long start, int howmany, Record[] entries) throws IOException;
    public boolean isEmpty() {
        return size == 0;
    }
    protected abstract byte[] readBlock(long index) throws IOException;

    public long getSize() {
        return size;
    }
}
