package monitor.ui.view.terminal;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Document of the terminal view: rows separated by single '\n' characters,
 * written in overwrite mode.
 */
class TerminalDocument extends DefaultStyledDocument {

    /**
     * Puts a character at an offset of the current row. Inside the row the
     * character there is overwritten; at the row's end (its '\n' or the end of
     * the document) the character is inserted, so the row grows by one.
     * 
     * @param offset
     *            document offset, within the row or at its end
     * @param ch
     *            character to write
     * @return the overwritten character, or 0 if {@code ch} was appended
     */
    char replaceCharAt(int offset, char ch) throws BadLocationException {
        String str = String.valueOf(ch);
        if (offset < getLength()) {
            char old = getText(offset, 1).charAt(0);
            if (old != '\n') {
                replace(offset, 1, str, null);
                return old;
            }
        }
        insertString(offset, str, null);
        return 0;
    }

}
