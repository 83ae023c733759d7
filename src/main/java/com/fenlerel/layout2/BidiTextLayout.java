/*
 * Places the lines of a text block, pairing bidirectional run splitting with segment drawing. A
 * single LayoutCursor, started in the constructor, is shared by every step: layoutLines skips it
 * over earlier lines. layoutLine repeatedly calls findRunBoundary to find where the current
 * direction ends, measureWidth to get a run's width through a throwaway copy of the cursor, and
 * drawRuns or drawRunsReversed to emit the run, which advances the shared cursor. The block style
 * in format picks the base direction (borderWidth 0 left-to-right, 1 right-to-left), the alignment
 * and the first-line indent.
 */
package com.fenlerel.layout2;

import com.fenlerel.layout.Box;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.layout.TextBlock;
import com.fenlerel.layout.TextLayout;
import com.fenlerel.util.Assert;

/**
 * Lays out the lines of a text block, splitting each line into left-to-right and
 * right-to-left runs and passing every run to a {@link SegmentRenderer}.
 */
public class BidiTextLayout {
    TextBlock text;
    SegmentRenderer renderer;
    TextLayout measurer;
    /**
     * When set, findRunBoundary treats every stretch as one run, so each line is drawn in its base
     * direction only.
     */
    boolean disabled;
    LayoutCursor cursor;
    StyleProps format; 
    
    public BidiTextLayout(TextBlock text, TextLayout measurer, SegmentRenderer renderer,
            boolean disabled) {
        this.text = text;
        this.measurer = measurer;
        this.renderer = renderer;
        this.disabled= disabled;
        cursor = new LayoutCursor();
        // The cursor starts at the first node with text from getNode, with getNextNode passed on
        // to node traversal; the check fails only when no such node exists and the block
        // overflowed.
        Assert.assertTrue(cursor.start(text.getNode(), text.getNextNode()) || !text.overflowed);   
        format = new StyleProps();
        // Holds the block style read later for base direction (borderWidth), alignment (tabAlign),
        // first-line indent (fontFace) and line height rules (flags, shading).
        Box.applyNodeStyle(text.getNode(), format, 133125, measurer);
    }

    /**
     * Sums an offset over the node and each of its parents. Each node whose style has flag 0x20
     * adds (charSpacing 1) or subtracts (charSpacing 2) half of depth - height + 1, read after the
     * measurer is given that node's style. Example: depth 12 and height 4 give (12 - 4 + 1) / 2 =
     * 4 with integer division. charSpacing 0 adds nothing; other values fail the assertion.
     */
    public static int computeIndent(MarkupNode node, TextLayout tlm) {
        int result = 0;

        while (node != null) {
            StyleProps props = node.getStyle();
            if (props != null && (props.flags & 0x20) != 0) {
                StyleProps local = new StyleProps();                
                switch (props.charSpacing) { 
                case 0:
                    break;
                case 1:
                    local.reset();
                    node.applyStyleDown(local, 69840);
                    tlm.clipRect(local.colorIndex, local.fontStyle, local.bitFlags, local.tabStop);
                    result += (tlm.getDepth() - tlm.getHeight() + 1) / 2;
                    break;
                case 2:
                    local.reset();
                    node.applyStyleDown(local, 69840);
                    tlm.clipRect(local.colorIndex, local.fontStyle, local.bitFlags, local.tabStop);
                    result -= (tlm.getDepth() - tlm.getHeight() + 1) / 2;
                    break;
                default:
                    Assert.assertTrue(false);
                    break;
                }
            }
            node = node.getParent();
        }
        return result;
    }

    /**
     * Every char below 'A' (digits, space and ASCII punctuation) plus the two square brackets is
     * weak and takes no part in direction decisions; everything else, including '_' or '~', is
     * strong.
     */
    static boolean isWeak(char ch) {
        return ch < 'A' || ch == '[' || ch == ']';
    }
    
    /**
     * Returns true at the first strong char in text[pos, pos+len) whose direction differs from
     * dir; weak chars are ignored and len 0 gives false.
     */
    public static boolean hasStrongOpposite(boolean dir, char[] text, int pos, int len) {
        for (int i = pos; i < pos + len; i++)
            if (!isWeak(text[i]))
                if (isLtr(text[i]) != dir)
                    return true;
        return false;
    }
    
    // false for Hebrew, Arabic, Syriac, Thaana and NKo characters
    public static boolean isLtr(char ch) {
        // A char is left-to-right only if it lies outside all five closed ranges: 0x05D0 is inside
        // 0x0590-0x05FF and gives false, while 0x0041 gives true.
        return (ch < 0x0600 || ch > 0x06ff) && 
            (ch < 0x0590 || ch > 0x05ff) && 
            (ch < 0x07c0 || ch > 0x07ff) && 
            (ch < 0x0700 || ch > 0x074f) && 
            (ch < 0x0780 || ch > 0x07bf);
    }
    
