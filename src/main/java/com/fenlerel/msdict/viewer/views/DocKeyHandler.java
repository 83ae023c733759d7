/*
 * Maps D-pad and Enter key presses to actions on the TextEditor taken from an ArticleView. Up and
 * down move the editor vertically one step per pass, repeated according to the event's repeat
 * count. Left and right scroll it horizontally by stepSize for each repeat. Center or Enter, when
 * text is selected and a span with a prefix sits at the selection start, looks up an attribute
 * from that span and passes both to the view's dispatchLink. Keys not listed report unhandled.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.layout.TextEditor;

public class DocKeyHandler implements KeyHandler {
    /**
     * Pixel distance of one horizontal jump; jumpForward and jumpBackward multiply it by the key's
     * repeat count plus one.
     */
    protected final int stepSize = 20;

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, ArticleView av) {
        boolean handled = false;

        TextEditor doc = av.getDocView();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = scrollUp(event.getRepeatCount(), doc);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = scrollDown(event.getRepeatCount(), doc);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = jumpBackward(event.getRepeatCount(), doc);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = jumpForward(event.getRepeatCount(), doc);
                break;
            // Center and Enter are reported as handled even when nothing is selected or no linked
            // span sits at the selection start, so they are never passed on.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (doc.selectionLength() > 0) {
                    int pos = doc.selectionStart();
                    TextEditor.Span span = doc.spanAt(pos);
                    // if there is a span, dispatch the event
                    if (span != null && span.prefix != null) {
                        String word = doc.findAttribute(span.start, 3);
                        av.dispatchLink(span.prefix, word);
                    }
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Moves down one line per pass and makes repeat + 1 moves in all: with repeat 0 the first
     * successful move returns true at once, and with repeat 2 three moves are made. If the editor
     * stops moving earlier, the result tells whether any move happened.
     */
    protected boolean scrollDown(int repeat, TextEditor doc) {
        boolean ret = false;

        while (doc.moveVerticalDown(true, false)) {
            if (repeat-- <= 0) {
                return true;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Counts moves the same way as scrollDown, using moveVertical to go upward.
     */
    protected boolean scrollUp(int repeat, TextEditor doc) {
        boolean ret = false;

        while (doc.moveVertical(true, false)) {
            if (repeat-- <= 0) {
                return true;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Forward scrolls by a negative offset, so repeat 0 gives -20 and repeat 2 gives -60. The key
     * counts as handled only when scrollHorizontalBy returns a nonzero value.
     */
    protected boolean jumpForward(int repeat, TextEditor doc) {
        return doc.scrollHorizontalBy((repeat + 1) * -stepSize) != 0;
    }

    protected boolean jumpBackward(int repeat, TextEditor doc) {
        return doc.scrollHorizontalBy((repeat + 1) * stepSize) != 0;
    }
}
