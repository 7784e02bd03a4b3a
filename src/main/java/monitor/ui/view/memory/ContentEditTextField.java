/*
 * Provides a bordered text field for editing one memory value in place: its document drops every
 * character that is not a hex digit and caps the total length at the limit set through
 * setMaxLength, which the field forwards to the document.
 */
package monitor.ui.view.memory;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ContentEditTextField extends JTextField {
    private ContentDocument doc;

    public ContentEditTextField() {
        setBorder(new LineBorder(Color.BLACK));
        doc = new ContentDocument();
        setDocument(doc);
    }

    public void setMaxLength(int maxLen) {
        doc.setMaxLength(maxLen);
    }

    private static class ContentDocument extends PlainDocument {
        private int maxLen;

        public ContentDocument() {
        }

        @Override
        public void insertString(int offset, String str, AttributeSet attrs) throws BadLocationException {
            if (str == null) {
                return;
            }

            // Room left under the cap; while the limit is still at its default of zero, or the
            // text is already full, nothing is inserted. Accepted digits keep the case they were
            // typed in.
            int len = maxLen - getLength();
            StringBuilder strBuild = new StringBuilder(Math.max(0, len));
            char[] chars = str.toCharArray();
            for (int i = 0; i < chars.length && len > 0; ++i) {
                char ch = Character.toLowerCase(chars[i]);
                if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')) {
                    strBuild.append(chars[i]);
                    --len;
                }
            }

            super.insertString(offset, strBuild.toString(), attrs);
        }

        public void setMaxLength(int maxLen) {
            this.maxLen = maxLen;
        }
    }
}
