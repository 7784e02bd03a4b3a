/*
 * Renders a character-stream terminal for a GDB session inside a Swing text pane. Output arrives
 * through onTerminalChar and onTerminalCommand, and keystrokes go back through Globals.gGdb as
 * plain text or arrow-key escape sequences. The view keeps a logical cursor (cursorRow, cursorCol)
 * and a LineInfo list that maps each terminal row to its start offset and length in the document,
 * with one newline between rows. Every document edit must be matched in that list, and then
 * updateLinesBeginPos must refresh the later rows' offsets. moveCaretTo creates missing rows and
 * pads short ones before it places the caret, so after it returns the target row is at least as
 * long as the cursor column.
 */
package monitor.ui.view.terminal;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

import monitor.Globals;
import monitor.Logger;
import monitor.gdb.GDB;
import monitor.gdb.event.SessionListener;
import monitor.gdb.event.TerminalListener;
import monitor.gdb.terminal.Command;

public class TerminalView extends javax.swing.JPanel implements TerminalListener, SessionListener,
        KeyListener, FocusListener {

    /** Creates new form TerminalView */
    public TerminalView() {
        initComponents();
        // Gives the area of the viewport not covered by text the same background as the panel.
        scrollPane.getViewport().setBackground(getBackground());
        terminalText.setLineWrap(true);
        mnuOpt_LineWrap.setSelected(true);
        // Local echo starts off, so typed characters reach the screen only when the session sends
        // them back.
        echoInput = false;
        mnuOpt_EchoInput.setSelected(false);
        // Swaps in a caret that ignores mouse clicks, keeping the default caret's blink rate so
        // the look stays the same.
        caret = new TerminalCaret();
        caret.setBlinkRate(terminalText.getCaret().getBlinkRate());
        doc = new TerminalDocument();
        // The document must be installed before any LineInfo offsets are recorded, because those
        // offsets index into it.
        terminalText.setDocument(doc);
        terminalText.setCaret(caret);
        cursorRow = 0;
        cursorCol = 0;
        lineInfo = new Vector<LineInfo>();
        // The list must always hold at least one row; row 0 begins at offset 0 of the empty
        // document.
        lineInfo.add(new LineInfo(0));
        terminalText.addKeyListener(this);
        // Focus that lands on the panel itself is passed on to the text pane in focusGained, so
        // key events reach keyPressed and keyTyped.
        addFocusListener(this);
        // Registers for session start and end so the view can attach to each new GDB instance's
        // terminal output.
        Globals.gGdb.addSessionListener(this);
    }

    public void focusGained(FocusEvent e) {
        terminalText.requestFocusInWindow();
    } //focusGained()

    public void focusLost(FocusEvent e) {
    } //focusLost()

    public void onGDBSessionStart(final GDB gdb) {
        final TerminalView view = this;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Registration and the clear both run on the Swing event thread, so the reset of
                // the document and row list happens on the thread that paints them.
                gdb.addTerminalListener(view);
                clear();
            }
        });
    } //onGDBSessionStart()

    public boolean onGDBSessionEnd(GDB gdb) {
        // Stops output from the ended session from reaching this view; the text already shown
        // stays.
        gdb.removeTerminalListener(this);
        return false;
    } //onGDBSessionEnd()

    public void onGDBSessionClear() {
        clear();
    } //onGDBSessionClear()

    /**
     * Applies one output character at the logical cursor. Backspace and delete remove text and may
     * join rows, '\n' moves to column 0 of the next row, '\r' is ignored, and any other character
     * overwrites or appends at the cursor and advances the column.
     */
    public void onTerminalChar(char ch) {

        int curPos;
        char chPrev;
        LineInfo li, liAbove, liBelow;

        //
        // Update cursor position in JTextPane
        //
        moveCaretTo(cursorRow, cursorCol);

        //
        // Handle char
        //
        if (ch == '\b') { //backspace
            // After this moveCaretTo, cursorCol already holds the decremented column, so the
            // remove below deletes the character just left of the old cursor.
            if (cursorCol > 0) {
                moveCaretTo(cursorRow, cursorCol - 1);
                li = lineInfo.get(cursorRow);
                li.changeLength(-1);
                // Real length drops only when the removed character lay inside written text;
                // removing padding past it leaves the written count as it was.
                if (cursorCol < li.getRealLength()) {
                    li.changeRealLength(-1);
                }
                updateLinesBeginPos(cursorRow);
                try {
                    doc.remove(li.getBeginPos() + cursorCol, 1);
                } catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - backspace character (" + e + ")");
                }
            } else if (cursorRow > 0) {
                // Backspace at column 0 joins this row onto the one above. Example: above is "ab"
                // plus two padding spaces (length 4, real 2) and this row is "cd" (length 2, real
                // 2). Removing the newline gives "ab  cd", trimming removes the two padding
                // spaces, and the joined row is "abcd" with length 4 and real length 4.
                liAbove = lineInfo.get(cursorRow - 1);
                li = lineInfo.get(cursorRow);
                try {
                    doc.remove(li.getBeginPos() - 1, 1);
                    lineInfo.removeElementAt(cursorRow);
                    while (liAbove.getLength() > liAbove.getRealLength()) {
                        doc.remove(liAbove.getBeginPos() + liAbove.getLength() - 1, 1);
                        liAbove.changeLength(-1);
                    }
                    // moveCaretTo also sets cursorRow to the row above, so the updateLinesBeginPos
                    // below starts from the joined row.
                    moveCaretTo(cursorRow - 1, liAbove.getLength());
                    liAbove.changeLength(li.getLength());
                    liAbove.changeRealLength(li.getRealLength());
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - backspace newline (" + e + ")");
                }
            }
        } else if (ch == 127) { //delete
            li = lineInfo.get(cursorRow);
            // Inside written text the delete simply removes the character under the cursor; the
            // cursor does not move.
            if (cursorCol < li.getRealLength()) {
                try {
                    doc.remove(li.getBeginPos() + cursorCol, 1);
                    li.changeLength(-1);
                    li.changeRealLength(-1);
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + e + ")");
                }
            } else if (cursorRow < lineInfo.size() - 1) {
                liBelow = lineInfo.get(cursorRow + 1);
                try {
                    li.setRealLength(cursorCol);
                    while (li.getLength() > li.getRealLength()) {
                        doc.remove(li.getBeginPos() + li.getLength() - 1, 1);
                        li.changeLength(-1);
                    }
                    doc.remove(liBelow.getBeginPos() - 1, 1);
                    lineInfo.removeElementAt(cursorRow + 1);
                    li.changeLength(liBelow.getLength());
                    li.changeRealLength(liBelow.getRealLength());
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + e + ")");
                }
            }
        } else if (ch == '\n') {
            // A newline never inserts text in the middle of the document; it only moves to an
            // existing row or appends new rows at the end.
            moveCaretTo(cursorRow + 1, 0);
        } else if (ch == '\r') {
            //do nothing
        } else { //normal character

            try {

                // Document offset of the cursor: the row's start offset plus the column.
                curPos = lineInfo.get(cursorRow).getBeginPos() + cursorCol;
                // A returned 0 is taken to mean the character was appended with nothing
                // overwritten; only then does the row grow.
                chPrev = doc.replaceCharAt(curPos, ch);
                // The visible caret goes just past the written character, matching the cursorCol
                // increment below.
                caret.setDot(curPos + 1);
                terminalText.repaint();

                if (chPrev == 0) {
                    //character added, not replaced --> adjust line information
                    LineInfo curLi = lineInfo.get(cursorRow);
                    curLi.changeLength(1);
                    // Example: row "ab" with length 2 and real 2, cursor at column 2, append 'c';
                    // the length becomes 3 and the real length becomes max(3, 3) = 3.
                    curLi.setRealLength(Math.max(curLi.getRealLength() + 1, cursorCol + 1));
                    updateLinesBeginPos(cursorRow);
                } else {
                    // An overwritten padding space past the written text now counts as written.
                    LineInfo curLi = lineInfo.get(cursorRow);
                    curLi.setRealLength(Math.max(curLi.getRealLength(), cursorCol + 1));
                }

                //advance cursor
                cursorCol++;

            } catch (BadLocationException e) {
                Logger.error("ERROR: onTerminalChar - character replacement (" + e + ")");
            }

        }

        try {
            // Pauses the calling thread 10 ms after each character, so output is handled at no
            // more than about 100 characters per second; an interrupt only cuts the pause short.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            //nothing to handle here
        }

    } //onTerminalChar()

    /**
     * Carries out one parsed control command against the document, the row list and the cursor.
     * Any BadLocationException from an edit is logged and ends the command, and unknown command
     * types are ignored.
     */
    public void onTerminalCommand(Command cmd) {

        String[] params = cmd.getParams();
        LineInfo li;
        int len, delta;
        StringBuilder strSpaces, strReplace;

        try {
            switch (cmd.getType()) {
                case ERASE_SCREEN:
                    // Empties the document and resets to one empty row at offset 0 with the cursor
                    // at the top-left.
                    doc.remove(0, doc.getLength());
                    caret.setDot(0);
                    lineInfo.clear();
                    lineInfo.add(new LineInfo(0));
                    cursorRow = 0;
                    cursorCol = 0;
                    break;

                case ENABLE_LINE_WRAP:
                    terminalText.setLineWrap(true);
                    break;

                case DISABLE_LINE_WRAP:
                    terminalText.setLineWrap(false);
                    break;

                case CURSOR_UP:
                    // Nothing happens on the top row; otherwise the optional count defaults to 1
                    // and the result is clamped at row 0. A count that cannot be parsed is logged,
                    // and the break inside the catch leaves the switch without moving.
                    if (cursorRow > 0)
                    {
                        delta = 1;
                        if ((params.length > 0) && (params[0].length() > 0)) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            } catch (NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Up command.");
                                break; //exit case
                            }
                        }
                        moveCaretTo(Math.max(cursorRow - delta, 0), cursorCol);
                    }
                    break;

                case CURSOR_DOWN:
                    delta = 1;
                    if ((params.length > 0) && (params[0].length() > 0)) {
                        try {
                            delta = Integer.parseInt(params[0]);
                        } catch (NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Down command.");
                            break; //exit case
                        }
                    }
                    // Moving down past the last row makes moveCaretTo append empty rows, so the
                    // count is not capped; a negative count is clamped to row 0 there.
                    moveCaretTo(cursorRow + delta, cursorCol);
                    break;

                case CURSOR_LEFT:
                    if (cursorCol > 0)
                    {
                        delta = 1;
                        if ((params.length > 0) && (params[0].length() > 0)) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            } catch (NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Left command.");
                                break; //exit case
                            }
                        }
                        // Clamped at column 0; moving right below has no upper bound, and the row
                        // is padded with spaces to reach the target column.
                        moveCaretTo(cursorRow, Math.max(cursorCol - delta, 0));
                    }
                    break;

                case CURSOR_RIGHT:
                    delta = 1;
                    if ((params.length > 0) && (params[0].length() > 0)) {
                        try {
                            delta = Integer.parseInt(params[0]);
                        } catch (NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Right command.");
                            break; //exit case
                        }
                    }
                    moveCaretTo(cursorRow, cursorCol + delta);
                    break;

                case CURSOR_POSITION:
                    try {
                        // Both parameters are used as zero-based row and column just as received.
                        // A value that cannot be parsed is logged and the cursor stays put.
                        moveCaretTo(Integer.parseInt(cmd.getParam(0)), Integer.parseInt(cmd.getParam(1)));
                    } catch (NumberFormatException e) {
                        Logger.error("ERROR: Terminal: received invalid Cursor Position command.");
                    }
                    break;

                case CURSOR_HOME:
                    int row = 0;
                    int col = 0;
                    // With no parameters the cursor goes to row 0, column 0; once parameters are
                    // present, both row and column must parse.
                    if (cmd.getParams().length > 0) {
                        try {
                            row = Integer.parseInt(cmd.getParam(0));
                            col = Integer.parseInt(cmd.getParam(1));
                        } catch (NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Home command.");
                            break; //exit case
                        }
                    }
                    moveCaretTo(row, col);
                    break;

                case SAVE_CURSOR_POS:
                    // The saved position starts at 0,0 until the first save, so restoring before
                    // any save goes to the top-left.
                    savedCursorRow = cursorRow;
                    savedCursorCol = cursorCol;
                    break;

                case UNSAVE_CURSOR_POS:
                    moveCaretTo(savedCursorRow, savedCursorCol);
                    break;

                case ERASE_TO_LINE_END:
                    li = lineInfo.get(cursorRow);
                    // Never negative, because moveCaretTo has already padded the row to at least
                    // cursorCol characters.
                    len = li.getLength() - cursorCol;
                    doc.replace(li.getBeginPos() + cursorCol, len, "", null);
                    li.setLength(cursorCol);
                    // Cutting the row at the cursor also caps its written count at the cursor
                    // column.
                    li.setRealLength(Math.min(li.getRealLength(), cursorCol));
                    updateLinesBeginPos(cursorRow);
                    break;

                case ERASE_TO_LINE_START:
                    li = lineInfo.get(cursorRow);
                    strSpaces = new StringBuilder(cursorCol);
                    for (int i = 0; i < cursorCol; i++) {
                        strSpaces.append(' ');
                    }
                    // Blanks the columns before the cursor with spaces of the same count, so the
                    // row length and the later rows' offsets do not change.
                    doc.replace(li.getBeginPos(), cursorCol, strSpaces.toString(), null);
                    break;

                case ERASE_LINE:
                    li = lineInfo.get(cursorRow);
                    strSpaces = new StringBuilder(cursorCol);
                    for (int i = 0; i < cursorCol; i++) {
                        strSpaces.append(' ');
                    }
                    // Keeps exactly cursorCol spaces so the cursor column still exists. Those
                    // spaces are only padding, so the written count becomes 0.
                    doc.replace(li.getBeginPos(), li.getLength(), strSpaces.toString(), null);
                    li.setLength(cursorCol);
                    li.setRealLength(0);
                    updateLinesBeginPos(cursorRow);
                    moveCaretTo(cursorRow, cursorCol);
                    break;

                case ERASE_TO_SCREEN_BOTTOM:
                    li = lineInfo.get(cursorRow);
                    strSpaces = new StringBuilder(cursorCol);
                    for (int i = 0; i < cursorCol; i++) {
                        strSpaces.append(' ');
                    }
                    // Replaces everything from this row's start to the end of the document,
                    // including the later rows and their newlines, with cursorCol spaces.
                    doc.replace(li.getBeginPos(), doc.getLength() - li.getBeginPos(),
                            strSpaces.toString(), null);
                    li.setLength(cursorCol);
                    li.setRealLength(0);
                    // The matching rows are dropped from the list; no offset update is needed
                    // because no row follows the current one any more.
                    while (lineInfo.size() > cursorRow + 1) {
                        lineInfo.remove(cursorRow + 1);
                    }
                    moveCaretTo(cursorRow, cursorCol);
                    break;

                case ERASE_TO_SCREEN_TOP:
                    li = lineInfo.get(cursorRow);
                    // The text is cursorRow newlines followed by cursorCol spaces, which replaces
                    // every earlier row with an empty one and the current row with padding.
                    strReplace = new StringBuilder(cursorRow + cursorCol);
                    for (int r = 0; r < cursorRow; r++) {
                        strReplace.append('\n');
                        lineInfo.get(r).setLength(0);
                        lineInfo.get(r).setRealLength(0);
                    }
                    for (int i = 0; i < cursorCol; i++) {
                        strReplace.append(' ');
                    }
                    doc.replace(0, li.getBeginPos() + li.getLength(), strReplace.toString(), null);
                    li.setLength(cursorCol);
                    li.setRealLength(0);
                    // Recomputes all offsets from row 0. Example: cursor at row 2, column 3; the
                    // replacement "\n\n   " puts row 1 at offset 1 and row 2 at offset 2 with
                    // length 3, and the following row begins at offset 6.
                    updateLinesBeginPos(0);
                    moveCaretTo(cursorRow, cursorCol);
                    break;

                case QUERY_CURSOR_POSITION:
                    StringBuilder strResponse = new StringBuilder();
                    // Builds the reply ESC [ row ; col R from the zero-based logical cursor and
                    // sends it back to the session as terminal input.
                    strResponse.append("\033[");
                    strResponse.append(cursorRow);
                    strResponse.append(';');
                    strResponse.append(cursorCol);
                    strResponse.append('R');
                    Globals.gGdb.sendTextToTerminal(strResponse.toString());
                    break;
            }
        } catch (BadLocationException e) {
            Logger.error("ERROR: onTerminalCommand - BadLocationException (" + e + ")");
        }

        try {
            // The same 10 ms pause as for single characters.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            //nothing to handle here
        }

    } //onTerminalCommand()

    public void keyPressed(KeyEvent e) {
        int keyCode;
        String escapeSeq;
        keyCode = e.getKeyCode();
        // Arrow keys map to escape sequences that are sent to the session; the event is consumed
        // so the text pane does not move its own caret.
        escapeSeq = KEY_ESCAPE_SEQS.get(keyCode);
        if (escapeSeq != null) {
            Globals.gGdb.sendTextToTerminal(escapeSeq);
            e.consume();
        } else {
            switch (keyCode) {
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_END:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_INSERT:
                    // These editing keys are consumed so the text pane does not apply them itself;
                    // all text changes come only from session output or local echo.
                    e.consume();
                    break;
            }
        }
    } //keyPressed()

    public void keyTyped(KeyEvent e) {
        char ch = e.getKeyChar();
        // Every typed character is forwarded as it is, control characters included. With echo on,
        // the same character is also applied locally through onTerminalChar.
        Globals.gGdb.sendTextToTerminal(String.valueOf(ch));
        if (echoInput) {
            onTerminalChar(ch);
        }
        e.consume();
    } //keyTyped()

    public void keyReleased(KeyEvent e) {
        e.consume();
    } //keyReleased()

    /**
     * Resets the cursor and the row list to one empty row and empties the text. The saved cursor
     * position is left unchanged.
     */
    public void clear() {
        cursorRow = 0;
        cursorCol = 0;
        lineInfo = new Vector<LineInfo>();
        lineInfo.add(new LineInfo(0));
        terminalText.setText("");
    } //clear()

    /**
     * Move the cursor to the specified location
     */
    private void moveCaretTo(int row, int col) {
        // Negative targets are clamped to 0, so callers may pass raw arithmetic such as cursorRow
        // - delta.
        row = Math.max(row, 0);
        col = Math.max(col, 0);
        if (row >= lineInfo.size()) {
            //terminal row does not exist --> add lines
            int linesToCreate = row - lineInfo.size() + 1;
            int endOffset;
            for (int l = 0; l < linesToCreate; l++) {
                endOffset = doc.getLength();
                try {
                    doc.insertString(endOffset, "\n", null);
                    lineInfo.add(new LineInfo(endOffset + 1));
                } catch (BadLocationException e) {
                    Logger.error("ERROR: BadLocationException - moveCaretTo (" + e + ")");
                }
            }
        }
        //terminal row exists, but is too short --> pad line with spaces
        ensureLineHasMinCols(row, col);
        //move the caret to the specified position
        int pos = lineInfo.get(row).getBeginPos() + col;
        caret.setDot(pos);
        terminalText.repaint();
        // The logical cursor is updated last, so handlers that call this method see the new row
        // and column afterwards.
        cursorRow = row;
        cursorCol = col;
    } //moveCaretTo()

    /**
     * Add spaces at the end of the specified line if it is to short.
     */
    private void ensureLineHasMinCols(int row, int cols) {
        // Appends spaces at the row's current end and counts them in its length only. Example: a
        // row of length 2 with cols 5 gets 3 spaces and length 5, while its real length is
        // unchanged.
        LineInfo li = lineInfo.get(row);
        if (li.getLength() < cols) {
            int diff = cols - li.getLength();
            StringBuilder strSpace = new StringBuilder(diff);
            for (int i = 0; i < diff; i++) {
                strSpace.append(' ');
            }
            try {
                doc.insertString(li.getBeginPos() + li.getLength(), strSpace.toString(), null);
            } catch (BadLocationException e) {
                Logger.error("ERROR: BadLocationException - ensureLineHasMinCols (" + e + ")");
            }
            li.changeLength(diff);
            updateLinesBeginPos(row);
        }
    } //ensureLineHasMinCols()

    /**
     * Given a row whose own start offset is correct, sets each later row to start one past the
     * previous row's end, which accounts for the separating newline. Rows at or before the given
     * row are not touched.
     */
    private void updateLinesBeginPos(int row) {

        LineInfo li = lineInfo.get(row);
        int pos = li.getBeginPos() + li.getLength() + 1;

        for (int r = row + 1; r < lineInfo.size(); r++) {
            li = lineInfo.get(r);
            li.setBeginPos(pos);
            pos += li.getLength() + 1;
        }

    } //updateLinesBeginPos()

    private void _DBG_LINE_INFO() {
        // Logs each row's offset, length and real length, followed by the logical cursor.
        Logger.debug("DBG_LINE_INFO:");
        Iterator<LineInfo> iter = lineInfo.iterator();
        while (iter.hasNext()) {
            Logger.debug("\t" + iter.next().toString());
        }
        Logger.debug("row=" + cursorRow + ";col=" + cursorCol);
    } //_DBG_LINE_INFO()

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // TerminalView.LineInfo
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static class LineInfo {

        /**
         * Document offset of the row's first character; it goes stale after edits to earlier rows
         * until updateLinesBeginPos runs.
         */
        private int beginPos;
        /**
         * Number of characters the row holds in the document, counting padding spaces but not the
         * trailing newline.
         */
        private int length;
        /**
         * Number of leading columns counted as written; padding added past it does not count. It
         * starts at 0 by Java default.
         */
        private int realLength;

        public LineInfo(int beginPos) {
            this.beginPos = beginPos;
            length = 0;
        }

        public void setBeginPos(int beginPos) {
            this.beginPos = beginPos;
        }

        public int getBeginPos() {
            return beginPos;
        }

        public int getLength() {
            return length;
        }

        public void changeLength(int change) {
            length += change;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public int getRealLength() {
            return realLength;
        }

        public void changeRealLength(int change) {
            realLength += change;
        }

        public void setRealLength(int realLength) {
            this.realLength = realLength;
        }

        public String toString() {
            return "begin-offset=" + getBeginPos() + ";length=" + getLength() + ";real-length=" +
                    getRealLength();
        }

    } //class LineInfo


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // TerminalView.TerminalCaret
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static class TerminalCaret extends BasicTextUI.BasicCaret {

        /**
         * Ignoring mouse presses keeps clicks from moving the caret away from the terminal cursor,
         * which is where every edit is applied.
         */
        protected void positionCaret(MouseEvent e) {
            //do nothing
        }

    } //class TerminalCaret


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // TerminalView constants
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //key code - escape sequence mapping
    private static final HashMap<Integer, String> KEY_ESCAPE_SEQS = new HashMap();
    static {
        // Arrow keys map to the escape sequences ESC [ A to D for up, down, right and left.
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_UP, "\033[A");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_DOWN, "\033[B");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_RIGHT, "\033[C");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_LEFT, "\033[D");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // TerminalView fields
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private TerminalDocument doc;
    /**
     * The TerminalCaret installed on the text pane; its dot is set directly by moveCaretTo and the
     * character handling.
     */
    private Caret caret;
    /**
     * One entry per terminal row in document order. It is never empty, and the rows' lengths plus
     * one newline per row boundary add up to the document length.
     */
    private Vector<LineInfo> lineInfo;
    /**
     * Zero-based logical cursor. After a moveCaretTo, the row exists and holds at least cursorCol
     * characters.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Position stored by SAVE_CURSOR_POS and restored by UNSAVE_CURSOR_POS.
     */
    private int savedCursorRow;
    private int savedCursorCol;
    /**
     * Mirrors the Echo input menu item; when set, keyTyped also draws each typed character
     * locally.
     */
    private boolean echoInput;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // end of TerminalView fields
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the popup menu (line wrap, echo, copy all, clear), shared by the scroll pane and
        // the text pane, and puts the monospaced text pane inside the scroll pane.
        mnuPopup = new javax.swing.JPopupMenu();
        mnuOpt_LineWrap = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_EchoInput = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_Sep1 = new javax.swing.JSeparator();
        mnuOpt_CopyAll = new javax.swing.JMenuItem();
        mnuOpt_Sep2 = new javax.swing.JSeparator();
        mnuOpt_Clear = new javax.swing.JMenuItem();
        scrollPane = new javax.swing.JScrollPane();
        terminalText = new monitor.ui.components.TextPane();

        mnuOpt_LineWrap.setMnemonic('W');
        mnuOpt_LineWrap.setText("Line wrap");
        mnuOpt_LineWrap.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_LineWrapActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_LineWrap);

        mnuOpt_EchoInput.setMnemonic('E');
        mnuOpt_EchoInput.setText("Echo input");
        mnuOpt_EchoInput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_EchoInputActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_EchoInput);
        mnuPopup.add(mnuOpt_Sep1);

        mnuOpt_CopyAll.setMnemonic('a');
        mnuOpt_CopyAll.setText("Copy all");
        mnuOpt_CopyAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_CopyAllActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_CopyAll);
        mnuPopup.add(mnuOpt_Sep2);

        mnuOpt_Clear.setMnemonic('C');
        mnuOpt_Clear.setText("Clear");
        mnuOpt_Clear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_ClearActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_Clear);

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12));

        scrollPane.setComponentPopupMenu(mnuPopup);

        terminalText.setComponentPopupMenu(mnuPopup);
        terminalText.setFont(new java.awt.Font("Monospaced", 0, 12));
        scrollPane.setViewportView(terminalText);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

