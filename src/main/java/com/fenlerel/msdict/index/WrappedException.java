package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictLoadException;

/**
 * An unchecked exception class that wraps a cause.
 * 
 */
class WrappedException extends RuntimeException {
    /**
     * Kept in its own field so that rethrow can throw it with its checked type.
     */
    protected DictLoadException cause;

    /**
     * Creates a new exception wrapper with the specified cause.
     */
    public WrappedException(DictLoadException cause) {
        this.cause = cause;
    }

    /**
     * Throws the wrapped exception within the current thread.
     */
    void rethrow() throws DictLoadException {
        throw cause;
    }
}
