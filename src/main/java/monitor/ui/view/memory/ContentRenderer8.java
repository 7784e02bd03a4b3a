/*
 * Draws and hit-tests memory shown as bytes: each byte is two hex digits, bytes within a group of
 * four are split by single spaces, and groups are split by three spaces, giving fourteen columns
 * per 32-bit word. Rendering takes one value and one diff flag per element from the shared
 * iterators. The mapping methods use this layout to convert between element indexes, character
 * positions and byte offsets.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import monitor.Util;

class ContentRenderer8 extends ContentRenderer {
    public ContentRenderer8(int numElemsPerLine) {
        super(numElemsPerLine);
    }

    @Override
    protected void renderLine(Graphics g, int charWidth, int charHeight, int charAscent) {
        int pos = 0;
        for (int elemIndex = 0; elemIndex < numElemsPerLine && contentIter.hasNext(); ++elemIndex) {
            long value = contentIter.nextValue();
            boolean diff = diffIter.nextDiff();
            if (value < 0) {
                g.setColor(Color.RED);
                g.drawString("?", pos * charWidth, charAscent);
            } else {
                g.setColor(diff ? Color.RED : Color.BLACK);
                g.drawString(Util.longToHex(value, 2), pos * charWidth, charAscent);
            }
            pos += 2; // xx
            // The fourth byte of each group (index 3, 7, ...) gets the wider gap instead of a
            // single space.
            if ((elemIndex % 4) != 3) {
                pos += 1; // space in groups
            } else {
                pos += 3; // separator between groups
            }
        }
    }

    @Override
    public int mapRCToElement(int row, int col) {
        if (col >= NUM_CHARS_ADDRESS) {
            col -= NUM_CHARS_ADDRESS;
            int wordCol = col / 14; // Each word is 14 characters: xx xx xx xx___
            int wordColOffset = col % 14;
            int memElemCol = wordColOffset / 3; // Each displayed element is 3 characters: xx_
            int memElemColOffset = wordColOffset % 3;
            if (memElemCol < 4 && memElemColOffset < 2) {
                // Example: col 32 becomes 21, which gives word 1, offset 7, byte 2 of the word at
                // offset 1, so element 6 of the row; word offsets 2, 5, 8, 11, 12 and 13 are
                // spaces and give -1.
                int elem = wordCol * 4 + memElemCol;
                if (elem < numElemsPerLine) {
                    elem += row * numElemsPerLine;
                    if (contentIter != null) {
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
        int wordCol = elemOnLine / 4;
        int wordColOffset = elemOnLine % 4;
        int col = wordCol * 14 + wordColOffset * 3;
        rc.x = col + NUM_CHARS_ADDRESS;
        return rc;
    }

    @Override
    public String mapElementToValue(int elem) {
        contentIter.reset();
        contentIter.advance(elem);
        long value = contentIter.nextValue();
        return (value < 0) ? "?" : Util.longToHex(value, 2);
    }

    @Override
    public long mapElementToRelativeAddress(int elem) {
        // One byte per element, so the index is the byte offset.
        return elem;
    }
}
