/*
 * Audio sink: open a file path, write byte chunks to it, then play files back.
 */
package com.fenlerel.f.dictionary;

public interface Recorder {
    void open(String filePath) throws StorageException;
    void write(byte[] data, int size) throws StorageException;
    void playFile(String fileName) throws StorageException;
    void reopen() throws StorageException;
}
