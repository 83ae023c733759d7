/*
 * Supplies SymbolStyleParser, so parsed text gets special symbols wrapped in styled tags.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.layout.StyleMap;

public class ParserFactoryImpl implements ParserFactory
{
    @Override
    public TagParser createParser(StyleMap styleSheet, ByteDecoder decoder)
    {
        return new SymbolStyleParser(styleSheet, decoder);
    }
}
