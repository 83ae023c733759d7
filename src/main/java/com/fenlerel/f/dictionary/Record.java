/*
 * Plain holder for one index entry: the word text plus a number filled in by readers.
 */
package com.fenlerel.f.dictionary;

public class Record {
    // dictionary entry
    public String word;
    public int offset;
}
