package com.fenlerel.msdict.engine;

/**
 * Thrown when dictionary data does not have the expected format.
 */
public class DictFormatException extends DictLoadException {

    public DictFormatException() {
    }

    public DictFormatException(Throwable cause) {
        initCause(cause);
    }
}
