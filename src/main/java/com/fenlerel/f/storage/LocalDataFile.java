/*
 * Stores a dictionary's data bytes in ASC.dat inside a given directory, reading or writing the
 * whole file at once.
 */
package com.fenlerel.f.storage;

import com.fenlerel.f.dictionary.DataFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalDataFile extends DataFile {
    private File file;

    public LocalDataFile(String basePath) throws IOException {
        // Creates the directory and an empty file up front, so read works before any write.
        new File(basePath).mkdirs();

        file = new File(basePath, "ASC.dat");
        if (!file.exists())
            file.createNewFile();
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Opening without append truncates the file, so each write replaces the previous contents.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    @Override
    public byte[] read() throws IOException {
        int numRead = 0;
        byte[] buf = new byte[4096];

        // ByteArrayOuputStream grows automagically
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                // Reads 4096-byte chunks until -1, so an empty file yields an empty array.
                while (numRead != -1) {
                    numRead = fis.read(buf);
                    if (numRead != -1)
                        baos.write(buf, 0, numRead);
                }
            } finally {
                fis.close();
            }
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    @Override
    public void delete() {
        // Removes only ASC.dat; the directory stays.
        file.delete();
    }
}
