package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictLoadException;

/**
 * Defines basic exception that can be thrown or reported by the dictionary
 * package.
 * 
 */
public class DictionaryException extends DictLoadException {

    /**
     * Calls DictLoadException's no-argument constructor implicitly.
     */
    public DictionaryException() {
        // default constructor
    }

    /**
     * Creates a new exception explaining the reason of the problem.
     * 
     * @param message Message to be given when engine's exception is reported
     *            (not expected to be shown to end user).
     */
    public DictionaryException(String message) {
        super(message);
    }

}
