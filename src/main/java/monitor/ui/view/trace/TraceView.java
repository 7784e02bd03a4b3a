package monitor.ui.view.trace;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.event.SessionListener;
import monitor.gdb.event.TraceListener;
import monitor.gdb.trace.Sequence;
import monitor.gdb.trace.Trace;
import monitor.ui.components.Viewport;

/**
 * Panel used to layout and render trace information.
 */
public class TraceView extends JPanel implements SessionListener, TraceListener, KeyListener, MouseListener {
    /**
     * Measured from the panel's monospaced font and passed to every SequenceRenderInfo, so all
     * layout is in whole character cells.
     */
    private final int charWidth;
    private final int charHeight;
    private final int charAscent;
    /**
     * Both sequences are kept so that toggling debug events swaps between them without rebuilding.
     * Both are null before the first update and after a clear.
     */
    private SequenceRenderInfo debugSeqRenderInfo;    // Render information for debug sequence
    private SequenceRenderInfo pureSeqRenderInfo;     // Render information for pure sequence
    private TraceRenderPanel traceRenderPanel;
    private JScrollBar horzScrollBar;
    private JScrollBar vertScrollBar;
    private boolean showDebugSeq;
    JMenuItem mnuOpt_ClearSeqs;
    JCheckBoxMenuItem mnuOpt_ShowDebugEvents;
    JPopupMenu mnuTraceOptions;
    JScrollPane scrollPane;

    /**
     * Creates a new instance of the Trace view.
     */
    public TraceView() {
        FontMetrics fm;

        // Initialize the GUI components
        initComponents();

        // initComponents must run first. It creates the scroll pane and menus and sets the font
        // measured below.
        traceRenderPanel = new TraceRenderPanel();
        scrollPane.setViewportView(traceRenderPanel);
        scrollPane.getViewport().setBackground(traceRenderPanel.getBackground());
        // Simple scroll mode repaints the whole visible area on each scroll instead of copying
        // pixels.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        horzScrollBar = scrollPane.getHorizontalScrollBar();
        vertScrollBar = scrollPane.getVerticalScrollBar();

        fm = getFontMetrics(getFont());
        // In a monospaced font the space width equals every character's width.
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        charAscent = fm.getMaxAscent();

        // Mouse listeners go on the view, the render panel and the scroll pane, so a press on any
        // of them returns keyboard focus to this view.
        Globals.gGdb.addSessionListener(this);
        addKeyListener(this);
        addMouseListener(this);
        traceRenderPanel.addMouseListener(this);
        scrollPane.addMouseListener(this);

        // Debug events are shown initially, and the menu check box is kept in step.
        showDebugSeq = true;
        mnuOpt_ShowDebugEvents.setSelected(showDebugSeq);
    }

