package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictLoadException;

/**
 * Defines an exception thrown when an index block needed for the operation
 * cannot be loaded.
 * 
 */
public class IndexException extends DictLoadException {
}
