/*
 * Paints a hex dump panel: a grey header row of "+N" byte offsets, then on each line an address
 * column and memory content drawn by a ContentRenderer from its iterators. The renderer lock is
 * exposed to other code, and paint only tries to take it, drawing "Updating..." instead of waiting
 * while the lock is held elsewhere. Words per line are either recomputed from the width on every
 * resize or fixed by the caller. Any change raises a flag that callers poll with
 * hasNumWordsPerLineChanged and reset with clearNumWordsPerLineChanged. A hidden text field can be
 * laid over one element for in-place editing, placed on the same character grid.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JPanel;

class ContentView extends JPanel implements ComponentListener {
    private ContentRenderer contentRenderer;
    /**
     * Paint takes this only with tryLock, so whoever holds it never makes the UI thread wait.
     */
    private Lock contentRendererLock;
    private long topAddress;
    private int charWidth;
    private int charHeight;
    private int charAscent;
    /**
     * Bytes per displayed element; every width formula divides 4 by it, so it must be set to a
     * nonzero value before the panel is resized or painted.
     */
    private int memElemSize;
    private int numWordsPerLine;
    /**
     * The caller's choice of words per line, or AUTO_NUM_WORDS_PER_LINE to use numWordsPerLine,
     * which follows the panel width.
     */
    private int userNumWordsPerLine;
    private int numLinesToShow;
    /**
     * Horizontal scroll shift in pixels, added when painting and subtracted when mapping screen
     * points.
     */
    private int horzOffset;
    private boolean numWordsPerLineChanged;
    private ContentEditTextField txtContent;

    private static final String UPDATING_CONTENT = "Updating...";
    static final int AUTO_NUM_WORDS_PER_LINE = -1;

    /**
     * Creates new form ContentView
     */
    public ContentView() {
        initComponents();

        this.contentRendererLock = new ReentrantLock();
        this.numWordsPerLineChanged = false;

        this.numWordsPerLine = 0;
        this.userNumWordsPerLine = AUTO_NUM_WORDS_PER_LINE;
        // All layout is counted in whole characters, so the character width, line height and
        // ascent are measured once from the monospaced font.
        FontMetrics fm = getFontMetrics(getFont());
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        charAscent = fm.getMaxAscent();

        addComponentListener(this);

        txtContent = new ContentEditTextField();
        txtContent.setFont(getFont());
        txtContent.setVisible(false);
        add(txtContent);
    }

    public int getMemoryElementSize() {
        return memElemSize;
    }

    public void setMemoryElementSize(int memElemSize) {
        if (memElemSize != this.memElemSize) {
            this.memElemSize = memElemSize;

            // We need to recalculate number of words per line to
            // show since this may force us to show less words...
            // When smaller memory element sizes are chosen, they
            // will take more space per word since we need include the separators
            // that group bytes.
            numWordsPerLine = calculateNumWordsPerLineToShow();
            numWordsPerLineChanged = true; // Notify view and renderer of change
        }
    }

    public ContentRenderer getContentRenderer() {
        return contentRenderer;
    }

    public void setContentRenderer(ContentRenderer contentRenderer) {
        this.contentRenderer = contentRenderer;
    }

    public Lock getContentRendererLock() {
        return this.contentRendererLock;
    }

    public long getTopAddress() {
        return topAddress;
    }

    public void setTopAddress(long topAddress) {
        this.topAddress = topAddress;
    }

    public int getNumWordsPerLine() {
        return (userNumWordsPerLine == AUTO_NUM_WORDS_PER_LINE)
                ? numWordsPerLine
                : userNumWordsPerLine;
    }

    public void setNumWordsPerLine(int numWordsPerLine) {
        if (numWordsPerLine != this.userNumWordsPerLine) {
            this.userNumWordsPerLine = numWordsPerLine;
            this.numWordsPerLineChanged = true;
        }
    }

    public int getNumLinesToShow() {
        return numLinesToShow;
    }

    public boolean hasNumWordsPerLineChanged() {
        return numWordsPerLineChanged;
    }

    public void clearNumWordsPerLineChanged() {
        numWordsPerLineChanged = false;
    }

    public int getLineWidth() {
        // Spaces within a word are added every (4 / memElemSize) bytes
        final int cPerWord = (4 / memElemSize) - 1 + 8;
        // A word takes 11 characters for bytes (xx xx xx xx), 9 for 16-bit elements and 8 for
        // 32-bit ones. Example: 4 words of bytes take 4 * 14 - 3 = 53 characters, plus 11 for the
        // address column, so 64 character widths.
        final int contentWidth = getNumWordsPerLine() * (cPerWord + 3) - 3; // xx xxX (subtract space for last column)
        return (contentWidth + ContentRenderer.NUM_CHARS_ADDRESS) * charWidth; // ADDRESS ' ' + contents...
    }

    public void setHorizontalOffset(int horzOffset) {
        this.horzOffset = horzOffset;
    }

    public void startEditing(int row, int col, String value) {
        // The row is moved down one line to clear the header, and the extra pixel on each side
        // leaves room for the one-pixel border; the field holds exactly memElemSize * 2 hex
        // digits.
        txtContent.setBounds(col * charWidth + horzOffset - 1, (row + 1) * charHeight,
                memElemSize * 2 * charWidth + 2, charHeight);
        txtContent.setMaxLength(memElemSize * 2);
        txtContent.setText(value);

        txtContent.setVisible(true);
        txtContent.requestFocusInWindow();
        txtContent.selectAll();
    }

    public void stopEditing() {
        txtContent.setVisible(false);
    }

    public Point mapScreenToRC(int x, int y) {
        x -= horzOffset;
        y -= charHeight; // Account for headings;
        // Rounded down, so the header row maps to -1 rather than to row 0.
        return new Point(x / charWidth, Math.floorDiv(y, charHeight));
    }

    public ContentEditTextField getContentEditTextField() {
        return this.txtContent;
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
        int nWords = calculateNumWordsPerLineToShow();
        if (nWords != numWordsPerLine) {
            numWordsPerLine = nWords;
            numWordsPerLineChanged = true;
        }

        // Example: a 100 pixel panel with 15 pixel lines gives ceil(6.67) = 7 rows; one is the
        // header, so 6 content lines, the last partly visible.
        numLinesToShow = Math.max(0, (int) Math.ceil((float) getSize().height / charHeight) - 1); // -1 for header at top
    }

    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void paint(Graphics g) {
        g.setFont(getFont());

        Dimension size = getSize();

        // Clear background
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(getForeground());

        if (contentRendererLock.tryLock()) {
            try {
                // Don't worry about clipping, it doesn't matter if we draw some stuff past the
                // width — BUT must make sure we don't draw past the height...

                g.translate(horzOffset, 0); // So that editing cell orientation always matches
                paintHeader(g);

                g.translate(0, charHeight); // Space for header
                if (contentRenderer != null) {
                    // Each word is 4 bytes, so with 4 words per line each line's address goes up
                    // by 16.
                    long addressSpanPerLine = getNumWordsPerLine() * 4;
                    // A copy of the graphics context is passed because render translates it line
                    // by line, and g must stay at the header offset for the divider below.
                    contentRenderer.render(g.create(),
                            charWidth, charHeight, charAscent, topAddress, addressSpanPerLine, numLinesToShow);
                }

                // The divider sits at 9.5 characters, the middle of the three-space gap between
                // the 8-digit address and column 11, where content starts.
                int colX = (ContentRenderer.NUM_CHARS_ADDRESS - 3) * charWidth + (3 * charWidth / 2);
                g.setColor(ADDRESS_COL_LINE_COLOR);
                g.drawLine(colX, 0, colX, size.height - charHeight /* header */);

                if (txtContent.isVisible()) {
                    txtContent.repaint();
                }
            } finally {
                contentRendererLock.unlock();
            }
        } else {
            g.drawString(UPDATING_CONTENT, (size.width - UPDATING_CONTENT.length() * charWidth) / 2,
                    (size.height - charHeight) / 2 + charAscent);
        }
    }

    private void paintHeader(Graphics g) {
        g.setColor(HEADER_COLOR);

        int pos = ContentRenderer.NUM_CHARS_ADDRESS;
        final int cPerWord = (4 / memElemSize) - 1 + 8 + 3; // 3 for separator between words
        final int numWordsPerLine = getNumWordsPerLine();
        for (int word = 0; word < numWordsPerLine; ++word) {
            // Each label is the word's byte offset from the line's address: +0, +4, +8 and so on.
            g.drawString("+" + (word * 4), pos * charWidth, charAscent);
            pos += cPerWord;
        }

        // Starts at -horzOffset because g is already shifted by horzOffset, so the rule spans the
        // whole visible width however far the view is scrolled.
        g.drawLine(-horzOffset, charHeight - 1, getWidth() - horzOffset, charHeight - 1);
    }

    private int calculateNumWordsPerLineToShow() {
        Dimension size = getSize();
        final int sizeForContent = size.width - ContentRenderer.NUM_CHARS_ADDRESS * charWidth;

        // Spaces within a word are added every (4 / memElemSize) bytes
        final int cPerWord = (4 / memElemSize) - 1 + 8;
        int nWords = sizeForContent / charWidth;
        // The last word has no trailing separator, hence the extra 3. Example: 80 characters of
        // room with bytes gives (80 + 3) / 14 = 5 words; at least one word is always shown.
        nWords = Math.max(1, (nWords + 3) / (cPerWord + 3)); // Add 3 for space per word
        return nWords;
    }

    public static final Color ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);
    public static final Color HEADER_COLOR = new Color(160, 160, 160);

    // setup
    private void initComponents() {
        // Absolute positioning, so the edit field keeps the bounds that startEditing gives it.
        setLayout(null);

        setBackground(new Color(255, 255, 255));
        // A monospaced font is required because every position is a character count times the
        // width of a space.
        setFont(new Font("Monospaced", Font.PLAIN, 12));
    }
}
