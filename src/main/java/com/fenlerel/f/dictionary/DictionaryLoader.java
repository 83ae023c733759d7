/*
 * Couples an audio cache with an optional word loader for one dictionary engine. open or reload
 * builds the loader and primes the cache with the same arguments. Later load calls go through the
 * loader, and lookup goes through the cache. Without a loader, load and setRecorder do nothing, so
 * they only take effect after an open or reload that produced one.
 */
package com.fenlerel.f.dictionary;

import com.fenlerel.audio.cache.AudioFetcher;
import com.fenlerel.audio.cache.AudioLoader;
import com.fenlerel.msdict.viewer.config.DictEngineBase;

public class DictionaryLoader {
    protected AudioFetcher cache = new AudioFetcher();
    protected WordLoader loader;

    public int lookup(String in)  {
        if (cache != null) return cache.lookup(in);
        return 1;
    }

    public void setRecorder(Recorder recorder) {
        if (loader != null) loader.setRecorder(recorder);
    }

    /** Failures are reported to the engine instead of being thrown */
    public void load(DictEngineBase engine, String path) {
        if (loader != null)
            try {
                loader.load(engine, path);
            } catch (StorageException e) {
                engine.reportFailure(e);
            }
    }

    public void open(DictEngineBase engine, String filepath, short startPage, short endPage, short lineLength, short pageHeight, int linespace, String fontName) {
        // Cleared first so that a null from AudioLoader.create leaves no loader from an earlier
        // dictionary.
        loader = null;
        AudioLoader l = AudioLoader.create(engine, filepath, startPage, endPage, lineLength, pageHeight, linespace, fontName);
        if (l != null) loader = l;
        cache.loadProduct(engine, filepath, startPage, endPage, lineLength, pageHeight, linespace, fontName);
    }

    public void reload(DictEngineBase engine, String word) {
        boolean should = loader != null;
        loader = AudioLoader.ofWord(engine, word);
        cache.load(engine, word);
        if (should) lookup("absurdalny");
    }

}
