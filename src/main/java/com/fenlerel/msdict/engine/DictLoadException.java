package com.fenlerel.msdict.engine;

/**
 * Base of the checked exceptions reported while a dictionary or one of its
 * blocks is loaded.
 */
public class DictLoadException extends Exception {

    public DictLoadException() {
    }

    public DictLoadException(String message) {
        super(message);
    }
}
