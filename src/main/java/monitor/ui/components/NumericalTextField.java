/*
 * Restricts a right-aligned text field to digits of a given radix by filtering every insertion
 * through a custom document, optionally allowing a leading minus sign.
 */
package monitor.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A JTextField subclass that only accepts numbers in the specified radix.
 *
 */
public class NumericalTextField extends JTextField {
    public NumericalTextField(int radix, boolean allowNegative) {
        setDocument(new NumericalDocument(radix, allowNegative));
        setHorizontalAlignment(JTextField.RIGHT);
    }

    private static class NumericalDocument extends PlainDocument {
        private int radix;
        private char chDigitUpper;
        private char chAlphaUpper;
        private boolean allowNegative;

        public NumericalDocument(int radix, boolean allowNegative) {
            this.radix = radix;
            this.allowNegative = allowNegative;
            // Highest accepted digit character, capped at '9': radix 8 gives '7', radix 16 gives
            // '9'.
            chDigitUpper = (char)('0'+Math.min(radix-1, 9));
            // Highest accepted letter: radix 16 gives 'a'+5 = 'f'; for radix 10 or less it is
            // never used because of the radix > 10 check.
            chAlphaUpper = (char)('a'+(radix-11));
        }

		@Override
        public void insertString(int offset, String str, AttributeSet attrs) throws BadLocationException {
            // Null inserts are ignored.
            if (str == null) return;

            StringBuilder strBuilder = new StringBuilder(str.length());
            char chars[] = str.toCharArray();
            // Invalid characters are dropped one by one rather than rejecting the whole insert, so
            // pasting "1x2" in radix 10 inserts "12".
            for (int i = 0; i < chars.length; i++) {
            	char ch = Character.toLowerCase(chars[i]);
                // A minus is kept only if it would land at document position 0.
                if (allowNegative && ch == '-' && offset+i == 0) {
                    strBuilder.append(chars[i]);
                }
                // 0 to 0-9
                else if (ch >= '0' && ch <= chDigitUpper) {
                	strBuilder.append(chars[i]);
                }
                // A to A-[a-z]
                // Note: ch is already lowercase, so upper case letters are accepted too
                else if (radix > 10 && ch >= 'a' && ch <= chAlphaUpper) {
                	strBuilder.append(chars[i]);
                }
            }

            super.insertString(offset, strBuilder.toString(), attrs);
        }
    }
}
