/*
 * Maps dictionary names to directories under the dictionary manager's cache root and hands out the
 * index, data file and WAV directory stored there. One shared instance is created lazily, and
 * reset drops it so the next getInstance builds a new one.
 */
package com.fenlerel.f.storage;

import com.fenlerel.f.dictionary.DataFile;
import com.fenlerel.f.dictionary.FileStore;
import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.f.dictionary.WordIndex;
import com.fenlerel.msdict.index.storage.FileRecordCache;
import com.fenlerel.msdict.viewer.config.DictionaryManager2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileRepository implements FileStore {
    private static FileRepository instance;
    private DictionaryManager2 dictionary;

    public FileRepository(DictionaryManager2 dictionary) {
        this.dictionary = dictionary;
    }


    public static FileRepository getInstance(DictionaryManager2 dictionary) {
        // The argument is used only on first creation; later calls return the existing instance
        // unchanged.
        if (instance == null)
            instance = new FileRepository(dictionary);
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    private String resolvePath(String dictName) {
        // Every '..' in the combined path becomes '.', so a path segment 'a..b' resolves as 'a.b'.
        return (dictionary.getCacheRoot() + FileRecordCache.toCacheDirName(dictName)).replace("..", ".");
    }

    @Override
    public WordIndex openIndex(String dictName)
            throws StorageException, IOException {
        String base = resolvePath(dictName);
        return AwlWordIndex.open(base); // null if the index file does not exist
    }

    @Override
    public WordIndex createIndex(String dictName, InputStream compressedData)
            throws StorageException, IOException {
        String base = resolvePath(dictName);
        // Copies the stream into AWL.dat in that directory, replacing earlier contents, then reads
        // its header.
        return new AwlWordIndex(base, compressedData);
    }

    @Override
    public DataFile openDataFile(String dictName)
            throws IOException {
        String base = resolvePath(dictName);
        // Creates the directory, and an empty ASC.dat if it is missing.
        return new LocalDataFile(base);
    }

    @Override
    public void deleteIndex(String dictName)
            throws IOException {
        String base = resolvePath(dictName);
        AwlWordIndex.create(base); // resets the index to an empty header
    }

    @Override
    public void createWavDir(String dictName) {
        // The same wav/ subdirectory that getWavPath returns; mkdirs also creates any missing
        // parents.
        String base = resolvePath(dictName) + "wav/";
        (new File(base)).mkdirs();
    }

    @Override
    public boolean exists2(String path) {
        return new File(path).exists();
    }

    @Override
    public String getWavPath(String dictName) {
        return resolvePath(dictName) + "wav/";
    }

}
