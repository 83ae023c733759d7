/*
 * Receives DecodeHandler events (tag open, tag data, text bytes, tag close) and builds a
 * MarkupNode tree rooted at the first opened tag. Text bytes are decoded through the ByteDecoder
 * and become type 1 text nodes. Up to four bytes of an incomplete sequence are held between onText
 * calls and dropped at each tag close. After text has been added, the next tag in the separator
 * set triggers a type 11 node. Tag codes of 26 and above are all treated as 26.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.layout.DecodeHandler;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.StyleMap;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.layout.TagStreamDecoder.TagInfo;

public class TagParser implements DecodeHandler
{
    protected MarkupNode rootNode;
    protected MarkupNode currentNode;
    protected MarkupNode lastNode;
    protected StyleMap styleSheet;
    protected ByteDecoder decoder;
    /**
     * Holds the trailing bytes of a sequence the decoder could not finish. pendingLength counts
     * them.
     */
    protected byte[] pendingBytes = new byte[4];
    protected int pendingLength;
    /**
     * Set whenever text is appended. Cleared once a separator node is inserted or a type 10 node
     * closes.
     */
    protected boolean needsSeparator;

    // lookup table indexed by tag code
    protected static final TagInfo[] stateTable =
        {
                new TagInfo(0, 1),
                new TagInfo(0, 0),
                new TagInfo(2, 0),
                new TagInfo(3, 0),
                new TagInfo(7, 0),
                new TagInfo(4, 0),
                new TagInfo(5, 0),
                new TagInfo(6, 0),
                new TagInfo(8, 0),
                new TagInfo(9, 0),
                new TagInfo(10, 0),
                new TagInfo(1, 1),
                new TagInfo(2, 1),
                new TagInfo(12, 0),
                new TagInfo(13, 0),
                new TagInfo(3, 1),
                new TagInfo(4, 1),
                new TagInfo(6, 1),
                new TagInfo(5, 1),
                new TagInfo(0, 2),
        };

    public TagParser(StyleMap styleSheet, ByteDecoder decoder)
    {
        this.styleSheet = styleSheet;
        this.decoder = decoder;
        this.needsSeparator = false;
    }

    public MarkupNode getRootNode()
    {
        return rootNode;
    }

    @Override
    public void onTagOpen(int tag)
    {
        tag = clampTagIndex(tag);
        if (rootNode == null)
        {
            rootNode = MarkupNode.create(tag);
            currentNode = rootNode;
        }
        else
        {
            // A tag opened while text is current becomes a sibling of that text node, not its
            // child.
            if (currentNode.getNodeType() == 1)
                currentNode = currentNode.getParent();
            addSeparatorIfNeeded(tag);
            currentNode = currentNode.appendNewChild(tag);
            if (currentNode.isBlock())
                lastNode = null;
        }
        // Tags with a name take the StyleMap entry of that name, and onTagData may replace it.
        String name = MarkupNode.tagName(tag);
        if (name != null)
        {
            currentNode.setStyle(styleSheet.get(name));
        }
    }

    @Override
    public void onTagData(int tag, byte[] array, int offset, int length)
    {
        // Attributes can go only on an element node, never on a text node or before the root
        // exists.
        if (currentNode == null || currentNode.getNodeType() == 1)
            throw new RuntimeException("Unexpected");
        // Example: on a node named "p" with value "note", "p.note" is tried first, then ".note".
        // With no tag name, both lookups use ".note".
        if (tag == 0)
        {
            // style attribute: look up "tagname.value" first, then ".value"
            TextBuffer text = TextBuffer.allocate(length + 10);
            String tname = currentNode.getTagName();
            if (tname != null)
            {
                tname.getChars(0, tname.length(), text.data(), 0);
                text.setLength(tname.length());
            }
            // offs marks where the dot goes, so the fallback key starts at the dot.
            int offs = text.length();
            text.data()[text.length()] = '.';
            text.setLength(text.length() + 1);
            ByteSource src = new ByteSource();
            src.setBuffer(array, offset, length);
            decoder.decode(src, text);
            StyleProps style = styleSheet.get(text.toString());
            if (style == null)
                style = styleSheet.get(new String(text.data(), offs, text.length() - offs));
            if (style != null)
                currentNode.setStyle(style);
        }
        else
        {
            // Empty data still records the attribute, with an empty string.
            if (length > 0)
            {
                ByteSource src = new ByteSource();
                src.setBuffer(array, offset, length);
                TextBuffer text = TextBuffer.allocate(length);
                decoder.decode(src, text);
                currentNode.setAttribute(tag, text.toString());
            }
            else
            {
                currentNode.setAttribute(tag, "");
            }
        }
    }

    public void appendText(String s)
    {
        if (currentNode == null)
            throw new RuntimeException("misplaced data");
        if (s.length() == 0)
            return;
        // Consecutive text goes into the same text node until a tag moves currentNode.
        if (currentNode.getNodeType() != 1)
            currentNode = currentNode.appendNewChild(1);
        needsSeparator = true;
        currentNode.appendText(s);
    }

    @Override
    public void onText(byte[] array, int offset, int length)
    {
        if (currentNode == null)
            throw new RuntimeException("misplaced data");
        if (length == 0)
            return;
        // Each pass either feeds one new byte to the held bytes or decodes straight from array.
        // The loop runs until all input is used or stashed.
        ByteSource src = new ByteSource();
        while (true)
        {
            if (pendingLength > 0)
            {
                // Only one new byte is taken per pass, so a held sequence grows until it decodes.
                pendingBytes[pendingLength++] = array[offset];
                offset++;
                length--;
                src.setBuffer(pendingBytes, 0, pendingLength);
                TextBuffer text = TextBuffer.allocate(pendingLength);
                decoder.decode(src, text);
                if (text.length() > text.limit())
                {
                    appendText(text.toString());
                    // n bytes were consumed, and the undecoded rest is shifted to the front.
                    // Example: with 3 held bytes of which 2 decode, the third moves to index 0 and
                    // pendingLength becomes 1.
                    int n = src.getEnd() - src.getStart();
                    int i;
                    for (i = n; i < pendingLength; i++)
                    {
                        pendingBytes[i - n] = pendingBytes[i];
                    }
                    pendingLength -= n;
                }
            }
            else
            {
                src.setBuffer(array, offset, length);
                TextBuffer text = TextBuffer.allocate(length);
                decoder.decode(src, text);
                if (text.length() <= text.limit())
                {
                    // nothing decodable yet: keep the bytes for the next call
                    if (pendingBytes.length < length)
                        throw new RuntimeException("bad encoding");
                    for (int i = 0; i < length; i++)
                    {
                        pendingBytes[i] = array[offset + i];
                    }
                    pendingLength = length;
                    return;
                }
                appendText(text.toString());
                // length drops by the bytes the decoder consumed.
                length -= src.getEnd() - src.getStart();
                offset += src.getEnd();
            }
            if (length <= 0)
                break;
        }
    }

    @Override
    public void onTagClose(int tag)
    {
        if (currentNode == null)
            throw new RuntimeException("Unexpected");
        // Held bytes and decoder state are discarded, so a partial sequence never continues across
        // a tag boundary.
        pendingLength = 0;
        decoder.reset();
        // Closing ends any open text run first.
        if (currentNode != null && currentNode.getNodeType() == 1)
            currentNode = currentNode.getParent();
        tag = clampTagIndex(tag);
        // After clamping, any code of 26 or more closes a node of type 26.
        if (currentNode == null || tag != currentNode.getNodeType())
            throw new RuntimeException("Misplaced tag");
        // Closing a type 10 node clears the flag, so no separator is added for it.
        if (currentNode.getNodeType() == 10)
            needsSeparator = false;
        if (currentNode.isBlock())
            lastNode = null;
        // The separator goes into the closing node's subtree before currentNode moves to its
        // parent.
        addSeparatorIfNeeded(tag);
        currentNode = currentNode.getParent();
    }

    @Override
    public TagInfo lookupTag(int tag)
    {
        // Codes 0 to 19 have entries; all others yield null.
        if (tag < 0 || tag >= stateTable.length)
            return null;
        else
            return stateTable[tag];
    }

    void addSeparatorIfNeeded(int tag)
    {
        if (!needsSeparator || !isSeparatorTag(tag))
            return;
        MarkupNode node = currentNode;
        // Walks the last-child chain down to a childless node or a text node, and attaches the
        // type 11 node there.
        while (node.getLastChild() != null && node.getNodeType() != 1)
        {
            node = node.getLastChild();
        }
        node.appendNewChild(11);
        needsSeparator = false;
    }

    int clampTagIndex(int tag)
    {
        // Example: 30 becomes 26, and 7 stays 7.
        if (tag < 26)
            return tag;
        else
            return 26;
    }

    boolean isSeparatorTag(int tag)
    {
        // These are the tag codes that get a separator when text precedes them.
        switch (tag)
        {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return true;
        }
        return false;
    }

}