    /**
     * Handles a gdb CONNECT event by registering for trace updates.
     *
     * @param gdb The gdb connection to the application
     */
    public void onGDBSessionStart(final GDB gdb) {
        final TraceView view;

        view = this;
        // The listener registration and display reset run on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Register to receive trace events
                gdb.addTraceListener(view);

                // Clear the trace display (in case it was holding data from a previous session)
                debugSeqRenderInfo = null;
                pureSeqRenderInfo = null;
                setSequenceRenderingInfo(null);
            }
        });
    }

    /**
     * Handles a gdb CLEAR event by clearing the displayed trace.
     */
    public void onGDBSessionClear() {
        debugSeqRenderInfo = null;
        pureSeqRenderInfo = null;
        setSequenceRenderingInfo(null);
    }

    /**
     * Handles the end of a gdb session by unregistering from trace updates.
     *
     * @param gdb The gdb connection to the application
     * @return Always false
     */
    public boolean onGDBSessionEnd(final GDB gdb) {
        gdb.removeTraceListener(this);
        return false;
    }

    /**
     * Invoked at the start of a trace update.
     *
     * @param trace The trace
     */
    public void onTraceUpdateStart(Trace trace) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Clearing is disabled while an update is in progress and enabled again when it
                // completes.
                traceRenderPanel.setUpdateInProgress(true);
                traceRenderPanel.repaint();
                mnuOpt_ClearSeqs.setEnabled(false);
            }
        });
    }

    /**
     * Invoked at the end of a trace update.
     *
     * @param trace The trace
     */
    public void onTraceUpdateComplete(Trace trace) {
        final SequenceRenderInfo debugRenderInfo, pureRenderInfo;

        // Both sequences are built and measured on the calling thread, where disassembly may block
        // and retry. Only the finished objects are handed to the event thread.
        // calculateRenderDimensions is required because construction leaves the size unset.
        debugRenderInfo = generateRenderInfo(trace.getSequence(Trace.SequenceType.DEBUG));
        debugRenderInfo.calculateRenderDimensions();
        pureRenderInfo = generateRenderInfo(trace.getSequence(Trace.SequenceType.PURE));
        pureRenderInfo.calculateRenderDimensions();

        // Set the information regarding how to render all of the elements in the sequence in the GUI
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                debugSeqRenderInfo = debugRenderInfo;
                pureSeqRenderInfo = pureRenderInfo;
                traceRenderPanel.setUpdateInProgress(false);
                setSequenceRenderingInfo(showDebugSeq ? debugSeqRenderInfo : pureSeqRenderInfo);
                mnuOpt_ClearSeqs.setEnabled(true);
            }
        });
    }

    /**
     * Invoked when a key has been pressed. The input focus must be on the trace display for
     * the keyboard input to be interpreted by this code.
     *
     * @param e The key event
     */
    public void keyPressed(KeyEvent e) {
        Point viewPos;

        // Page keys move by the block increment and arrow keys by the unit increment. Any other
        // key scrolls to the current position. The cast assumes the scroll pane's viewport is a
        // Viewport.
        viewPos = scrollPane.getViewport().getViewPosition();

        // Use arrow and page keys to change the position of the viewport
        switch (e.getKeyCode()) {
            case KeyEvent.VK_PAGE_UP:
                viewPos.y -= vertScrollBar.getBlockIncrement(-1);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                viewPos.y += vertScrollBar.getBlockIncrement(1);
                break;
            case KeyEvent.VK_LEFT:
                viewPos.x -= horzScrollBar.getUnitIncrement(-1);
                break;
            case KeyEvent.VK_UP:
                viewPos.y -= vertScrollBar.getUnitIncrement(-1);
                break;
            case KeyEvent.VK_RIGHT:
                viewPos.x += horzScrollBar.getUnitIncrement(1);
                break;
            case KeyEvent.VK_DOWN:
                viewPos.y += vertScrollBar.getUnitIncrement(1);
                break;
        }

        // Scroll the viewport to the new position
        ((Viewport)scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
    }

    /**
     * Handles an event which results from the release of a key on the keyboard.
     *
     * @param e The key event
     */
    public void keyReleased(KeyEvent e) {
        // Do nothing
    }

    /**
     * Handles an event which results from a key being typed.
     *
     * @param e The key event
     */
    public void keyTyped(KeyEvent e) {
        // Do nothing
    }

    /**
     * Handles a mouse click action on the trace render panel.
     *
     * @param e The mouse event
     */
    public void mouseClicked(MouseEvent e) {
        // Only a right-button click on the render panel opens the options menu, at the click
        // point.
        if (e.getSource() == traceRenderPanel && e.getButton() == MouseEvent.BUTTON3) {
            mnuTraceOptions.show(traceRenderPanel, e.getX(), e.getY());
        }
    }

    /**
     * Handles a mouse entering action which occurs when the mouse pointer enters the trace render panel.
     *
     * @param e The mouse event
     */
    public void mouseEntered(MouseEvent e) {
        // Do nothing
    }

    /**
     * Handles a mouse exiting action which occurs when the mouse pointer exits the trace render panel.
     *
     * @param e The mouse event
     */
    public void mouseExited(MouseEvent e) {
        // Do nothing
    }

    /**
     * Handles a mouse press action which occurs when the mouse pointer is clicked in the trace render panel.
     *
     * @param e The mouse event
     */
    public void mousePressed(MouseEvent e) {
        // If the mouse is clicked for the trace view (i.e. over any of its components) then set the input focus
        // back to the trace view (in case it is not already assigned)
        requestFocusInWindow();
    }

    /**
     * Handles a mouse release action which occurs when the mouse pointer is released in the trace render panel.
     *
     * @param e The mouse event
     */
    public void mouseReleased(MouseEvent e) {
        // Do nothing
    }

    /**
     * Generates trace rendering information for a sequence.
     *
     * @param seq The sequence to generate render info for
     * @return The sequence render information
     */
    private SequenceRenderInfo generateRenderInfo(Sequence seq) {
        return new SequenceRenderInfo(Globals.gGdb, seq, charWidth, charHeight, charAscent);
    }

    /**
     * Sets the information regarding how to render a sequence, causing the required changes to be apply to the GUI.
     *
     * @param seqRenderInfo The rendering information to use when rendering the sequence. If this object is null
     * then nothing will be rendered (i.e. any sequences will be cleared).
     */
    private void setSequenceRenderingInfo(SequenceRenderInfo seqRenderInfo) {
        Point orgViewPos;

        // The position is captured before the swap because revalidate can move the viewport. It is
        // restored in a later event so that layout has finished first.
        orgViewPos = scrollPane.getViewport().getViewPosition();
        traceRenderPanel.setSequenceRenderingInfo(seqRenderInfo);
        traceRenderPanel.revalidate();
        traceRenderPanel.repaint();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Restore the viewport to its original position after the new sequence has been set
                ((Viewport)scrollPane.getViewport()).scrollTo(orgViewPos.x, orgViewPos.y);
            }
        });
    }

    private void initComponents() {
        mnuTraceOptions = new javax.swing.JPopupMenu();
        mnuOpt_ShowDebugEvents = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_ClearSeqs = new javax.swing.JMenuItem();
        scrollPane = new monitor.ui.components.ScrollPane();

        mnuOpt_ShowDebugEvents.setMnemonic('d');
        mnuOpt_ShowDebugEvents.setSelected(true);
        mnuOpt_ShowDebugEvents.setText("Show debug events");
        mnuOpt_ShowDebugEvents.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_ShowDebugEventsActionPerformed(evt);
            }
        });
        mnuTraceOptions.add(mnuOpt_ShowDebugEvents);

        mnuOpt_ClearSeqs.setMnemonic('C');
        mnuOpt_ClearSeqs.setText("Clear sequences");
        mnuOpt_ClearSeqs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_ClearSeqsActionPerformed(evt);
            }
        });
        mnuTraceOptions.add(mnuOpt_ClearSeqs);

        setBackground(new java.awt.Color(255, 255, 255));
        // A monospaced font is required, since the constructor takes one character width for all
        // characters.
        setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
        );
    }

    private void mnuOpt_ClearSeqsActionPerformed(java.awt.event.ActionEvent evt) {
        // Sequences are cleared in GDB as well as locally, so the next update does not bring them
        // back.
        Globals.gGdb.clearTraceSequences();
        debugSeqRenderInfo = null;
        pureSeqRenderInfo = null;
        setSequenceRenderingInfo(null);
    }

    private void mnuOpt_ShowDebugEventsActionPerformed(java.awt.event.ActionEvent evt) {
        // This swaps the prebuilt render info without rebuilding. Before the first update both are
        // null, and the display is simply cleared.
        showDebugSeq = mnuOpt_ShowDebugEvents.isSelected();
        setSequenceRenderingInfo(showDebugSeq ? debugSeqRenderInfo : pureSeqRenderInfo);
    }
}
