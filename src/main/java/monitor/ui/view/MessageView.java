/*
 * A read-only, scrolling message log panel. Text is appended as coloured lines through addMessage,
 * and each insert is queued onto the Swing event dispatch thread. If the view was already scrolled
 * to the bottom before an insert, it is laid out again and scrolled back to the bottom so new
 * lines stay visible. Arrow and page keys move the viewport through scrollViewport, which clamps
 * the position to the view's extent. A popup menu copies the selection, copies everything, or
 * clears the log.
 */
package monitor.ui.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import monitor.Logger;
import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;

/**
 * Listens to its own focus events and to key presses on the text pane, so keyboard input reaches
 * the log even when the panel itself takes focus.
 */
public class MessageView extends JPanel implements KeyListener, FocusListener {

    /**
     * Cached in the constructor and read in addMessage to tell whether the view sits at the bottom
     * before an insert.
     */
    private JScrollBar vertScrollBar;
    private Document docMessages;

    JMenuItem mnuClear;
    JMenuItem mnuCopy;
    JMenuItem mnuCopyAll;
    JSeparator mnuSep;
    JPopupMenu popupMenu;
    JScrollPane scrollPane;
    TextPane txtMessages;

    public MessageView() {
        initComponents();

        // These fields can only be read after initComponents, because that is where scrollPane and
        // txtMessages are created.
        vertScrollBar = scrollPane.getVerticalScrollBar();
        docMessages = txtMessages.getDocument();

        addFocusListener(this);
        txtMessages.addKeyListener(this);
        // Giving the viewport the text pane's colour keeps the empty area below short content from
        // showing a different colour.
        scrollPane.getViewport().setBackground(txtMessages.getBackground());
    }

    /**
     * Focus given to the panel is passed on to the text pane, so the key handling below takes
     * effect.
     */
    public void focusGained(FocusEvent e) {
        txtMessages.requestFocusInWindow();
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Step sizes come from the text pane's Scrollable unit and block increments for the current
     * viewport bounds. Arrows use unit steps and Page Up/Down use block steps, with the sign
     * giving the direction. Keys from other sources are ignored.
     */
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();

        if (src == txtMessages) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_UP:
                    scrollViewport(0, -txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    break;
                case KeyEvent.VK_DOWN:
                    scrollViewport(0, txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    break;
                case KeyEvent.VK_LEFT:
                    scrollViewport(-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.HORIZONTAL, 0), 0);
                    break;
                case KeyEvent.VK_RIGHT:
                    scrollViewport(txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.HORIZONTAL, 0), 0);
                    break;
                case KeyEvent.VK_PAGE_UP:
                    scrollViewport(0, -txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    scrollViewport(0, txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    break;
            }
        }
    }

    /**
     * Runs later on the event dispatch thread, after pending layout. The delta is the full
     * scrollable height, and scrollViewport clamps it. For example, with a view of 1000 and a
     * viewport of 200 at y=300, the delta of 800 gives 1100, which is clamped to 800.
     */
    public void scrollToBottom() {
        SwingUtilities.invokeLater(
                new Runnable() {

                    public void run() {
                        JViewport viewport = scrollPane.getViewport();
                        scrollViewport(0, viewport.getView().getHeight() - viewport.getHeight());
                    }
                });
    }