    /**
     * Returns the width of the next length characters without moving the shared cursor, by
     * advancing a fresh cursor placed at the same node and offset. Text nodes (type 1) are
     * measured with their own style set on the measurer; other nodes add their Box width, or 0
     * when findChildFor finds none.
     */
    int measureWidth(int length) {
        int result = 0;
        LayoutCursor c = new LayoutCursor();
        c.start(cursor.getCurrent(), null);
        c.advance(cursor.getOffset());
        
        while (length > 0) {
            MarkupNode run = c.getCurrent();
            int from = c.getOffset();
            // At most the rest of the current node is taken per pass, so a span crossing nodes is
            // measured node by node, each with its own style.
            int to = run.getTextLength() - from;

            if (to > length)
                to = length;
            
            if (run.getNodeType() == 1) {

                StyleProps props = new StyleProps();
                run.applyStyleDown(props, 1048575);
                props.mergeFrom(measurer.getPaint(), 69840);
                measurer.clipRect(props.colorIndex, props.fontStyle, props.bitFlags, props.tabStop);
                result += measurer.measureText(run.getText(), from, to);
            }
            else {
                Box box = text.findChildFor(run);
                
                if (box != null)
                    result += box.getWidth();
            }
            length -= to;
            c.advance(to);
        }
        
        return result;
    }
    
    /**
     * Counts how many of the next length characters form a run of direction dir (true for
     * left-to-right) before a strong char of the other direction, or returns length if none
     * appears. In the base direction the run keeps weak chars before that char; in the other
     * direction it ends after its last strong char, leaving trailing weak chars to the base run.
     * Example, left-to-right base: "ab 12" then a Hebrew letter gives 5 for dir true; two Hebrew
     * letters, a space, then 'x' gives 2 for dir false.
     */
    int findRunBoundary(boolean dir, int length) {
        if (disabled)
            return length;
        
        LayoutCursor c = new LayoutCursor();
        c.start(cursor.getCurrent(), null);
        c.advance(cursor.getOffset());
        
        boolean base = (format.borderWidth == 0);
        int result = 0;
        
        for (int i = 0; i < length; i++) {
        
            MarkupNode run = c.getCurrent();
            
            Assert.assertTrue(run != null);
            
            // Non-text nodes still count as positions but never end a run.
            if (run.getNodeType() == 1) {
            
                char ch = run.getText()[c.getOffset()];
            
                if (!isWeak(ch))
                    if (isLtr(ch) != dir)
                        return (dir == base) ? i : result;
                    else
                        result = i + 1; 
            }
            c.advance(1);
        }
        return length;
    }
    
    public LayoutCursor getCursor() {
        return cursor;
    }
    
    StyleProps scratch = null;    

    /**
     * Returns one reused StyleProps, cleared on each call, so a caller must be done with it before
     * calling again; the draw methods use it once per node.
     */
    StyleProps getScratch() {
        if (scratch == null)
            scratch = new StyleProps();
        scratch.reset();
        return scratch;
    }
        
    /**
     * Draws the next length characters right to left, consuming them from the shared cursor. pos
     * is the right edge, and each node's segment is placed just left of the previous one, so the
     * first character in text order ends up rightmost. A non-text node moves pos left by its Box
     * width and gets a zero-width box there.
     */
    void drawRunsReversed(int length, int descent, int pos, int y, int height) {
        
        while (length > 0) {
            
            MarkupNode run = cursor.getCurrent();
            
            int from = cursor.getOffset();
            int to = run.getTextLength() - from;

            if (to > length)
                to = length;

            StyleProps props = getScratch();
            run.applyStyleDown(props, 1048575);
            props.mergeFrom(measurer.getPaint(), 1048575);
            
            if (run.getNodeType() == 1) {
                // The offset handed to the renderer is the line's descent plus computeIndent for
                // this node.
                int x1 = descent + computeIndent(run, measurer);
                
                measurer.clipRect(props.colorIndex, props.fontStyle, props.bitFlags, props.tabStop);
                
                int length1 = measurer.measureText(run.getText(), from, to);
                
                pos -= length1;
                
                Rect2 area = new Rect2(pos, y, length1, height); 
                
                renderer.drawSegment(props, area, x1, run.getText(), from, to, false);
            } else {                
                if (run.getTextLength() > 0) {
                    Box box = text.findChildFor(run);
                    
                    pos -= (box != null) ? box.getWidth() : 0;
                    
                    Rect2 area = new Rect2(pos, y, 0, height); 
                    
                    renderer.drawSegment(props, area, descent, null, 0, 0, false);
                }
            }
            length -= to;
            cursor.advance(to);
        }
    }

    /**
     * Single Rect2 reused by obtainBox, so the renderer gets the same object on every drawRuns
     * call and sees it overwritten by the next.
     */
    Rect2 box = null;
    
    Rect2 obtainBox(int x, int y, int width, int height) {
        if (box == null) 
            box = new Rect2(x, y, width, height);
        else {
            box.moveTo(x, y);
            box.setSize(width, height);
        }
        return box;
    }
    
