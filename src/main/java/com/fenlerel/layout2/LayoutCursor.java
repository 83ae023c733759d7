/*
 * Walks the text of a chain of markup nodes as one character stream, holding the current node, the
 * offset inside it and a running count of characters consumed. Nodes are reached through
 * TextBlock.findNextNodeOutside, with the node given to start as its second argument, and
 * zero-length nodes are always skipped. Whenever current is non-null, offset is below its text
 * length.
 */
package com.fenlerel.layout2;

import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.TextBlock;

public class LayoutCursor {
        MarkupNode source;
        MarkupNode current;
        int offset;
        int consumed;
        
        /**
         * Moves up to n characters and returns how many were moved, fewer only when the nodes run
         * out. Example: with node lengths 3, 0, 5 at offset 1, advance(4) takes the 2 left in the
         * first node, skips the empty node and stops at offset 2 of the third, returning 4.
         */
        public int advance(int n) {
            int result = 0;

            while (result < n && current != null) {
                int runSize = current.getTextLength() - offset;
                
                // A run ending exactly at the target also moves on to the next node, so the cursor
                // never rests at a node's end.
                if (runSize <= n - result) {
                    result += current.getTextLength() - offset;
                    offset = 0;

                    do
                        current = TextBlock.findNextNodeOutside(current, source);
                    while (current != null && current.getTextLength() == 0);
                }
                else {
                    offset += n - result;
                    result = n;
                }
            }
            
            consumed += result;
            
            return result;
        }
        
        public MarkupNode getCurrent() {
            return current;
        }        
        
        /**
         * Returns false when no node with text is reached.
         */
        public boolean start(MarkupNode current, MarkupNode source) 
        {
            this.source = source;
            this.current = current;
            offset = 0;
            consumed = 0;

            while (this.current != null && this.current.getTextLength() == 0)
                this.current = TextBlock.findNextNodeOutside(this.current, this.source);
            
            return this.current != null;
        }
        
        public int getOffset() {
            return offset;
        }
        
        public int getConsumed() {
            return consumed;
        }
    }
