/*
 * Draws and hit-tests memory shown as 32-bit elements, each eight hex digits followed by three
 * spaces, so every element takes eleven character columns. Rendering takes one value and one diff
 * flag per element from the shared iterators. The mapping methods convert between element indexes,
 * character positions and byte offsets, with four bytes per element.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import monitor.Util;

class ContentRenderer32 extends ContentRenderer {
    public ContentRenderer32(int numElemsPerLine) {
        super(numElemsPerLine);
    }

    @Override
    protected void renderLine(Graphics g, int charWidth, int charHeight, int charAscent) {
        int pos = 0;
        for (int elemIndex = 0; elemIndex < numElemsPerLine && contentIter.hasNext(); ++elemIndex) {
            long value = contentIter.nextValue();
            boolean diff = diffIter.nextDiff();
            // A negative value is unknown and is drawn as a red question mark in the element's
            // slot.
            if (value < 0) {
                g.setColor(Color.RED);
                g.drawString("?", pos * charWidth, charAscent);
            } else {
                g.setColor(diff ? Color.RED : Color.BLACK);
                g.drawString(Util.longToHex(value, 8), pos * charWidth, charAscent);
            }
            pos += 11;
        }
    }

    @Override
    public int mapRCToElement(int row, int col) {
        if (col >= NUM_CHARS_ADDRESS) {
            col -= NUM_CHARS_ADDRESS;
            int wordCol = col / 11; // Each word is 11 characters: 12345678___
            int wordColOffset = col % 11;
            // Example: col 31 becomes 20, which is word 1 at offset 9, inside the gap, so -1; col
            // 28 gives offset 6 and element 1 of the row.
            if (wordColOffset < 8) {
                int elem = wordCol;
                if (elem < numElemsPerLine) {
                    elem += row * numElemsPerLine;
                    if (contentIter != null) {
                        // Moves the shared iterator to check that the element exists before
                        // returning it.
                        contentIter.reset();
                        contentIter.advance(elem);
                        if (contentIter.hasNext()) {
                            return elem;
                        }
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public Point mapElementToRC(int elem) {
        Point rc = new Point();
        rc.y = elem / numElemsPerLine;
        int elemOnLine = elem % numElemsPerLine;
        int col = elemOnLine * 11;
        rc.x = col + NUM_CHARS_ADDRESS;
        return rc;
    }

    @Override
    public String mapElementToValue(int elem) {
        contentIter.reset();
        contentIter.advance(elem);
        long value = contentIter.nextValue();
        return value < 0 ? "?" : Util.longToHex(value, 8);
    }

    @Override
    public long mapElementToRelativeAddress(int elem) {
        return elem * 4;
    }
}
