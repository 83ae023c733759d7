/*
 * Maps dictionary names to on-disk storage: the sorted word index, the data file, and a directory
 * for WAV audio.
 */
package com.fenlerel.f.dictionary;

import java.io.IOException;
import java.io.InputStream;

public interface FileStore {
    WordIndex openIndex(String dictName) throws StorageException, IOException;
    WordIndex createIndex(String dictName, InputStream compressedData) throws StorageException, IOException;
    DataFile openDataFile(String dictName) throws IOException;
    void deleteIndex(String dictName) throws IOException;
    void createWavDir(String dictName);
    boolean exists2(String path);
    String getWavPath(String dictName);
}
