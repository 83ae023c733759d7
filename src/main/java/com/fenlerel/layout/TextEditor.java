/*
 * Keeps a scrollable, selectable view over a markup document. setDocument builds a box tree from a
 * MarkupNode root and lays it out at the zoom width; the view is then a viewport rectangle on
 * screen, a scroll point in layout coordinates, and a selection held as two logical offsets,
 * cursor and anchor. Each cursor move follows the same order: change cursor and anchor, call
 * layoutAt to put the caret geometry into tmpState, let adjustScroll shift the scroll point,
 * repaint the whole viewport if it scrolled or only the changed selection span if not, then redraw
 * the caret with updateCaretView. Painter work is bracketed by beginPage and endPage, and a method
 * calls endPage only when its own beginPage returned true, so the methods can call one another
 * freely. Link search walks the nodes in the visible offset range and selects the first link whose
 * first and last caret points overlap the view.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.BoolHolder;
import com.fenlerel.util.Assert;

public class TextEditor {
    /**
     * Offsets are logical document offsets. spanAt fills prefix and suffix from attributes 1 and 2
     * of the enclosing type 7 node; selectionAt leaves them null.
     */
    public static class Span {
        public int start;
        public int length;

        public String prefix;
        public String suffix;
    }

    /**
     * The editor starts with no document, the scroll point at the layout origin and an empty
     * selection at offset 0. zoom stays 0 until setZoom or setScale, so setDocument sizes the tree
     * at 1000 by 1000 and runs no layout pass.
     */
    public TextEditor(TextPainter owner, Rect2 initialViewport, FontProvider fontProvider, boolean editable) {
        this.owner = owner;
        viewport = new Rect2(initialViewport);
        scroll = new Point2();

        painter = new TextLayout(owner, this, fontProvider);
        cursor = anchor = 0;
        tmpState = new LayoutState();
        this.editable = editable;
        // margins is the default style that layoutAt and measureLineHeight apply to the painter
        // when no row matches an offset.
        margins = StyleProps.createDefault();

    }

    public void setPaintParams(FontProvider fontProvider) {
        painter.setFontProvider(fontProvider);
    }

    /**
     * updateViewport clips newViewport to the stored viewport and repaints that overlap. The
     * stored rectangle keeps its value, so repaint passes the current viewport to redraw
     * everything.
     */
    public void setViewport(Rect2 newViewport) {
        updateViewport(newViewport);
        updateCaretView();
    }

    /* Sets the layout width and reflows the document when it is positive. */
    public void setZoom(int newZoom) {
        // Returning on an unchanged value avoids a relayout. A zero or negative zoom is stored,
        // but the current layout is left in place.
        if(newZoom == zoom)
            return;
        zoom = newZoom;
        if(newZoom <= 0)
            return;
        reflow();
    }

    /**
     * Only the screen origin moves; nothing is repainted and the scroll point keeps its value.
     */
    public void setViewportPosition(int x, int y) {
        viewport.moveTo(x, y);
    }

    /* Characters treated as word separators */
    static final char[] punctuation = new char[] { ' ', ',', '.', '(', ')', ';', '.', '!', '?', ':', '[', ']', '/', '"', '*', 161, 171, 187, 191 };
    /* Inclusive character ranges also treated as word separators */
    static final int[] spaceRanges = new int[] { 9632, 9727, 8192, 8303 };


    // Find bounds of the word under given offset;
    // the boundary characters are those accepted by isSeparator()
    public static void findWordBounds(int offset, char[] ca,
            AppConstants wordOffset, AppConstants wordLength)
    {
        // The offset has to index the array. A separator at the offset yields length 0 with
        // wordOffset left at the offset, which callers read as no word.
        Assert.assertTrue(offset < ca.length);
        wordLength.value = 0;
        wordOffset.value = offset;

        if (isSeparator(ca[offset])) return;

        int sOffset = offset, endOffset = offset;

        // Scan left until a separator or the array start; sOffset ends one before the word, either
        // on the separator or at -1.
        while (sOffset >= 0) {
            if (isSeparator(ca[sOffset]))
                break;
            sOffset--;
        }

        // Step forward onto the first word character. For "ab cd" at offset 4, the left scan stops
        // on the space at 2, so the word starts at 3; the right scan runs off the end at 5, giving
        // length 2.
        sOffset++;

        while (endOffset < ca.length) {
            if (isSeparator(ca[endOffset]))
                break;
            endOffset++;
        }

        wordOffset.value = sOffset;
        wordLength.value = endOffset - sOffset;
    }

    /* Returns true if given character is a punctuation or space character or lies in a separator range. */
    public static boolean isSeparator(char ch) {
        int i;
        for(i = 0; i < punctuation.length; i ++) {
            if (punctuation[i] == ch)
                return true;
        }
        // spaceRanges is read as pairs of inclusive bounds, so it must keep an even length.
        for(i = 0; i < spaceRanges.length; i += 2) {
            if (ch >= spaceRanges[i] && ch <= spaceRanges[i + 1])
                return true;
        }
        return false;
    }

    /**
     * The distance between the two ends, whichever side the cursor is on.
     */
    public int selectionLength() {
        int end, start;
        if (cursor > anchor) {
            end = cursor;
            start = anchor;
        } else {
            end = anchor;
            start = cursor;
        }
        return end - start;
    }

    public int selectionStart() {
        return cursor < anchor? cursor: anchor;
    }

    public int selectionEnd() {
        // Returns the cursor as is, so the value can be smaller than selectionStart when the
        // selection runs backwards.
        return cursor;
    }

    /**
     * Without a tree the first offset is 0. The scan starts at the deepest box under the top
     * scroll edge and follows flow order, skipping rows that lie wholly to the left or right of
     * the view.
     */
    public int firstVisibleOffset() {
        if(layout == null)
            return 0;
        // beginPage returns true only when it opened a page. Only then does this method call
        // endPage, on each return path, so a page opened by a caller stays open.
        boolean wasClean = painter.beginPage();

        for(Box row = layout.deepestBoxAt(scrollY()); row != null; row = row.getNextInFlow()) {
            if(row.getContentLeft() + row.getContentWidth() < scrollX() ||
                    row.getContentLeft() > scrollX() + viewport.width())
                continue;
            // Throughout the class, getFixedOffset is looped over as the row's line count,
            // getIntrinsicWidth gives a line's span of logical offsets, and getIntrinsicHeight
            // gives its pixel height.
            int offset = row.getFixedOffset();
            int fy = row.getContentTop();
            int fx = 0;
            // fy walks down the row line by line. At the first line whose top is at or below the
            // scroll top, fx advances until the caret for that offset falls inside the view's
            // horizontal span, and the row's absolute offset plus fx is returned.
            for(int ofs = 0; ofs < offset; ofs ++) {
                if(fy >= scrollY()) {
                    for(; fx < row.getIntrinsicWidth(ofs); fx ++) {
                        Point2 pt = row.caretPosition(painter, fx);
                        if(pt.x >= scrollX() && pt.x <= scrollX() + viewport.width())
                            break;
                    }
                    int cur = fx + row.getAbsoluteOffset();
                    if(wasClean)
                        painter.endPage();
                    return cur;
                }
                fy += row.getIntrinsicHeight(ofs);
                fx += row.getIntrinsicWidth(ofs);
            }
        }
        // When no scanned row yields an offset, the content length is returned.
        if(wasClean)
            painter.endPage();
        return contentLength();
    }

    /**
     * Walks the box tree backwards from its deepest last leaf. cur starts at the content length
     * and loses each leaf's extent, so it holds the start offset of the leaf being tested. Returns
     * -1 when there is no tree or when no caret position of any leaf lies in the view.
     */
    public int lastVisibleOffset() {
        boolean wasClean = painter.beginPage();

        Box row = layout;
        Rect2 vp = new Rect2(scrollX(), scrollY(), viewport.width(), viewport.height());
        int cur = contentLength();
        while(row != null) {
            if(row.getLastChild() != null) {
                row = row.getLastChild();
                continue;
            }
            cur -= row.getExtent();
            // Leaves that do not overlap the view in both directions are passed over.
            Rect2 intersection = vp.intersect(row.left, row.top, row.right, row.bottom);
            if(intersection.width() != 0 && intersection.height() != 0) {
                Point2 pt;
                int ofs = row.getExtent();
                int fy = row.getContentTop();
                // ofs starts at the leaf's extent and is reduced line by line from the end while
                // fy lies below the view bottom. It then steps back one offset at a time until its
                // caret point is inside the view; cur plus ofs is the last visible offset.
                for(int i = row.getFixedOffset(); i -- != 0;) {
                    if(vp.bottom < fy) {
                        fy -= row.getIntrinsicHeight(i);
                        ofs -= row.getIntrinsicWidth(i);
                    } else break;
                }

                while(ofs != 0) {
                    ofs --;
                    pt = row.caretPosition(painter, ofs);
                    if(vp.contains(pt.x, pt.y)) {
                        if(wasClean)
                            painter.endPage();
                        return cur + ofs;
                    }
                }
            }
            // After a leaf, move to its previous sibling. With none, climb to the parent and
            // repeat, ending at the root.
            for(;;) {
                if(row.getPrevious() != null) {
                    row = row.getPrevious();
                    break;
                }
                if((row = row.getParent()) == null)
                    break;
                // On the way up, cur loses the lengths of the nodes from the parent's node up to
                // its first child's node, which keeps cur a logical offset as the walk leaves the
                // children.
                for(MarkupNode node = row.getNode(); node != row.getFirstChild().getNode(); node = node.getNextNode())
                  cur -= node.getTextLength();
            }
        }
        if(wasClean)
            painter.endPage();
        return -1;
    }

    /**
     * The root box's extent is the document length in logical offsets, or 0 without a document.
     */
    public int contentLength() {
        return layout != null? (layout.getExtent()): 0;
    }

    public int scrollX() {
        return scroll.x;
    }

    public int scrollY() {
        return scroll.y;
    }

    public int contentHeight() {
        return layout != null? (layout.getHeight()): 0;
    }

    public int contentWidth() {
        return layout != null? (layout.getWidth()): 0;
    }

    /**
     * Repaints the screen area covering the logical range between the two offsets, in either
     * order; equal offsets paint nothing. The range must lie inside the content, as the assertion
     * below checks row by row.
     */
    void invalidateRange(int a1, int a2) {
        if(a1 == a2)
            return;
        int min = Math.min(a1, a2);
        int len = Math.max(a1, a2) - min;
        AppConstants ofs = new AppConstants();
        Box row = rowAt(min, ofs);
        while(len > 0) {
            Assert.assertTrue(row != null);
            // Layout coordinates become screen coordinates by adding the viewport origin and
            // removing the scroll point. The rectangle starts one pixel left of the row and is two
            // pixels wider than its content.
            int xs = viewport.left - scrollX() + row.getContentLeft();
            int ys = viewport.top - scrollY() + row.getContentTop();
            int xe = row.getContentWidth() + 2;
            xs --;
            int ye = 0;
            int i;
            for(i = 0; i < row.getFixedOffset(); i ++) {
                if (row.getIntrinsicWidth(i) < ofs.value) {
                    ofs.value -= row.getIntrinsicWidth(i);
                    ys += row.getIntrinsicHeight(i);
                } else {
                    ye += row.getIntrinsicHeight(i);
                    if (len < row.getIntrinsicWidth(i) - ofs.value) {
                        len = 0;
                        break;
                    }
                    len -= row.getIntrinsicWidth(i) - ofs.value;
                    ofs.value = 0;
                }
            }
            updateViewport(new Rect2(xs, ys, xe, ye));
            // A range longer than the row continues from the first line of the next row in flow.
            row = row.getNextInFlow();
        }
    }

    /**
     * Repaints what differs between the old selection a1..a2 and the new a3..a4. Disjoint ranges
     * are both repainted in full. Overlapping ranges repaint the stretch between the two lower
     * ends and the stretch between the two upper ends, so going from 5..10 to 5..14 repaints only
     * 10..14.
     */
    void invalidateRegion(int a1, int a2, int a3, int a4) {
        if(Math.max(a1, a2) < Math.min(a3, a4) || Math.min(a1, a2) > Math.max(a3, a4)) {
            invalidateRange(a1, a2);
            invalidateRange(a3, a4);
            return;
        }
        invalidateRange(Math.min(a1, a2), Math.min(a3, a4));
        invalidateRange(Math.max(a1, a2), Math.max(a3, a4));
    }


    /* Resizes the viewport; when scaling by width, a changed width reflows the layout. */
    public void setScale(int new_scale, int new_vwidth, boolean scale_by_width) {
        boolean reflow = false;

        if (scale_by_width) {
            if (new_scale != viewport.width() && new_scale != 0)
                reflow = true;
            zoom = new_scale;
        }

        viewport.setSize(new_scale, new_vwidth);

        if (reflow) {
            reflow();
            return;
        }

        // Without a relayout, the caret state in tmpState, left by the last layoutAt, is brought
        // back into view.
        if (layout != null) {
            boolean wasClean = painter.beginPage();

            adjustScroll(tmpState);

            if (wasClean)
                painter.endPage();
        }
    }

    /**
     * tmpState holds layout coordinates, so the viewport origin is added and the scroll point
     * removed. Callers run layoutAt first so that tmpState matches the cursor.
     */
    void updateCaretView() {
        owner.drawGlyph(
                tmpState.x + viewport.left - scrollX(),
                tmpState.y + viewport.top - scrollY(),
                tmpState.height);
    }

    /* Scrolls so that the given position is visible; returns true if the view has to be repainted. */
    public boolean adjustScroll(LayoutState new_pos) {
        boolean drawnew;

        drawnew = false;

        if (scroll.y != 0 && contentHeight() <= viewport.height()) {
            drawnew = true;
            scroll.y = 0;
        }
        if (scroll.x != 0 && contentWidth() <= viewport.width()) {
            drawnew = true;
            scroll.x = 0;
        }

        int new_h;

        Rect2 vr = new Rect2(scrollX(), scrollY(), viewport.width(), viewport.height());

        int rect_y = new_pos.row.getContentTop();
        new_h = new_pos.height;
        int acc = 0;
        for(int i = 0; i < new_pos.row.getFixedOffset(); i ++) {
            new_h = new_pos.row.getIntrinsicHeight(i);
            acc += new_pos.row.getIntrinsicWidth(i);
            if(acc > new_pos.offset)
                break;
            rect_y += new_h;
        }

        // The horizontal correction moves the view by exactly the overshoot past either edge.
        if(new_pos.x > vr.right) {
            scroll.x += new_pos.x - vr.right;
            drawnew = true;
        } else if(new_pos.x < vr.left) {
            scroll.x += new_pos.x - vr.left;
            drawnew = true;
        }

        // A caret line below the view scrolls down by its overshoot. scroll.y is then held between
        // 0 and contentHeight minus the viewport height, and the method returns at once without
        // making the upper check.
        if((rect_y + new_h) > vr.bottom) {
            scroll.y += rect_y + new_h - vr.bottom;
            if(scroll.y > contentHeight() - viewport.height()) {
                scroll.y = contentHeight() - viewport.height();
                if(scroll.y < 0)
                    scroll.y = 0;
            }
            return true;
        }

        // Same for a caret line above the view top, using a negative move.
        if(rect_y < vr.top) {
            scroll.y += rect_y - vr.top;
            if(scroll.y > contentHeight() - viewport.height()) {
                scroll.y = contentHeight() - viewport.height();
                if(scroll.y < 0)
                    scroll.y = 0;
            }
            return true;
        }

        return drawnew;
    }

    /**
     * Moves the cursor back by count, stopping at 0, and returns false when it is already there.
     * With drawremoved the anchor stays, so the selection changes size; without it the anchor
     * follows and the selection collapses.
     */
    public boolean extendSelection(int count, boolean drawremoved) {
        int oldCursor = cursor;
        int oldAnchor = anchor;

        if(cursor == 0)
            return false;

        if(count > cursor)
            count = cursor;
        cursor -= count;
        if(!drawremoved)
            anchor = cursor;

        boolean wasClean = painter.beginPage();

        layoutAt(cursor, tmpState);
        // A scroll needs a full repaint; otherwise only the changed part of the selection is
        // repainted.
        if(adjustScroll(tmpState))
            updateViewport(viewport);
        else
            invalidateRegion(oldCursor, oldAnchor, cursor, anchor);

        updateCaretView();

        if(wasClean)
            painter.endPage();
        return true;
    }

    /**
     * Forward counterpart of extendSelection: the cursor advances by count but no further than the
     * content length, and false means it was already at the end.
     */
    public boolean growSelection(int count, boolean drawremoved) {
        int oldCursor = cursor;
        int oldAnchor = anchor;

        if(cursor == contentLength())
            return false;

        if(cursor + count > contentLength())
            count = contentLength() - cursor;
        cursor += count;
        if(!drawremoved)
            anchor = cursor;

        boolean wasClean = painter.beginPage();

        layoutAt(cursor, tmpState);
        if(adjustScroll(tmpState))
            updateViewport(viewport);
        else
            invalidateRegion(oldCursor, oldAnchor, cursor, anchor);

        updateCaretView();

        if(wasClean)
            painter.endPage();
        return true;
    }

    /**
     * Scrolls the view upwards. With track_to_hyper it first tries findNextMatch and stops if a
     * link was selected. Otherwise the step is the height of the line at the top edge; with
     * previous it is a page, the viewport height less the next line's height, so 300 and 20 give
     * 280. When nothing moved, it tries to scroll the rest of the way to the top. As a last step,
     * it collapses a selection once the link search has reached the document start.
     */
    public boolean moveVertical(boolean track_to_hyper, boolean previous) {
        if(layout == null)
            return false;
        boolean wasClean = painter.beginPage();

        int dy, ofs, fy;

        boolean ret = false;

        BoolHolder stop = new BoolHolder(false);

        if(track_to_hyper && findNextMatch(stop)) {
            if(wasClean)
                painter.endPage();
            return true;
        }

        // The probe line is the first line of the box under the top scroll edge whose bottom
        // reaches that edge; when none does, the row's last line is used.
        ofs = scrollY();

        Box row = layout.deepestBoxAt(ofs);

        if(row != null) {
            if(row.getFixedOffset() != 0) {
                fy = row.getContentTop();
                int i;
                for(i = 0; i < row.getFixedOffset(); i ++) {
                    fy += row.getIntrinsicHeight(i);
                    if(fy >= ofs)
                        break;
                }
                if(i == row.getFixedOffset())
                    i --;
                if(previous) {
                    if(i >= row.getFixedOffset() - 1) {
                        // The line after the probe lies in a later box. Boxes with no height are
                        // skipped and the walk descends to a first leaf, whose first line gives
                        // the step. A leaf with no lines gives the doubled default depth, and the
                        // end of the flow gives 0.
                        row = row.getNextInFlow();
                        while(row != null) {
                            while(row != null && row.getHeight() == 0)
                                row = row.getNextInFlow();
                            if(row == null || row.getFirstChild() == null)
                                break;
                            row = row.getFirstChild();
                        }
                        if(row == null)
                            dy = 0;
                        else if(row.getFixedOffset() == 0)
                            dy = measureLineHeight();
                        else dy = row.getIntrinsicHeight(0);
                    } else
                        dy = row.getIntrinsicHeight(i + 1);
                } else
                    dy = row.getIntrinsicHeight(i);
            } else
                /* Row's height is zero. Generate some height. */
                dy = measureLineHeight();

            if(dy != 0) {
                if(previous)
                    dy = viewport.height() - dy;
            } else dy = 0;
        } else
            dy = 0;

        // scrollVerticalBy treats a positive amount as an upward move and returns the amount
        // applied, so 0 means the view did not move.
        if(dy != 0 && scrollVerticalBy(dy) != 0)
            ret = true;

        // The link search runs again because the scroll may have brought new links into view.
        if(track_to_hyper && findNextMatch(stop)) {
            if(wasClean)
                painter.endPage();
            return true;
        }

        if(!ret && scrollY() != 0) {
            if(scrollVerticalBy(scrollY()) != 0)
                ret = true;
        }
        if(cursor != anchor && !ret && stop.value) {
            setSelection(cursor, cursor, false);
            ret = true;
        }

        if(wasClean)
            painter.endPage();

        return ret;
    }

    /**
     * Downward counterpart of moveVertical: it probes the line at the bottom edge of the view,
     * searches forwards with findNextMatchDown, and scrolls by a negative amount. Here previous
     * false steps by the following line's height, and previous true by a page less the line at the
     * edge.
     */
    public boolean moveVerticalDown(boolean track_to_hyper, boolean previous) {
        if(layout == null)
            return false;
        boolean wasClean = painter.beginPage();

        int dy, ofs, fy;

        boolean ret = false;

        BoolHolder stop = new BoolHolder(false);

        if(track_to_hyper && findNextMatchDown(stop)) {
            if(wasClean)
                painter.endPage();
            return true;
        }

        ofs = scrollY() + viewport.height();

        Box row = layout.deepestBoxAt(ofs);

        if(row != null) {
            if(row.getFixedOffset() != 0) {
                fy = row.getContentTop();
                int i;
                for(i = 0; i < row.getFixedOffset(); i ++) {
                    fy += row.getIntrinsicHeight(i);
                    if(fy >= ofs)
                        break;
                }
                if(i == row.getFixedOffset())
                    i --;
                if(!previous) {
                    if(i >= row.getFixedOffset() - 1) {
                        row = row.getNextInFlow();
                        while(row != null) {
                            while(row != null && row.getHeight() == 0)
                                row = row.getNextInFlow();
                            if(row == null || row.getFirstChild() == null)
                                break;
                            row = row.getFirstChild();
                        }
                        if(row == null)
                            dy = 0;
                        else if(row.getFixedOffset() == 0)
                            dy = measureLineHeight();
                        else dy = row.getIntrinsicHeight(0);
                    } else
                        dy = row.getIntrinsicHeight(i + 1);
                } else
                    dy = row.getIntrinsicHeight(i);
            } else
                /* Row's height is zero. Generate some height. */
                dy = measureLineHeight();

            if(dy != 0) {
                if(previous)
                    dy = viewport.height() - dy;
            } else dy = 0;
        } else
            dy = 0;

        if(dy != 0 && scrollVerticalBy(-dy) != 0)
            ret = true;

        if(track_to_hyper && findNextMatchDown(stop)) {
            if(wasClean)
                painter.endPage();
            return true;
        }

        // When nothing moved and content remains below, scrollY minus contentHeight is a large
        // negative step, which scrollVerticalBy limits to the last page.
        if(!ret && contentHeight() > viewport.height() && scrollY() + viewport.height() < contentHeight()) {
            if(scrollVerticalBy(scrollY() - contentHeight()) != 0)
                ret = true;
        }
        if(selectionLength() != 0 && !ret && stop.value) {
            setSelection(cursor, cursor, false);
            ret = true;
        }

        if(wasClean)
            painter.endPage();

        return ret;
    }

    /* Moves the cursor down by the given number of lines, keeping the column where possible. */
    public boolean moveByWords(int numWords, boolean drawRemoved) {
        if(numWords <= 0)
            return false;

        int oldCursor = cursor;
        int oldAnchor = anchor;
        if(cursor == contentLength())
            return false;

        boolean wasClean = painter.beginPage();

        AppConstants lineOffset = new AppConstants();
        Box row = layout.findAtOffset(cursor, lineOffset);
        if(row == null)
            return false;
        // lOffset is the logical offset where the cursor's row begins.
        int lOffset = cursor - (int)lineOffset.value;
        int line = 0, acc2 = 0;
        int column;
        // Find the cursor's line in the row: acc2 sums the widths of the lines before it, and
        // column is the cursor's offset within that line, or 0 past the last line.
        while(true) {
            if(line >= row.getFixedOffset()) {
                column = 0;
                break;
            }
            if(lineOffset.value < row.getIntrinsicWidth(line)) {
                column = (int)lineOffset.value;
                break;
            }
            lineOffset.value -= row.getIntrinsicWidth(line);
            acc2 += row.getIntrinsicWidth(line);
            line ++;
        }
        Box row2;
        // When the target line is beyond this row, the row's remaining lines are used up and the
        // walk moves to the next sibling in flow that has lines. With no such row, the target
        // becomes the current row's last line.
        while(line + numWords >= row.getFixedOffset()) {
            row2 = row.getNextSiblingInFlow();
            while(row2 != null && row2.getFixedOffset() == 0)
                row2 = row2.getNextSiblingInFlow();
            if(row2 == null) {
                numWords = row.getFixedOffset() - line - 1;
                break;
            }
            numWords -= row.getFixedOffset() - line;
            lOffset = row2.getAbsoluteOffset();
            row = row2;
            line = acc2 = 0;
        }
        for(; numWords > 0; numWords --, line ++)
            acc2 += row.getIntrinsicWidth(line);
        cursor = lOffset + acc2 + (row.getIntrinsicWidth(line) < column? row.getIntrinsicWidth(line): column);
        if(cursor == oldCursor) {
            if(wasClean)
                painter.endPage();
            return false;
        }
        if(!drawRemoved)
            anchor = cursor;
        layoutAt(cursor, tmpState);
        if(adjustScroll(tmpState))
            updateViewport(viewport);
        else
            invalidateRegion(oldCursor, oldAnchor, cursor, anchor);
        updateCaretView();

        if(wasClean)
            painter.endPage();
        return true;
    }

    /* Moves the cursor up by the given number of lines, keeping the column where possible. */
    public boolean moveByWordsBack(int numWords, boolean drawremoved) {
        int oldCursor = cursor;
        int oldAnchor = anchor;
        if(cursor == 0)
            return false;

        boolean wasClean = painter.beginPage();

        AppConstants lineOffset = new AppConstants();
        Box row = layout.findAtOffset(cursor, lineOffset);
        if(row == null)
            return false;
        int lOffset = cursor - (int)lineOffset.value;
        int line = 0, acc2 = 0;
        int column;
        while(true) {
            if(line >= row.getFixedOffset()) {
                column = 0;
                break;
            }
            if(lineOffset.value < row.getIntrinsicWidth(line)) {
                column = (int)lineOffset.value;
                break;
            }
            lineOffset.value -= row.getIntrinsicWidth(line);
            acc2 += row.getIntrinsicWidth(line);
            line ++;
        }
        Box row2;
        while(numWords > line) {
            row2 = row.getPrevInFlow();
            while(row2 != null && row2.getFixedOffset() == 0) {
                row2 = row2.getPrevInFlow();
            }
            if(row2 == null) {
                numWords = line;
                break;
            }
            line ++;
            numWords -= line;
            lOffset = row2.getAbsoluteOffset();
            line = row2.getFixedOffset() - 1;
            acc2 = row2.getExtent() - row2.getIntrinsicWidth(line);
            row = row2;
        }
        // Step up the remaining lines, subtracting each passed line's width from acc2.
        for(; numWords > 0; numWords --) {
            line --;
            acc2 -= row.getIntrinsicWidth(line);
        }
        cursor = lOffset + acc2 + (row.getIntrinsicWidth(line) < column? row.getIntrinsicWidth(line): column);
        if(cursor == oldCursor) {
            if(wasClean)
                painter.endPage();
            return false;
        }
        if(!drawremoved)
            anchor = cursor;
        layoutAt(cursor, tmpState);
        if(adjustScroll(tmpState))
            updateViewport(viewport);
        else
            invalidateRegion(oldCursor, oldAnchor, cursor, anchor);
        updateCaretView();

        if(wasClean)
            painter.endPage();
        return true;
    }

    /**
     * Converts a screen point to a logical offset; returns 0 without a document and -1 when the
     * hit test finds no row.
     */
    public int offsetAt(int x, int y, boolean fdraw) {
        if(layout == null)
            return 0;

        boolean wasClean = painter.beginPage();

        // Translate x and y into logical units
        x += scrollX();
        y += scrollY();
        x -= viewport.left;
        y -= viewport.top;

        Assert.assertTrue(layout != null);

        Box.Hit hit = new Box.Hit();
        Box row = layout.hitTest(painter, x, y, hit, fdraw);

        if(row == null) {
            if(wasClean)
                painter.endPage();
            return -1;
        }
        // The hit gives a node and an offset inside it. The lengths of the nodes from the row's
        // node up to the hit node are added to the row's absolute offset.
        x = row.getAbsoluteOffset();
        MarkupNode node = row.getNode();

        while(node != hit.node) {
            x += node.getTextLength();
            node = Box.findNextNodeOutside(node, null);
        }
        x += hit.offset;
        if(wasClean)
            painter.endPage();
        return x;
    }

    /**
     * Clears the part of new_vp that lies inside the viewport, clips drawing to it, and has the
     * box tree draw the matching area, whose origin is new_vp's origin turned into layout
     * coordinates.
     */
    public void updateViewport(Rect2 new_vp) {
        boolean wasClean = painter.beginPage();

        // The editable flag is handed to the painter before each draw.
        painter.setEnabled(editable);

        Rect2 by_ext = new_vp.intersect(viewport.left, viewport.top, viewport.right, viewport.bottom);

        owner.fillRect(by_ext.left, by_ext.top, by_ext.right, by_ext.bottom);

        owner.clipRect(by_ext.left, by_ext.top, by_ext.right, by_ext.bottom);
        int x = new_vp.left - viewport.left + scrollX();
        int y = new_vp.top - viewport.top + scrollY();

        if(layout != null)
            layout.draw(new Rect2(x, y, new_vp.width(), new_vp.height()), painter);
        if(wasClean)
            painter.endPage();
    }

    /**
     * A positive dx lowers scroll.x. The amount is limited so that scroll.x stays between 0 and
     * contentWidth minus the viewport width, and the applied amount is returned. With content
     * 1000, viewport 400, scroll.x 550 and dx -100, dx becomes -50 and scroll.x becomes 600.
     * Content narrower than the viewport gives 0.
     */
    public int scrollHorizontalBy(int dx) {
        if(contentWidth() < viewport.width())
            return 0;
        if(dx < 0) {
            if(scroll.x - dx > contentWidth() - viewport.width())
                dx = viewport.width() + scroll.x - contentWidth();
        } else if(scroll.x - dx < 0)
            dx = scroll.x;
        scroll.x -= dx;
        if(dx != 0) {
            boolean wasClean = painter.beginPage();
            updateViewport(viewport);
            updateCaretView();
            if(wasClean)
                painter.endPage();
        }
        return dx;
    }

    /**
     * Vertical counterpart of scrollHorizontalBy, with a further limit that keeps scroll.y at or
     * above the last page after the move.
     */
    public int scrollVerticalBy(int dy) {
        if(contentHeight() < viewport.height())
            return 0;
        if(dy < 0) {
            if(scroll.y - dy > contentHeight() - viewport.height())
                dy = viewport.height() + scroll.y - contentHeight();
        } else if(scroll.y - dy < 0)
            dy = scroll.y;
        scroll.y -= dy;
        if(scroll.y > contentHeight() - viewport.height()) {
            scroll.y = contentHeight() - viewport.height();
            if(scroll.y < 0)
                scroll.y = 0;
        }
        if(dy != 0) {
            boolean wasClean = painter.beginPage();
            updateViewport(viewport);
            updateCaretView();
            if(wasClean)
                painter.endPage();
        }
        return dy;
    }

    /* --- Document positioning --- */
    public boolean setSelectionEnd(int offset, boolean drawremoved) {
        if(root == null)
            return false;

        boolean wasClean = painter.beginPage();

        if(offset > contentLength())
            return false;

        int oldCursor = cursor;
        int oldAnchor = anchor;

        if(!drawremoved)
            anchor = offset;

        cursor = offset;

        layoutAt(cursor, tmpState);

        if(adjustScroll(tmpState))
            updateViewport(viewport);
        else
            invalidateRegion(oldCursor, oldAnchor, cursor, anchor);

        updateCaretView();

        if(wasClean)
            painter.endPage();

        return true;
    }

    /* Changes the selection range, repainting only the changed part unless
       search is set and the view had to scroll to show the new cursor. */
    public void setSelection(int start, int end, boolean search) {
        boolean wasClean = painter.beginPage();

        Assert.assertTrue(start <= contentLength());
        Assert.assertTrue(end <= contentLength());

        // cursor becomes start and anchor becomes end, so the link search passes the link end
        // first to leave the cursor after the link and the anchor on its start.
        int oldStart = cursor;
        int oldEnd = anchor;
        anchor = end;
        cursor = start;

        layoutAt(cursor, tmpState);

        // Without search, or without a caret row, adjustScroll is never called, so the scroll
        // point stays and only the changed selection parts are repainted.
        if(!search || tmpState.row == null || !adjustScroll(tmpState))
            invalidateRegion(oldStart, oldEnd, start, end);
        else updateViewport(viewport);

        updateCaretView();

        if(wasClean)
            painter.endPage();
    }

    /**
     * scroll.y loses scrollY minus numLines, so it ends at numLines after the usual limits; the
     * argument acts as an absolute vertical position.
     */
    public void scrollUp(int numLines) {
        scrollVerticalBy(scrollY() - numLines);
    }

    /**
     * Puts the caret line of logOffset at the top of the view, limited to the last page; offset 0
     * returns to the origin. scroll.x is reset only when the layout is exactly as wide as the
     * viewport.
     */
    public void scrollToOffset(int logOffset) {

        if(layout == null)
            return;
        boolean wasClean = painter.beginPage();
        Point2 pt;

        if(logOffset != 0) {
            pt = layout.caretPosition(painter, logOffset);
            scroll.y = pt.y;
            if(scroll.y > contentHeight() - viewport.height()) {
                scroll.y = contentHeight() - viewport.height();
                if(scroll.y < 0)
                    scroll.y = 0;
            }
            if(layout.getWidth() == viewport.width())
                scroll.x = 0;
        } else {
            scroll.x = 0;
            scroll.y = 0;
        }
        updateViewport(viewport);
        updateCaretView();

        if(wasClean)
            painter.endPage();
    }

    /**
     * As with scrollUp, scroll.x ends at pixels after the limits.
     */
    public void scrollLeft(int pixels) {
        scrollHorizontalBy(scrollX() - pixels);
    }

    /**
     * Caret geometry filled by layoutAt: the row box holding the offset, the offset inside that
     * row, the caret's layout x and y, and its height taken from the painter's depth.
     */
    public static class LayoutState {
        int height, x, y;
        Box row;
        int offset;
    }

    public void repaint() {
        setViewport(viewport);
    }

    /**
     * Lays the tree out again at the zoom width. A failed layout drops the document through reset
     * and returns false; a missing document counts as success. Afterwards the caret state is
     * rebuilt and the scroll point is limited to the new content height.
     */
    public boolean reflow() {
        if(layout != null) {
            boolean wasClean = painter.beginPage();
            layout.setSize(zoom, 0);
            if(!layout.layout(painter)) {
                reset();
                if(wasClean)
                    painter.endPage();
                return false;
            }
            layoutAt(cursor, tmpState);
            adjustScroll(tmpState);
            if(scroll.y > contentHeight() - viewport.height()) {
                scroll.y = contentHeight() - viewport.height();
                if(scroll.y < 0)
                    scroll.y = 0;
            }
            if(wasClean)
                painter.endPage();
        }
        return true;
    }

    /**
     * Drops the box tree and the document and sets scroll and selection to 0. The root is detached
     * only when setDocument was given wrap. Nothing is repainted.
     */
    public void reset() {
        if(layout != null) {
            layout.clear();
            layout = null;
        }
        if(root != null) {
            if(wrapText)
                root.detach();
            root = null;
        }
        scroll.x = 0;
        scroll.y = 0;
        cursor = anchor = 0;
    }

    public boolean setDocument(MarkupNode root) {
        return setDocument(root, true);
    }

    /**
     * Always starts from reset. A null box tree or a failed layout leaves the editor empty and
     * returns false. On success the selection is at 0, and tmpState holds its caret for later use
     * by adjustScroll and updateCaretView.
     */
    public boolean setDocument(MarkupNode root, boolean wrap) {
        reset();
        this.root = root;
        this.wrapText = wrap;
        layout = new BoxBuilder().build(root);
        if(layout == null) {
            reset();
            return false;
        }
        boolean wasClean = painter.beginPage();

        if(zoom != 0) {
            // A nonzero zoom is the layout width, with 1000 passed as the other size; with zoom 0
            // both sizes are 1000 and no layout pass runs.
            layout.setSize(zoom, 1000);
            if(!layout.layout(painter)) {
                if(wasClean)
                    painter.endPage();
                reset();
                return false;
            }
        } else
            layout.setSize(1000, 1000);

        cursor = anchor = 0;
        layoutAt(0, tmpState);

        if(wasClean)
            painter.endPage();
        return true;
    }

    /**
     * Fills target with the caret geometry for offset. The offset may equal the content length;
     * the caret then uses the last character, and its x is moved past that character's width.
     */
    void layoutAt(int offset, LayoutState target) {
        Assert.assertTrue(offset <= contentLength());
        // For content of length 5, offset 5 becomes caretOffset 4; empty content keeps offset 0.
        int caretOffset = offset == contentLength() && contentLength() != 0? offset - 1: offset;

        AppConstants lineOffset = new AppConstants();

        // target.offset is seeded into lineOffset, and the value found there after rowAt is taken
        // as the offset inside the found row.
        lineOffset.value = target.offset;
        target.row = rowAt(caretOffset, lineOffset);
        target.offset = (int)lineOffset.value;

        if(target.row != null) {
            Point2 pt = target.row.caretPosition(painter, target.offset);
            target.x = pt.x;
            target.y = pt.y;
            MarkupNode node = target.row.nodeAt(target.offset, lineOffset);
            StyleProps props = new StyleProps();
            // The style of the node at the caret is applied to the painter, whose depth then gives
            // the caret height.
            Box.applyNodeStyle(node, props, 144, painter);
            painter.clipRect(props.colorIndex, props.fontStyle,
                props.bitFlags, props.tabStop);
            target.height = painter.getDepth();
            // caret after the last character: advance past it
            if(caretOffset + 1 == offset && node != null) {
                if(node.getNodeType() == 1)
                    target.x += painter.measureChar(node.getText()[(int)lineOffset.value]);
            }
        } else {
            // When no row holds the offset, the caret sits at the layout origin with the default
            // style's height.
            target.row = layout;
            target.x = target.y = 0;
            painter.clipRect(margins.colorIndex, margins.fontStyle, margins.bitFlags, margins.tabStop);
            target.height = painter.getDepth();
        }
    }

    /* Gets physical coordinates of caret position in current page */
    public Point2 getPointAt(int offset) {
        // Caret point for offset in screen coordinates; asserts that a document is loaded.
        Point2 pt;

        Assert.assertTrue(layout != null);
        pt = layout.caretPosition(painter, offset);
        pt.x += viewport.left - scrollX();
        pt.y += viewport.top - scrollY();

        return pt;
    }

    Box rowAt(int offset, AppConstants lineOffset) {
        if(layout == null)
            return null;
        return layout.findAtOffset(offset, lineOffset);
    }

    // use this function to get the offset of the beginning of the
    // particularly marked up string (anchor's href, for example)
    public int offsetOfLink(String href) {
        MarkupNode node = root;
        int index = 0;
        while(node != null) {
            if(node.getNodeType() == 7) {
                String s = node.getAttribute(2);
                if(s != null)
                    if(href.equals(s)) {
                        break;
                    }
            }
            index += node.getTextLength();
            node = node.getNextNode();
        }
        return node != null? index: -1;
    }

    // returns a specific node and that part of the string that is visible
    public MarkupNode nodeAt(int logOffset, AppConstants stringStart) {
        // Returns the node holding logOffset and stores the offset inside it in stringStart, or
        // returns null past the end. With a tree, the walk starts at the row found for the offset
        // and is bounded by layout.getNextNode(); without one, it starts at the document root.
        // Zero-length nodes are passed over, so with lengths 3, 0 and 5 in walk order, offset 4
        // lands at 1 in the third node.
        int acc = logOffset;
        MarkupNode node = root, stop = null;
        if (layout != null) {
            stop = layout.getNextNode();
            Box row = rowAt(logOffset, stringStart);
            acc = (int)stringStart.value;
            if(row != null)
                node = row.getNode();
            else
                return null;
        }
        while(node != null) {
            if(acc < node.getTextLength()) {
                stringStart.value = acc;
                return node;
            }
            acc -= node.getTextLength();
            node = Box.findNextNodeOutside(node, stop);
        }
        return null;
    }

    /* Returns up to length characters starting at logOffset; other non-empty
       nodes contribute a line feed (a space for type 13). With styled set,
       text styled 1 or 3 is skipped and text styled 2 is masked with '?'. */
    public String getText(int logOffset, int length, boolean styled) {
        AppConstants stringStart = new AppConstants();
        MarkupNode node = nodeAt(logOffset, stringStart);
        int start = (int)stringStart.value;
        if(node == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        StyleProps props = new StyleProps();
        for(; node != null && length > 0; node = Box.findNextNodeOutside(node, null)) {
            int type = node.getNodeType();
            if(type == 1) {
                boolean handled = false;
                if(styled) {
                    Box.applyNodeStyle(node, props, 128, painter);
                    switch(props.colorIndex) {
                        case 1:
                        case 3:
                            // Skipped text still uses up length, so the result can be shorter than
                            // requested.
                            if(length < node.getTextLength())
                                length = 0;
                            else
                                length -= node.getTextLength();
                            handled = true;
                            break;
                        case 2:
                            for(int k = 0; length > 0 && k < node.getTextLength(); length --, k ++)
                                buffer.append('?');
                            handled = true;
                            break;
                        default:
                            break;
                    }
                }
                if(!handled) {
                    String s = node.textSubstring(start, length);
                    buffer.append(s);
                    length -= s.length();
                }
            } else {
                // Other nodes with no text add nothing.
                if(node.getTextLength() <= 0)
                    continue;
                Assert.assertTrue(node.getTextLength() > 0);
                Assert.assertTrue(node.getNodeType() == 10 || node.getNodeType() == 11 || node.getNodeType() == 13);
                if(node.getNodeType() == 13)
                    buffer.append(' ');
                else
                    buffer.append('\n');
                length --;
            }
            // The start offset applies to the first node only; later nodes are read from their
            // beginning.
            start = 0;
        }
        return buffer.toString();
    }

    /* Returns the attribute of the node at the offset or of its nearest ancestor having it. */
    public String findAttribute(int logOffset, int attribute) {
        // The loop reads the attribute from the node first and then from each parent in turn,
        // ending at the first non-null value. Returns null when the offset has no node or no
        // ancestor has the attribute.
        MarkupNode node = nodeAt(logOffset, new AppConstants());
        String s;
        for(s = null; s == null && node != null; s = node.getAttribute(attribute), node = node.getParent())
            ;
        return s;
    }

    /*
        Classifies a text range against the visible area (inset by 4):
        0 - above, 1 - below, 2 - spans it, 3 - an end is inside, 4 - empty range
    */
    public int classifyRect(int offset, int length) {
        if(length == 0)
            return 4;
        // The view in layout coordinates, shrunk by 4 on every side.
        Rect2 browvp = new Rect2(scrollX(), scrollY(), viewport.width(), viewport.height());
        browvp.left += 4;
        browvp.top += 4;
        browvp.right -= 4;
        browvp.bottom -= 4;

        LayoutState q = new LayoutState();
        // A range whose first or last character has its caret top or bottom inside the shrunk view
        // is 3.
        layoutAt(offset, q);
        if(browvp.contains(q.x, q.y) || browvp.contains(q.x, q.y + q.height))
            return 3;
        layoutAt(offset + length - 1, q);
        if(browvp.contains(q.x, q.y)  || browvp.contains(q.x, q.y + q.height))
            return 3;
        // The remaining codes rest on the last character alone: 0 when its caret ends at or above
        // the top, 1 when it starts at or below the bottom, otherwise 2.
        if(q.y + q.height <= browvp.top)
            return 0;
        if(q.y >= browvp.bottom)
            return 1;
        return 2;
    }

    /**
     * Finds the nearest type 7 node at or above the node at logOffset and returns its span, or
     * null when there is none.
     */
    public Span spanAt(int logOffset) {
        AppConstants offset = new AppConstants();

        MarkupNode node = nodeAt(logOffset, offset);
        if(node == null)
            return null;
        MarkupNode node2 = node;
        do {
            if(node2.getNodeType() == 7) {
                Span span = new Span();
                // start is the beginning of the node at logOffset, moved back over the nodes
                // between the type 7 node and it. length adds those nodes, the node itself, and
                // each node after it up to the type 7 node's deepest last descendant.
                span.start = logOffset;
                span.start -= (int)offset.value;
                span.length = node.getTextLength();
                MarkupNode prev = node.getPreviousNode();
                while(prev != node2) {
                    span.start -= prev.getTextLength();
                    span.length += prev.getTextLength();
                    prev = prev.getPreviousNode();
                }
                MarkupNode last = node2;
                while(last.getLastChild() != null)
                    last = last.getLastChild();
                while(last != node) {
                    span.length += last.getTextLength();
                    last = last.getPreviousNode();
                }
                span.prefix = node2.getAttribute(1);
                span.suffix = node2.getAttribute(2);
                return span;
            }
            node2 = node2.getParent();
        } while(node2 != null);

        return null;
    }

    /**
     * Returns the word at logOffset as a span, joined across neighbouring text nodes. Returns null
     * when the node is not type 1, when the offset is on a separator, or when the word is empty.
     */
    public Span selectionAt(int logOffset) {
        AppConstants offset = new AppConstants();

        MarkupNode node = nodeAt(logOffset, offset);
        if(node == null)
            return null;
        Span span;
        if(node.getNodeType() != 1)
            return null;

        AppConstants lineOffset = new AppConstants(), lineLength = new AppConstants();

        findWordBounds((int)offset.value, node.getText(), lineOffset, lineLength);
        if(lineLength.value == 0)
            return null;

        // The word start in logical offsets is logOffset less the distance from the word start to
        // the offset inside the node.
        int selStart = (int)(logOffset - (offset.value - lineOffset.value));
        int selEnd = (int)(selStart + lineLength.value);

        if(lineOffset.value == 0) {
            /* the word starts at the node start - it may continue in preceding text */
            MarkupNode prev = node.getPreviousNode();
            // For nodes "foo" and "bar baz" with the offset inside "bar", the word starts at the
            // node start, so the word holding the last character of "foo" is taken. It fills that
            // whole node, so selStart moves back 3 and the walk goes on to earlier nodes.
            while(prev != null) {
                // Non-text nodes are passed over unless they are blocks, which end the word; empty
                // text nodes are also passed over.
                if(prev.getNodeType() != 1) {
                    if (prev.isBlock())
                        break;
                    prev = prev.getPreviousNode();
                    continue;
                }
                if(prev.getTextLength() == 0) {
                    prev = prev.getPreviousNode();
                    continue;
                }
                AppConstants lineOffset2 = new AppConstants(), lineLength2 = new AppConstants();
                findWordBounds(prev.getTextLength() - 1, prev.getText(), lineOffset2, lineLength2);
                selStart -= lineLength2.value;
                if(lineLength2.value < prev.getTextLength())
                    break;
                prev = prev.getPreviousNode();
            }
        }

        // Mirror of the backward walk: when the word reaches the node end, the word at the start
        // of each following text node is added.
        if(node.getTextLength() == lineOffset.value + lineLength.value) {
            /* the word reaches the node end - it may continue in following text */
            node = node.getNextNode();
            while(node != null) {
                if(node.getNodeType() != 1) {
                    if (node.isBlock())
                        break;
                    node = node.getNextNode();
                    continue;
                }
                if(node.getTextLength() == 0) {
                    node = node.getNextNode();
                    continue;
                }
                AppConstants lineOffset2 = new AppConstants(), lineLength2 = new AppConstants();
                findWordBounds(0, node.getText(), lineOffset2, lineLength2);
                selEnd += lineLength2.value;
                if(lineLength2.value < node.getTextLength())
                    break;
                node = node.getNextNode();
            }
        }

        if(selEnd == selStart)
            return null;

        span = new Span();
        span.start = selStart;
        span.length = selEnd - selStart;
        span.prefix = null;
        span.suffix = null;

        return span;
    }

    public int getViewportX() {
        return viewport.left;
    }

    public int getViewportY() {
        return viewport.top;
    }

    public int getViewportWidth() {
        return viewport.width();
    }

    /**
     * Twice the painter depth under the default style, used as a step for boxes with no lines.
     */
    int measureLineHeight() {
        painter.clipRect(margins.colorIndex, margins.fontStyle, margins.bitFlags, margins.tabStop);
        return painter.getDepth() << 1;
    }

    /**
     * Receives fills, clips and the caret glyph in screen coordinates.
     */
    TextPainter owner;
    Rect2 viewport;
    /**
     * Layout coordinates of the view's top-left corner.
     */
    Point2 scroll;
    TextLayout painter;
    Box layout;
    /**
     * cursor is the moving end of the selection and the caret position, and anchor is the fixed
     * end; both are logical offsets from 0 to contentLength.
     */
    int cursor;
    int anchor;
    /**
     * Caret geometry for cursor, refreshed by layoutAt on each cursor change and read by
     * adjustScroll and updateCaretView.
     */
    LayoutState tmpState;
    MarkupNode root;
    /**
     * Layout width; when it is 0, setDocument skips the layout pass.
     */
    int zoom;
    private boolean editable;
    StyleProps margins;
    /**
     * Set by setDocument; reset detaches the root only when this is true.
     */
    boolean wrapText;

    public StyleProps getMargins() {
        return margins;
    }

    /* Searches the visible links backwards from the bottom of the view (or before
       the selection) and selects the first one found; atEnd is set when the
       document start was reached. */
    public boolean findNextMatch(BoolHolder atEnd) {
        boolean wasClean = painter.beginPage();

        atEnd.value = false;
        int firstOffset = firstVisibleOffset();
        if(firstOffset == -1) {
            if(wasClean)
                painter.endPage();
            return false;
        }

        layoutAt(firstOffset, new LayoutState());

        Rect2 hv = new Rect2(scrollX(), scrollY(), viewport.width(), viewport.height());

        LayoutState link_begin = new LayoutState();
        LayoutState link_end = new LayoutState();

        int logOffset = lastVisibleOffset();
        if(logOffset == -1) {
            if(wasClean)
                painter.endPage();
            return false;
        }

        // A selection overlapping the visible offsets moves the search start. It moves to just
        // before the selection when classifyRect reports it inside, across or below the view, and
        // otherwise to its last character.
        if(selectionLength() > 0) {
            int start = selectionStart();
            int end = selectionLength() + start;
            if(!(end <= firstVisibleOffset() || start > logOffset)) {
                int rta = classifyRect(start, end - start);
                if(rta == 3 || rta == 2 || rta == 1) {
                    if(start > 0)
                        logOffset = start - 1;
                }
                else logOffset = end - 1;
            }
        }

        AppConstants stringAt = new AppConstants();
        MarkupNode node = nodeAt(logOffset, stringAt);

        // textpos is the start offset of node: after node steps to its previous node, the loop
        // update subtracts that node's length. The search ends before the first visible offset.
        for(int textpos = (int)(logOffset - stringAt.value); textpos >= firstOffset; textpos -= node.getTextLength()) {
            if(node.hasLinkAttribute()) {
                Span span = spanAt(textpos);
                layoutAt(span.start, link_begin);
                layoutAt(span.start + span.length - 1, link_end);

                // A link counts as visible when its first and last characters overlap the view
                // vertically and, with their x values put in order, horizontally. A link ending
                // above the view ends the search.
                if(link_begin.y < hv.bottom && link_end.y + link_end.height > hv.top) {
                    int xb = link_begin.x;
                    int xa = link_end.x;
                    if(xb > xa) {
                        xa = link_begin.x;
                        xb = link_end.x;
                    }
                    if(xb < hv.right && xa > hv.left) {
                        // The scroll that shows the link start is applied before the selection
                        // changes. A full repaint follows only when it scrolled, and the cursor
                        // ends after the link.
                        boolean scrolled = adjustScroll(link_begin);
                        setSelection(span.start + span.length, span.start, false);
                        if(scrolled) {
                            updateViewport(viewport);
                            updateCaretView();
                        }
                        if(wasClean)
                            painter.endPage();
                        return true;
                    }
                } else if(link_end.y + link_end.height <= hv.top)
                    break;
            }
            node = node.getPreviousNode();
            if(node == null)
                break;
        }

        // Running out of nodes marks the document start as reached, which moveVertical reads as
        // its cue to collapse the selection.
        if(node == null)
            atEnd.value = true;
        if(wasClean)
            painter.endPage();
        return false;
    }

    /* Searches the visible links forwards from the top of the view (or past
       the selection) and selects the first one found; atEnd is set when the
       document end was reached. */
    public boolean findNextMatchDown(BoolHolder atEnd) {
        boolean wasClean = painter.beginPage();

        int lastOffset = lastVisibleOffset();
        if(lastOffset == -1) {
            if(wasClean)
                painter.endPage();
            return false;
        }
        atEnd.value = false;

        LayoutState lastState = new LayoutState();
        layoutAt(lastOffset, lastState);

        // The search area runs from the top of the view down to the bottom of the caret line at
        // the last visible offset.
        Rect2 hv = new Rect2();
        hv.left = scrollX();
        hv.top = scrollY();
        hv.right = scrollX() + viewport.width();
        hv.bottom = lastState.y + lastState.height;

        int logOffset = firstVisibleOffset();
        // With a selection overlapping the visible offsets, the search starts at the selection
        // start when classifyRect reports it below the view, and at its end otherwise.
        if(selectionLength() != 0) {
            int start = selectionStart();
            int end = selectionLength() + start;
            if(end > logOffset && start <= lastVisibleOffset()) {
                int rta = classifyRect(start, end - start);
                if(rta != 3 && rta != 2 && rta != 0)
                    logOffset = start;
                else
                    logOffset = end;
            }
        }

        LayoutState link_begin = new LayoutState();
        LayoutState link_end = new LayoutState();

        AppConstants stringAt = new AppConstants();
        MarkupNode node = nodeAt(logOffset, stringAt);

        // Walks forward node by node up to the last visible offset; a link whose start lies at or
        // below the area bottom ends the search.
        while(logOffset < lastOffset) {
            if(node.hasLinkAttribute()) {
                Span span = spanAt(logOffset);
                Assert.assertTrue(span != null);
                layoutAt(span.start, link_begin);
                layoutAt(span.start + span.length - 1, link_end);

                if(link_begin.y < hv.bottom && link_end.y + link_end.height > hv.top) {
                    int xb = link_begin.x;
                    int xa = link_end.x;
                    if(xb > xa) {
                        xa = link_begin.x;
                        xb = link_end.x;
                    }
                    if(xb < hv.getBottomRight().x && xa > hv.getTopLeft().x) {
                        // The view is scrolled to show the link end, and the selection is set as
                        // in findNextMatch.
                        boolean scrolled = adjustScroll(link_end);
                        setSelection(span.start + span.length, span.start, false);
                        if(scrolled) {
                            updateViewport(viewport);
                            updateCaretView();
                        }
                        if(wasClean)
                            painter.endPage();
                        return true;
                    }
                } else if(link_begin.y >= hv.bottom)
                    break;
            }
            // logOffset moves to the next node's start. Only the first node is entered partway, so
            // stringAt is cleared after it.
            logOffset = (int)(logOffset + (node.getTextLength() - stringAt.value));
            stringAt.value = 0;
            node = node.getNextNode();
        }

        if(node == null)
            atEnd.value = true;
        if(wasClean)
            painter.endPage();
        return false;
    }


}
