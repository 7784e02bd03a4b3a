/*
 * Draws and hit-tests memory shown as 16-bit elements: each element is four hex digits, and each
 * pair of elements forms one 32-bit word column of twelve characters (digits, one space, digits,
 * three spaces). Rendering takes one value and one diff flag per element from the shared
 * iterators. The mapping methods use the same layout to convert between element indexes, character
 * positions and byte offsets.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import monitor.Util;

class ContentRenderer16 extends ContentRenderer {
    public ContentRenderer16(int numElemsPerLine) {
        super(numElemsPerLine);
    }

    @Override
    protected void renderLine(Graphics g, int charWidth, int charHeight, int charAscent) {
        int pos = 0;
        for (int elemIndex = 0; elemIndex < numElemsPerLine && contentIter.hasNext(); ++elemIndex) {
            long value = contentIter.nextValue();
            boolean diff = diffIter.nextDiff();
            // A negative value marks an unknown element; it is drawn as a red question mark but
            // still takes four columns, so later elements stay aligned.
            if (value < 0) {
                g.setColor(Color.RED);
                g.drawString("?", pos * charWidth, charAscent);
            } else {
                g.setColor(diff ? Color.RED : Color.BLACK);
                g.drawString(Util.longToHex(value, 4), pos * charWidth, charAscent);
            }
            pos += 4; // xxxx
            if ((elemIndex % 2) == 0) {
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
            int wordCol = col / 12; // Each word is 12 characters: xxxx xxxx___
            int wordColOffset = col % 12;
            int memElemCol = wordColOffset / 5; // Each displayed element is 5 characters: xxxx_
            int memElemColOffset = wordColOffset % 5;
            if (memElemCol < 2 && memElemColOffset < 4) {
                // Example: col 28 becomes 17, which gives word 1, offset 5, element 1 within the
                // word at offset 0, so element 3 of the row; word offsets 4, 9, 10 and 11 fall on
                // spaces and give -1.
                int elem = wordCol * 2 + memElemCol;
                if (elem < numElemsPerLine) {
                    elem += row * numElemsPerLine;
                    if (contentIter != null) {
                        // Moves the shared iterator to check that the element exists; render
                        // resets it again before drawing.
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
        int wordCol = elemOnLine / 2;
        int wordColOffset = elemOnLine % 2;
        int col = wordCol * 12 + wordColOffset * 5;
        rc.x = col + NUM_CHARS_ADDRESS;
        return rc;
    }

    @Override
    public String mapElementToValue(int elem) {
        contentIter.reset();
        contentIter.advance(elem);
        long value = contentIter.nextValue();
        return (value < 0) ? "?" : Util.longToHex(value, 4);
    }

    @Override
    public long mapElementToRelativeAddress(int elem) {
        // Two bytes per element, so element 5 starts at byte offset 10.
        return elem * 2;
    }
}
