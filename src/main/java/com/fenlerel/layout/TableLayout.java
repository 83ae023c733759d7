/*
 * Lays out a table box whose markup node has row children (node type 5), each holding cell
 * children (type 6). At construction buildGrid counts the rows and the widest row's columns. If
 * any cell spans more than one row or column, buildCells fills a row-major array that maps each
 * grid slot to the cell owning it; cellAt, isMergedLeft and isMergedAbove read that array.
 * layoutTable fixes column widths from the cells' width ranges and then row heights from their
 * tallest cells. If the columns overflow, it chooses a shrink factor and lays out again under a
 * reduced font scale, and draw, hitTest and caretPosition reapply that factor while they run.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.util.Assert;

public class TableLayout extends Box {
    /**
     * Parses an unsigned decimal string. null or any non-digit yields 1, so a missing span
     * attribute counts as one, and an empty string yields 0; e.g. "12" gives 12 and "2a" gives 1.
     */
    static int parseInt(String text)
    {
        if (null == text)
            return 1;
        
        int length = text.length();

        int numb = 0;
        for (int i = 0; i < length; ++i) {
            int value = text.charAt(i) - '0';
            
            // handle parse errors
            if (value < 0 || value > 9)
                return 1;
            
            numb = 10*numb + value;
        }
        return numb; 
    }
    
    /**
     * Count of type-5 children of the node, set by buildGrid.
     */
    int rowCount;

    /**
     * Largest column total of any row, including columns carried down into it by rowspans from
     * rows above.
     */
    int columnCount;

    /**
     * Owner of one grid slot: the owning cell's row index and its ordinal among the cells of that
     * row. Unassigned slots hold rowCount and columnCount.
     */
    class Cell {
        int row, column;
    };
    
    /**
     * Row-major array of rowCount * columnCount slots. It stays null when no cell spans; cellAt
     * then takes a grid position directly as row index and cell ordinal.
     */
    Cell[] cells; 
    
    /**
     * Shrink factor set by layoutTable when the columns overflow; 1.0 means unscaled, and the
     * overrides below take their fast path.
     */
    float scale = 1.0f;
    
    TableLayout(MarkupNode node) {
        super(node);
        
        buildGrid();
    }
    
    public static TableLayout create(MarkupNode node)
    {
        return new TableLayout(node);
    }
    
    @Override
    public Box hitTest(TextLayout layout, int x, int y, Hit reason, boolean onlyEnf) {
        // The layout's font scale is multiplied by this table's factor for the hit test and
        // restored afterwards, so hits are tested against the same scaled geometry that draw
        // renders.
        if (scale == 1.0)
            return super.hitTest(layout, x, y, reason, onlyEnf);
        
        float fontScale = layout.getScale();
        layout.setScale(fontScale*scale);
        
        Box box = super.hitTest(layout, x, y, reason, onlyEnf);
        
        layout.setScale(fontScale);
        
        return box;
    }
    
    @Override
    public Point2 caretPosition(TextLayout layout, int offset)
    {
        if (scale == 1.0)
            return super.caretPosition(layout, offset);
        
        float fontScale = layout.getScale();
        layout.setScale(fontScale*scale);
        
        Point2 p = super.caretPosition(layout, offset);
        
        layout.setScale(fontScale);
        
        return p;
    }
    
    /**
     * Each cell's computeWidthRange writes into the shared holders. The loop keeps the largest
     * minimum and the largest maximum over the column, and the results go back through the same
     * holders. Slots merged from the left are skipped so a spanning cell counts only in its first
     * column. An empty column yields 0 for both.
     */
    void computeMaxSizes(int column, TextLayout layout, AppConstants minSize, AppConstants maxSize)
    {
        long minMax = 0;
        long maxMax = 0;
        for (int i = 0; i < rowCount; ++i) {
            if (isMergedLeft(i, column))
                continue;
            
            Box box = cellAt(i,column);
            if (null == box)
                continue;
            
            box.computeWidthRange(layout, minSize, maxSize);
            
            if (minMax < minSize.value)
                minMax = minSize.value;
            
            if (maxMax < maxSize.value)
                maxMax = maxSize.value;
        }
        
        minSize.value = minMax;
        maxSize.value = maxMax;
    }
    
    @Override
    public void draw(Rect2 clip, TextLayout layout)
    {
        if (scale == 1.0) {
            super.draw(clip, layout);
            return;
        }

        float fontScale = layout.getScale();
        layout.setScale(fontScale * scale);

        super.draw(clip, layout);

        layout.setScale(fontScale);
    }
    
    @Override
    public boolean layout(TextLayout layout) {
        
        // Each layout pass starts unscaled. layoutTable may set a new factor.
        scale = 1.0f;
        
        return layoutTable(layout, layout.isDone());
    }
    
    /**
     * Places every cell of one column at left with the given width and a height of 0. A slot
     * merged from the left instead widens the box its first column already placed, so a colspan-2
     * cell ends with both column widths summed. Returns false as soon as a cell's layout fails.
     */
    boolean layoutCells(TextLayout layout, int column, int left, int width)
    {
        for (int i = 0; i < rowCount; ++i) {
            Box box = cellAt(i, column);
            if (null == box)
                continue;
            
            if (isMergedLeft(i, column)) {
                int boxWidth = box.getWidth(); // get current width
                box.setSize(boxWidth + width, 0); // update width
            } else {
                box.setPosition(left, 0);
                box.setSize(width, 0);
            }
            
            if (!box.layout(layout))
                return false;
        }
        return true;
    }
    
    /**
     * Lays out one row, despite the name. Each cell starts at top and gets the row height. A slot
     * merged from above instead adds the height to the box's current height. The loop stops at the
     * first empty slot.
     */
    boolean layoutColumn(TextLayout layout, int row, int top, int height)
    {
        for (int i = 0; i < columnCount; ++i) {
            Box box = cellAt(row, i);
            
            if (null == box)
                break;
            
            int width = box.getWidth();
            int boxHeight = box.getHeight();
            
            int newHeight;
            if (isMergedAbove(row, i))
                newHeight = boxHeight + height;
            else {
                box.setPosition(box.left, top);
                newHeight = height;
            }
            
            if (!box.layout(layout))
                return false;
            
            // Only the slot where a cell starts adds its extent, so a spanning cell counts once.
            if (!isMergedAbove(row, i) && !isMergedLeft(row, i))
                extent += box.getExtent();
            
            // The height is set after the box's own layout, which therefore runs with its earlier
            // height.
            box.setSize(width, newHeight);
        }
        return true;
    }
    
    boolean layoutTable(TextLayout layout, boolean canScale)
    {
        loadStyle(layout);

        Box child = getFirstChild();

        int top = getContentTop();
        int left = getContentLeft();
        
        int width, height;
        
        width = getContentWidth();
        height = 0;
        
        // Extent starts at the table node's own text length and grows with each child's extent.
        extent = getNode().getTextLength();

        int wantWidth = width;
        
        // children that are not table cells (node type 6) are stacked
        // vertically; the cells are laid out column by column below
        for (; null != child; child = child.getNext()) {
            if (child.getNode() != null && child.getNode().getNodeType() != 6) {
                assert(false);
            
                child.setPosition(left, top + height);
                child.setSize(width, 0);

                if (! child.layout(layout))
                    return false;

                height += child.getHeight();
            
                if (wantWidth < child.getWidth())
                    wantWidth = child.getWidth();
            
                extent += child.getExtent();
            }
        }
        
        // With more than one column, no column may exceed two thirds of the content width; e.g. a
        // width of 300 caps each column at 200.
        int maxWidth = (columnCount > 1) ? 2*width/3 : width;
        
        AppConstants minSize = new AppConstants(), maxSize = new AppConstants();
        
        int x = 0;
        for (int i = 0; i < columnCount; ++i) {
            computeMaxSizes(i, layout, minSize, maxSize);
            
            long minWidth = minSize.value;
            long maxColumnWidth = maxWidth;
            
            // The minimum is cut to the cap, and the width becomes the smaller of the maximum and
            // the cap, but never less than that minimum. With cap 200, min 250 and max 400 the
            // width is 200; with min 50 and max 120 it is 120.
            if (minWidth > maxColumnWidth)
                minSize.value = maxColumnWidth;
            
            if (maxSize.value < maxColumnWidth)
                maxColumnWidth = maxSize.value;
            
            if (maxColumnWidth < minSize.value)
                maxColumnWidth = minSize.value;
            
            if (!layoutCells(layout, i, left + x, (int)maxColumnWidth))
                return false;
            
            x += maxColumnWidth;
        }
        
        // Overflow is handled only when canScale is set. The factor is width divided by the summed
        // column widths plus 6 per gap, counting the outer edges; e.g. width 300, x 400 and 3
        // columns give 300 / (400 + 24), about 0.708.
        if (canScale && x > width) {
            
            float fontScale = layout.getScale();
            
            // reduce table by the minimum text reduction
            
            // XXX this is hard-coded here
            final int cellSpace = 3;
            
            int totalSpace = (columnCount + 1) * (2*cellSpace);  
            
            scale = (float)width / (x + totalSpace);
            
            // scale fonts by that amount; and relayout
            layout.setScale(fontScale * scale);
            
            applyHorizontalExtras((int)(scale * width));
            
            // The recursive pass gets false so it cannot scale again. It lays out the rows too,
            // and afterwards the font scale is restored while scale stays set for draw.
            if (!layoutTable(layout, false))
                return false;
            
            layout.setScale(fontScale);
            
            return true;
        }
        
        // Runs once the column widths are fixed. Rows are stacked top to bottom, each as tall as
        // its tallest cell that starts in it.
        for (int i = 0; i < rowCount; ++i) {
            int rowSpan = maxRowSpan(i);
            
            if (!layoutColumn(layout, i, top + height, rowSpan))
                return false;
            
            height += rowSpan;
        }
        
        applyHorizontalExtras(x);
        
        applyVerticalExtras(height);
        
        return true;
    }

    /**
     * Get the maximum height of a table cell in a specified row
     * 
     * @param row
     * @return maximum height
     * 
     * Note: for cells that span multiple rows, only first row is considered
     */
    int maxRowSpan(int row)
    {
        int spanMax = 0;
        for (int i = 0; i < columnCount; ++i) {
            if (isMergedAbove(row, i))
                continue;
                
            Box box = cellAt(row, i);
            if (null != box && box.getHeight() > spanMax)
                spanMax = box.getHeight();
        }
        return spanMax;
    }

    /**
     * With a cell array, the grid slot is first mapped to its owner's row and ordinal, and an
     * unassigned slot returns null. The code then finds the row-th type-5 child of the node and
     * returns the first child box, in child order, whose node is the col-th type-6 child of that
     * row.
     */
    Box cellAt(int row, int col)
    {
        assert(row >= 0 && row < rowCount);
        
        assert(row >= 0 && col < columnCount);
        
        if (null != cells) {
            Cell cell = cells[row*columnCount + col];
            
            if (cell.column >= columnCount)
                return null;
            
            if (cell.row >= rowCount)
                return null;
            
            row = cell.row;
            col = cell.column;
        }
        
        MarkupNode node = getNode();

        MarkupNode rowNode = node.getFirstChild();

        for (; null != rowNode; rowNode = rowNode.getNextSibling()) {
            if (rowNode.getNodeType() != 5) // table row
                continue;
            
            if (0 == row)
                break; // got to the row wanted
            
            --row;
        }
        
        if (null == rowNode)
            return null;
        
        for (Box cellBox = getFirstChild(); null != cellBox; cellBox = cellBox.getNext()) {
            MarkupNode cellNode = cellBox.getNode();
            
            if (cellNode == null)
                continue;
            
            // only interested in table cells of the wanted row
            if (cellNode.getParent() == rowNode && cellNode.getNodeType() == 6) {
                if (col == 0)
                    return cellBox;
                
                --col;
            }
        }
        
        return null;
    }
    
    /**
     * True when this slot and the one above have the same owner, meaning it continues a rowspan.
     * With no cell array nothing is merged.
     */
    boolean isMergedAbove(int row, int col)
    {
        if (null == cells)
            return false;
        
        if (row == 0)
            return false;
        
        Cell cellA = cells[columnCount * row + col];
        Cell cellB = cells[columnCount * (row - 1) + col];
        
        if (cellA.column != cellB.column)
            return false;
        
        return cellA.row == cellB.row;
    }
    
    /**
     * True when this slot and the one to its left have the same owner, meaning it continues a
     * colspan.
     */
    boolean isMergedLeft(int row, int col)
    {
        if (null == cells)
            return false;
        
        if (col == 0)
            return false;
        
        Cell cellA = cells[columnCount * row + col];
        Cell cellB = cells[columnCount * row + col - 1];
        
        if (cellA.column != cellB.column)
            return false;
        
        return cellA.row == cellB.row;
    }
    
    /** 
     * Count rows and columns, taking row and column spans into account,
     * to determine the size of the layout cell array. The cell array is
     * only built when some cell spans more than one row or column.
     */
    void buildGrid()
    {
        rowCount = columnCount = 0;

        MarkupNode childNode = getNode().getFirstChild();

        for (; null != childNode; childNode = childNode.getNextSibling()) {
            if (childNode.getNodeType() == 5) // table row
                ++rowCount;
        }
        
        boolean hasSpan = false;

        // grid[r] adds up the columns row r occupies: the colspans of its own cells plus those of
        // cells from rows above whose rowspan reaches it.
        int[] grid = new int[rowCount];
        for(int i = 0; i < rowCount; ++i)
            grid[i] = 0;
        
        int currentRow = 0;
        childNode = getNode().getFirstChild();
        for (; childNode != null; childNode = childNode.getNextSibling()) {
            if (childNode.getNodeType() != 5)
                continue;

            MarkupNode cellNode = childNode.getFirstChild();
            for (; cellNode != null; cellNode = cellNode.getNextSibling()) {
                if (cellNode.getNodeType() != 6) // table cell
                    continue;

                // attribute 6 is the row span, attribute 5 the column span
                int rowspan = parseInt(cellNode.getAttribute(6));
                // a cell that spans too far down is clipped
                if (currentRow + rowspan > rowCount)
                    rowspan = rowCount - currentRow;
                // In a 3-row table, a cell in row 0 with rowspan 2 and colspan 3 adds 3 to grid[1]
                // here and 3 to grid[0] just below.
                for(int i = 1; i < rowspan; ++i) {
                    grid[currentRow + i] += parseInt(cellNode.getAttribute(5));
                }

                int colspan = parseInt(cellNode.getAttribute(5));
                grid[currentRow] += colspan;

                if (colspan > 1 || rowspan > 1)
                    hasSpan = true;
            }
            
            if (columnCount < grid[currentRow])
                columnCount = grid[currentRow];

            ++currentRow;
        }

        // if the table has *any* spanning rows or columns
        // we will need to build an expanded grid
        if (hasSpan) {
            cells = new Cell[rowCount * columnCount];
            buildCells();
        }
    }

    /**
     * Assign a unique row and column number to each cell in a table
     * 
     * Note: for correctness each cell must be referenced exactly once,
     * so the code below will *drop* any redundant cells.
     */
    void buildCells() 
    {
        // Every slot is first marked unassigned with rowCount and columnCount, values no real
        // owner can hold.
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                Cell cell = new Cell();
                cells[columnCount*i + j] = cell;
                cell.row = rowCount;
                cell.column = columnCount;
            }
        }
        
        MarkupNode rowNode = getNode().getFirstChild();
        
        int rowindex = 0;
        for (; null != rowNode; rowNode = rowNode.getNextSibling()) {
            if (rowNode.getNodeType() != 5) // table row
                continue;
            
            Assert.assertTrue(rowindex < rowCount);
            
            int colindex = 0;
            MarkupNode cellNode = rowNode.getFirstChild();
            
            int column = 0;
            for (; null != cellNode; cellNode = cellNode.getNextSibling()) {
                if (cellNode.getNodeType() != 6) // table cell
                    continue;
                
                Assert.assertTrue(colindex < columnCount);
                
                // skip to the next column not yet taken by a spanning cell
                while (cells[columnCount * rowindex + column].column < columnCount) {
                    ++column;
                    
                    assert(column < columnCount);
                }
                
                // Both spans default to 1 when the attribute is missing or not numeric.
                int rowspan = parseInt(cellNode.getAttribute(6));
                int colspan = parseInt(cellNode.getAttribute(5));
                
                // Claims the colspan by rowspan block that starts at the first free slot. For
                // example, a second cell in row 0 with colspan 2 landing at column 1 writes row 0
                // and ordinal 1 into slots (0,1) and (0,2).
                for (int k = 0; k < colspan; ++k) {
                    Assert.assertTrue(cells[columnCount * rowindex + column + k].column == columnCount);
                    for (int m = 0; m < rowspan; ++m) {
                        int index = columnCount * (rowindex + m) + column + k;
                        // The rowspan is not clipped here as it is in buildGrid, so this bound
                        // skips slots past the end of the array.
                        if (index < cells.length) {
                            cells[index].column = colindex;
                            cells[index].row = rowindex;
                        }
                    }
                }
                // column moves past the claimed block. colindex counts cells in the row, and
                // cellAt uses it as the ordinal when it looks up the box.
                column += colspan;
                ++colindex;
            }
            ++rowindex;
        }
    }
}
