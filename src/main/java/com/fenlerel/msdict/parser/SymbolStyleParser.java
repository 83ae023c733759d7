/*
 * Extends TagParser so that every code point matched by SpanFormatter's table is split into its
 * own type 3 node carrying a symbol style. This applies only to text whose resolved colour is not
 * 1, 2 or 3. The three symbol styles live in the shared StyleMap under fixed keys and are created
 * on first use, so later parsers over the same map reuse them. The plain, superscript or subscript
 * variant is chosen by the charSpacing resolved for the surrounding text.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.layout.StyleMap;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.viewer.text.HtmlUtils;
import com.fenlerel.msdict.viewer.text.SpanFormatter;

public class SymbolStyleParser extends TagParser
{
    /**
     * Scratch object rebuilt on every appendText call.
     */
    private StyleProps currentStyle;
    private StyleProps symbolStyle;
    private StyleProps superscriptStyle;
    private StyleProps subscriptStyle;

    public SymbolStyleParser(StyleMap styleSheet, ByteDecoder decoder)
    {
        super(styleSheet, decoder);
        currentStyle = new StyleProps();
        // Each style is looked up first and created only if absent. After put it is read back, so
        // the field refers to whatever the map holds under that key.
        symbolStyle = styleSheet.get("_prvSymbolStyle_432958");
        if (symbolStyle == null)
        {
            symbolStyle = new StyleProps();
            symbolStyle.colorIndex = 1;
            symbolStyle.flags |= 0x80;
            styleSheet.put("_prvSymbolStyle_432958", symbolStyle);
            symbolStyle = styleSheet.get("_prvSymbolStyle_432958");
        }

        superscriptStyle = styleSheet.get("_prvSupSymbolStyle_239488");
        if (superscriptStyle == null)
        {
            superscriptStyle = new StyleProps();
            superscriptStyle.colorIndex = 1;
            // charSpacing 2 here and 1 for subscript are the values appendText tests when choosing
            // a variant.
            superscriptStyle.charSpacing = 2;
            superscriptStyle.flags |= 0x80;
            superscriptStyle.flags |= 0x20;
            styleSheet.put("_prvSupSymbolStyle_239488", superscriptStyle);
            superscriptStyle = styleSheet.get("_prvSupSymbolStyle_239488");
        }
        subscriptStyle = styleSheet.get("_prvSubSymbolStyle_937453");
        if (subscriptStyle == null)
        {
            subscriptStyle = new StyleProps();
            subscriptStyle.colorIndex = 1;
            subscriptStyle.charSpacing = 1;
            subscriptStyle.flags |= 0x80;
            subscriptStyle.flags |= 0x20;
            styleSheet.put("_prvSubSymbolStyle_937453", subscriptStyle);
            subscriptStyle = styleSheet.get("_prvSubSymbolStyle_937453");
        }
    }

    @Override
    public void appendText(String text)
    {
        // Reset before applyStyleDown fills it from the current node, so nothing carries over from
        // the previous call.
        currentStyle.flags = 0;
        currentStyle.colorIndex = 0;
        currentStyle.charSpacing = 0;
        currentNode.applyStyleDown(currentStyle, 160);
        // Colour indexes 1, 2 and 3 pass the text through unsplit. The three symbol styles
        // themselves use index 1.
        if (currentStyle.colorIndex == 2 || currentStyle.colorIndex == 1 || currentStyle.colorIndex == 3)
        {
            super.appendText(text);
            return;
        }

        // wrap each special symbol in its own tag with a matching symbol style
        int startIdx = 0;
        int chrIdx;
        do
        {
            // Searches from startIdx to the end of text. A result of -1 means there is no further
            // match.
            chrIdx = HtmlUtils.findCodePoint(text, startIdx, text.length() - startIdx,
                    SpanFormatter.codePoints, SpanFormatter.supportsSpans);

            if (chrIdx > startIdx)
            {
                super.appendText(text.substring(startIdx, chrIdx));
            }
            if (chrIdx != -1)
            {
                onTagOpen(3);

                // A charSpacing other than 0, 1 or 2 keeps the style that onTagOpen gave the node.
                if (currentStyle.charSpacing == 0)
                    currentNode.setStyle(symbolStyle);
                else if (currentStyle.charSpacing == 2)
                    currentNode.setStyle(superscriptStyle);
                else if (currentStyle.charSpacing == 1)
                    currentNode.setStyle(subscriptStyle);

                // Example: "ab", then a matched one-char symbol, then "c". First "ab" is appended
                // and the symbol at index 2 gets its own tag. startIdx then becomes 3, the next
                // search returns -1, and the loop ends, leaving "c" for the final append.
                startIdx = chrIdx + HtmlUtils.charCountAt(text, chrIdx);
                super.appendText(text.substring(chrIdx, startIdx));
                onTagClose(3);
            }
        }
        while (startIdx < text.length() && (chrIdx >= 0));

        // Reached with nothing left when the last match ended the string.
        if (startIdx >= text.length())
            return;
        super.appendText(text.substring(startIdx));
    }
}
