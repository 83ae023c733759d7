/*
 * Abstracts creation of the TagParser that builds markup trees.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.layout.StyleMap;

public interface ParserFactory {

    TagParser createParser(StyleMap styleSheet, ByteDecoder decoder);
}
