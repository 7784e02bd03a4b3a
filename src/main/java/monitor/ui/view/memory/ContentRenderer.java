package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import monitor.Util;
import monitor.gdb.memory.Memory;

/**
 * Base for the 8, 16 and 32 bit layouts. Each line is an address column followed by
 * numElemsPerLine elements.
 */
abstract class ContentRenderer {
    protected final int numElemsPerLine;
    protected Memory.ContentIterator contentIter;
    protected Memory.DiffIterator diffIter;
    /**
     * 8 address hex digits plus a 3 character gap. ContentView centres its divider line in that
     * gap.
     */
    static final int NUM_CHARS_ADDRESS = 11;

    protected ContentRenderer(int numElemsPerLine) {
        this.numElemsPerLine = numElemsPerLine;
    }

    public void setIterators(Memory.ContentIterator contentIter, Memory.DiffIterator diffIter) {
        this.contentIter = contentIter;
        this.diffIter = diffIter;
    }

    public Memory.ContentIterator getContentIterator() {
        return contentIter;
    }

    public Memory.DiffIterator getDiffIterator() {
        return diffIter;
    }

    /**
     * The address column is drawn even when no iterators are set. Content is drawn only once
     * setIterators has supplied a content iterator.
     */
    public final void render(Graphics g, int charWidth, int charHeight, int charAscent,
            long startAddress, long addressSpanPerLine, int numLines) {
        g.setColor(ADDRESS_COLOR);
        int topY = 0;
        long address = startAddress;
        for (int line = 0; line < numLines; ++line) {
            g.drawString(Util.longToHex(address, 8), 0, topY + charAscent);
            address += addressSpanPerLine;
            topY += charHeight;
        }

        if (contentIter != null) {
            // Both iterators restart from the first element on every paint. diffIter is reset
            // without a check, so it must be set whenever contentIter is.
            contentIter.reset();
            diffIter.reset();

            // g is translated and never restored, so callers pass a copy. renderLine draws at y 0
            // and relies on this per-line shift.
            g.translate(NUM_CHARS_ADDRESS * charWidth, 0);
            for (int line = 0; line < numLines; ++line) {
                // renderLine must take the same number of items from both iterators so that values
                // and diff flags stay paired.
                renderLine(g, charWidth, charHeight, charAscent);
                g.translate(0, charHeight);
            }
        }
    }

    protected abstract void renderLine(Graphics g, int charWidth, int charHeight, int charAscent);
    /**
     * Map row and column positions on the screen to the corresponding element index.
     * @param row Row. This is relative to the first row of elements (columns header row is ignored).
     * @param col Column. This is relative to the left edge, including the address column.
     * @return The element index that corresponds to the row and column on the screen, -1 if
     *     no element is at the specified location.
     */
    public abstract int mapRCToElement(int row, int col);

    /**
     * Map an element index to the character position of that element on the screen.
     * @param elem The element index.
     * @return The row and column as a {@link Point} where column is x and row is y, with
     *     both being relative to the top-left.
     */
    public abstract Point mapElementToRC(int elem);

    public abstract String mapElementToValue(int elem);
    public abstract long mapElementToRelativeAddress(int elem);

    public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
}