    public void layoutLines(int start, int length) {
    
        Assert.assertTrue(start < text.getFixedOffset());
        
        int end = start + length;
        
        Assert.assertTrue(end <= text.getFixedOffset());

        int x = text.getContentLeft();
        int y = text.getContentTop();
        
        for (int i = 0; i < end; i++) {
            TextBlock.LineInfo line = (TextBlock.LineInfo)text.lines.elementAt(i);
            
            if (i >= start) 
                layoutLine(x, y, line, i == 0);
            else
                cursor.advance(line.length);
            
            y += line.height;
        }
    }

    /**
     * Draws the next length characters left to right from x, adding each node's width to x and
     * consuming the characters from the shared cursor.
     */
    void drawRuns(int length, int descent, int x, int y, int height) {

        while (length > 0) {
            
            MarkupNode run = cursor.getCurrent();
            
            int from = cursor.getOffset();
            int to = run.getTextLength() - from;

            if (to > length)
                to = length;

            StyleProps props = getScratch();
            run.applyStyleDown(props, 1048575);
            props.mergeFrom(measurer.getPaint(), 1048575);
            
            int length1;
            
            if (run.getNodeType() == 1) {
                int x1 = descent + computeIndent(run, measurer);
                
                measurer.clipRect(props.colorIndex, props.fontStyle, props.bitFlags, props.tabStop);
                
                length1 = measurer.measureText(run.getText(), from, to);
                Rect2 area = obtainBox(x, y, length1, height);
                
                renderer.drawSegment(props, area, x1, run.getText(), from, to, true);
            } else if (run.getTextLength() > 0) {
               Box box = text.findChildFor(run);
               length1 = (box != null) ? box.getWidth() : 0;
               Rect2 area = obtainBox(x, y, 0, height);                
               renderer.drawSegment(props, area, descent, null, 0, 0, true);
            } else 
                length1 = 0;
                    
            x += length1;
            
            length -= to;
            cursor.advance(to);
        }
    }

    void layoutLine(int x, int y, TextBlock.LineInfo line, boolean headingLine) {
    
        int height = line.height;
        StyleProps format = this.format;
        int width = line.chars;
        
        // On the first line the scaled fontFace value comes off the width; x moves right by it
        // only for a left-to-right base.
        if (headingLine) {
            int offset = text.scaleUnits(format.fontFace);
            
            width -= offset;
            if (format.borderWidth != 1)
                x += offset;
        }
        
        // Alignment: 0 keeps x, 1 shifts it by the spare width, 2 by half of it, and other values
        // by the spare width only for a right-to-left base. Example: content width 300 and width
        // 200 give +100 or +50.
        switch (format.tabAlign) {
        case 0:
            break;
        case 1:
            x += text.getContentWidth() - width; 
            break;
        case 2:
            x += (text.getContentWidth() - width) / 2;
            break;
        default:
            if (format.borderWidth == 1)
                x += text.getContentWidth() - width;
        }
        
        // With flag 0x800, shading 1 takes two thirds of the height and 2 half, so 30 becomes 20
        // or 15; other shading values keep it. Without the flag the assertion fails when asserts
        // are on; otherwise two thirds is used.
        if ((format.flags & 0x800) != 0)
            switch (format.shading) {
            case 1:
                height = height * 2 / 3;
                break;
            case 2:
                height >>= 1;
                break;
            }
        else {
            Assert.assertTrue(false); 
            height = height * 2 / 3;
        }

        int length = line.length;
        
        // Alternates a left-to-right run drawn from x with a right-to-left run whose right edge is
        // x plus both run widths. The first run is measured before drawRuns consumes it, because
        // measureWidth starts from the shared cursor, and not at all when it fills the rest of the
        // line.
        if (this.format.borderWidth == 0) {
            while (length > 0) {
                int middle = findRunBoundary(true, length);
                int width1 = (middle < length) ? measureWidth(middle) : 0;
                drawRuns(middle, line.descent, x, y, height);
                length -= middle;
                middle = findRunBoundary(false, length);
                x += width1;
                x += measureWidth(middle);
                drawRunsReversed(middle, line.descent, x, y, height);
                length -= middle;
            }
        } else {
            // Mirror image: x is the right edge, each right-to-left run ends at x, and x then
            // moves left past it and the following left-to-right run, which is drawn ending where
            // the right-to-left run began.
            Assert.assertTrue(this.format.borderWidth == 1);
            
            while (length > 0) {
                int middle = findRunBoundary(false, length);
                int width1 = (middle < length) ? measureWidth(middle) : 0;
                drawRunsReversed(middle, line.descent, x, y, height);
                length -= middle;
                middle = findRunBoundary(true, length);
                x -= width1;
                x -= measureWidth(middle);
                drawRuns(middle, line.descent, x, y, height);
                length -= middle;
            }
        }
    }    
    
    /**
     * Receives each drawn segment: the merged style, the box to draw in, the offset built from the
     * line descent, and length chars of text starting at pos; non-text nodes come with null text
     * and zero counts.
     */
    static public interface SegmentRenderer {
        public void drawSegment(StyleProps baseProps, Rect2 box, int descent, 
                char[] text, int pos, int length, boolean fRightToLeft);        
    }    
}
