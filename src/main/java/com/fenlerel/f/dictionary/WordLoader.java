/*
 * Loads one word into a dictionary engine and accepts a Recorder through setRecorder.
 */
package com.fenlerel.f.dictionary;

import com.fenlerel.msdict.viewer.config.DictEngineBase;

public interface WordLoader {
    void load(DictEngineBase engine, String word) throws StorageException;
    void setRecorder(Recorder recorder);
}