private void mnuOpt_CopyAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_CopyAllActionPerformed
    // Copies the whole document, padding spaces included.
    terminalText.selectAll();
    terminalText.copy();
    //as selection includes the terminal caret, moveCaretTo has to be called
    moveCaretTo(cursorRow, cursorCol);
}//GEN-LAST:event_mnuOpt_CopyAllActionPerformed

private void mnuOpt_EchoInputActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_EchoInputActionPerformed
    // Only later keystrokes are affected; text already shown is not changed.
    echoInput = mnuOpt_EchoInput.isSelected();
}//GEN-LAST:event_mnuOpt_EchoInputActionPerformed

private void mnuOpt_ClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_ClearActionPerformed
    clear();
}//GEN-LAST:event_mnuOpt_ClearActionPerformed

private void mnuOpt_LineWrapActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_LineWrapActionPerformed
    // The setting can also be changed by ENABLE_LINE_WRAP and DISABLE_LINE_WRAP commands, which do
    // not update this check box.
    terminalText.setLineWrap(mnuOpt_LineWrap.isSelected());
}//GEN-LAST:event_mnuOpt_LineWrapActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JMenuItem mnuOpt_Clear;
    javax.swing.JMenuItem mnuOpt_CopyAll;
    javax.swing.JCheckBoxMenuItem mnuOpt_EchoInput;
    javax.swing.JCheckBoxMenuItem mnuOpt_LineWrap;
    javax.swing.JSeparator mnuOpt_Sep1;
    javax.swing.JSeparator mnuOpt_Sep2;
    javax.swing.JPopupMenu mnuPopup;
    javax.swing.JScrollPane scrollPane;
    monitor.ui.components.TextPane terminalText;
    // End of variables declaration//GEN-END:variables

}
