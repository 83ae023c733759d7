/*
 * Whole-file byte storage for a dictionary: write or read all bytes at once, or delete it.
 */
package com.fenlerel.f.dictionary;

import java.io.IOException;

public abstract class DataFile {
    public abstract void write(byte[] data) throws IOException;
    public abstract byte[] read() throws IOException;
    public abstract void delete();
}