    /**
     * Adds the offsets to the current view position and clamps each axis to the range from 0 to
     * the view size minus the viewport size. For example, a view 500 wide in a viewport 600 wide
     * has a horizontal maximum of 0, so it cannot scroll sideways.
     */
    private void scrollViewport(int horzScroll, int vertScroll) {
        JViewport viewport = scrollPane.getViewport();
        Point viewPos = viewport.getViewPosition();

        int maxHorzValue = Math.max(0, viewport.getView().getWidth() - viewport.getWidth());
        int maxVertValue = Math.max(0, viewport.getView().getHeight() - viewport.getHeight());

        viewPos.x = Math.max(0, Math.min(maxHorzValue, viewPos.x + horzScroll));
        viewPos.y = Math.max(0, Math.min(maxVertValue, viewPos.y + vertScroll));

        viewport.setViewPosition(viewPos);
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void addMessage(String msg) {
        // Lines added without a colour use the panel's current foreground.
        addMessage(msg, getForeground());
    }

    public void addMessage(final String msg, final Color cl) {
        // The insert and scroll are queued with invokeLater, so callers on any thread have the
        // document change made on the event dispatch thread, in call order.
        SwingUtilities.invokeLater(
                new Runnable() {

                    public void run() {
                        // Checked before the insert, because adding text raises the scrollbar
                        // maximum. The view counts as at the bottom only when value plus visible
                        // amount equals the maximum exactly.
                        boolean vertAtMax = vertScrollBar.getValue() + vertScrollBar.getVisibleAmount() == vertScrollBar.getMaximum();

                        try {
                            SimpleAttributeSet attrs = new SimpleAttributeSet();
                            StyleConstants.setForeground(attrs, cl);

                            // Each message is appended at the document's end, followed by a
                            // newline, using its own foreground attribute.
                            docMessages.insertString(docMessages.getLength(), msg + "\n", attrs);
                        } catch (BadLocationException e) {
                            // A failed insert is logged and not rethrown. The auto-scroll below
                            // still runs.
                            Logger.error("ERROR: BadLocationException in MessageView. (" + e + ")");
                        }

                        // Forcing layout now lets the view height include the new line before
                        // scrollToBottom, which runs in a further queued task, computes its delta.
                        if (vertAtMax) {
                            txtMessages.invalidate();
                            txtMessages.validate();
                            txtMessages.doLayout();

                            vertScrollBar.invalidate();
                            vertScrollBar.validate();
                            vertScrollBar.doLayout();

                            invalidate();
                            validate();
                            doLayout();

                            scrollToBottom();
                        }
                    }
                });
    }

    private class ScrollToBottom implements Runnable {

        private JScrollBar vertScrollBar;

        public ScrollToBottom(JScrollBar vertScrollBar) {
            this.vertScrollBar = vertScrollBar;
        }

        public void run() {
            scrollViewport(0, Integer.MAX_VALUE);
        }
    }

    /**
     * Builds the popup menu and shares it between the scroll pane and the text pane, so
     * right-clicking anywhere in the view opens it.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        popupMenu = new JPopupMenu();
        mnuCopy = new JMenuItem();
        mnuCopyAll = new JMenuItem();
        mnuSep = new JSeparator();
        mnuClear = new JMenuItem();
        scrollPane = new JScrollPane();
        txtMessages = new TextPane();

        mnuCopy.setMnemonic('C');
        mnuCopy.setText("Copy selection");
        mnuCopy.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuCopyActionPerformed(evt);
            }
        });
        popupMenu.add(mnuCopy);

        mnuCopyAll.setMnemonic('a');
        mnuCopyAll.setText("Copy all");
        mnuCopyAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuCopyAllActionPerformed(evt);
            }
        });
        popupMenu.add(mnuCopyAll);
        popupMenu.add(mnuSep);

        mnuClear.setMnemonic('l');
        mnuClear.setText("Clear");
        mnuClear.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuClearActionPerformed(evt);
            }
        });
        popupMenu.add(mnuClear);

        setBackground(new Color(255, 255, 255));
        scrollPane.setComponentPopupMenu(popupMenu);

        txtMessages.setComponentPopupMenu(popupMenu);
        txtMessages.setEditable(false);
        // Style 0 is Font.PLAIN. A monospaced font keeps columns in logged lines aligned.
        txtMessages.setFont(new Font("Monospaced", 0, 12));
        scrollPane.setViewportView(txtMessages);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane prefers 519 by 245 and can grow without limit in both directions,
        // filling the panel.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(scrollPane, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(scrollPane, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE));
    }//GEN-END:initComponents

    private void mnuCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuCopyActionPerformed
        txtMessages.copy();
    }//GEN-LAST:event_mnuCopyActionPerformed

    private void mnuClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuClearActionPerformed
        // Replacing the text with an empty string removes every logged message from the shared
        // document.
        txtMessages.setText("");
    }//GEN-LAST:event_mnuClearActionPerformed

    private void mnuCopyAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuCopyAllActionPerformed
        // The current selection is saved, the whole text is selected and copied, and then the
        // saved range is restored, so the user's selection is unchanged afterwards.
        int selStart = txtMessages.getSelectionStart();
        int selEnd = txtMessages.getSelectionEnd();

        txtMessages.selectAll();
        txtMessages.copy();
        txtMessages.select(selStart, selEnd);
    }//GEN-LAST:event_mnuCopyAllActionPerformed
}
