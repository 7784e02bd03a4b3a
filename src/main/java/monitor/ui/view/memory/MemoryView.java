/*
 * Shows a live view of target memory read through the global GDB connection. It supports
 * scrolling, in-place hex editing and a popup menu for element size and words per line. Scroll
 * bars, the wheel, keys and menu choices move or reshape the address window held by ContentView,
 * and each change hands the visible range to a background MemMapThread. That thread asks GDB to
 * map the range while holding the renderer lock, wakes any waiter and refreshes the display. A
 * ContentRenderer, rebuilt whenever the line shape changes, supplies the content and diff
 * iterators that updateDisplay resets before each repaint. Session and run-control events turn
 * editing off while the target runs and back on when it halts.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.concurrent.locks.Lock;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.MemoryListener;
import monitor.gdb.event.SessionListener;
import monitor.gdb.memory.Memory;
import monitor.ui.MonitorWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * Panel that owns the content view, both scroll bars and the popup menu. It listens to its own
 * widgets and to GDB session, run-control and memory events, and the constructor registers it with
 * Globals.gGdb.
 */
public class MemoryView
    extends                     JPanel
    implements                  AdjustmentListener, DebugEventListener, SessionListener, MemoryListener,
                                MouseListener, MouseWheelListener, KeyListener, FocusListener
{
/* -----------------------------------------------------------------------------------------------------
 * Variables
 * ----------------------------------------------------------------------------------------------------- 
 */
    // Logical
    private ContentView         contentView;

    // Graphics
    private JScrollBar          vertScrollBar;
    /**
     * Its value is a pixel offset into a line; adjustmentValueChanged passes it negated to
     * ContentView, and updateScrollBarExtents sets its range from the line width.
     */
    private JScrollBar          horzScrollBar;
    /**
     * Pixel width of one character of the monospaced font; used as the horizontal unit step and to
     * round horizontal paging to whole characters.
     */
    private int                 charWidth;
    /**
     * Line height in pixels; turns the view height into a line count for paging and shifts the
     * edit field when the content scrolls.
     */
    private int                 charHeight;

    /**
     * Address the user last asked to see at the top, kept unrounded so that when the words per
     * line change it can be re-aligned to the new line span by showAddressAtTop.
     */
    private long                userTopAddress;
    /**
     * Vertical bar value seen at the previous adjustment event during a drag; only the difference
     * from it is scrolled, because the bar is a relative control that rests at 0.
     */
    private int                 lastVertScrollValue;
    /**
     * Dialogs are created on first request and then reused.
     */
    private GotoAddrDialog      gotoAddrDlg;
    private MemoryFillDialog    memFillDlg;

    /**
     * In-place editor for one element, obtained from ContentView and positioned over the element
     * being edited.
     */
    private ContentEditTextField    txtContent;
    /**
     * Absolute address of the element being edited, or -1 when no edit is open; commitEdits relies
     * on -1 to know there is nothing to write.
     */
    private long                editingAddress;
    /**
     * Gates the double-click that opens an edit; cleared while the target steps or continues and
     * at session end.
     */
    private boolean             allowEdits;

    /**
     * Background mapper shared with queryVisibleMemoryRegion, which waits on this object's monitor
     * for its completion signal.
     */
    private MemMapThread        memMapThread;

    
/* -----------------------------------------------------------------------------------------------------
 * Public methods
 * ----------------------------------------------------------------------------------------------------- 
 */
    public MemoryView() {
        // Initialize top part of layout
        initComponents();

        // Variables
        allowEdits = false;
        editingAddress = -1;

        // Initialize all other layout
        initLayout();
        // contentView exists only after initLayout, so this and every other listener hookup must
        // come after it; each resize refits the scroll bars and may rebuild the renderer.
        contentView.addComponentListener(
            new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    contentViewResized(e);
                }
            });

        // Add a content edit pane
        txtContent = contentView.getContentEditTextField();
        // Losing focus commits the edit, and key presses in the field handle Enter and Escape.
        txtContent.addFocusListener(this);
        txtContent.addKeyListener(this);

        // Add listeners
        addMouseListener(this);
        // Clicks on the view open the editor or the popup menu; a left press on any of these
        // components pulls focus to the panel so the arrow and page keys reach keyPressed.
        contentView.addMouseListener(this);
        horzScrollBar.addMouseListener(this);
        vertScrollBar.addMouseListener(this);

        addKeyListener(this);

        // Wheel turns are written into the vertical bar, which scrolls them as lines.
        contentView.addMouseWheelListener(this);
        vertScrollBar.addMouseWheelListener(this);

        horzScrollBar.addAdjustmentListener(this);
        vertScrollBar.addAdjustmentListener(this);

        // Compute character width (for monospace font)
        FontMetrics fm = getFontMetrics(getFont());
        // The metrics come from the 12-point Monospaced font set in initComponents, so this must
        // run after it; in a monospaced font a space has the width of every character.
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();

        // Set horzScrollBarBar values based on character width
        horzScrollBar.setUnitIncrement(charWidth);

        // Set vertical scrollbar based on address range
        vertScrollBar.setValues(
            0,      // value      : top address (how to handle 2^32-1 upper bound?)
            1,      // extent     : size of visible memory in device
            - (1 << 12),    // min        : bottom address (neg because it's measuring distance from top)
            (1 << 12)       // max        : top address
        );

        // Set view attributes
        contentView.setMemoryElementSize(4);         // Bytes
        // Words per line start in automatic mode, chosen by ContentView from its width; the radio
        // items below are ticked to match this and the 4-byte element size set just above.
        contentView.setNumWordsPerLine(ContentView.AUTO_NUM_WORDS_PER_LINE); // Automatic resizing
        mnuViewAs_FullWord.setSelected(true);
        mnuWordNum_Auto.setSelected(true);

        // Add as session listener
        Globals.gGdb.addSessionListener(this);
        // Step and continue events switch editing and trigger re-reads; memory-change events are
        // registered later, when a session starts.
        Globals.gGdb.addDebugEventListener(this);

        // Start memory mapper thread
        memMapThread = new MemMapThread();
        // As a daemon the mapper does not keep the JVM alive; it loops until the JVM exits,
        // sleeping until startMapping is called.
        memMapThread.setDaemon(true);
        memMapThread.start();

        // Set actions for menu items
        mnuContentPopup_GotoAddr.setAction(Globals.gUIManager.getGotoMemoryAddressAction());
        // setAction also configures each item's text and enabled state from the action supplied by
        // Globals.gUIManager.
        mnuContentPopup_MemFill.setAction(Globals.gUIManager.getMemoryFillAction());

        // Disable the 'View as' and 'Words per line' menu options
        mnuContentPopup_ViewAs.setEnabled(false);
        // Both display submenus change the renderer, which is built only in onGDBSessionStart, so
        // they stay disabled until then.
        mnuContentPopup_WordNum.setEnabled(false);
    }

    /**
     * Rounds the request down to the start of its line, a multiple of words per line times 4
     * bytes: with 4 words per line the span is 16, so 0x1234 becomes 0x1230. It keeps the
     * unrounded value in userTopAddress, maps the new range and waits up to MAX_WAIT_UPDATE_TIME
     * before repainting.
     */
    public void showAddressAtTop(long address) {
        int numWordsPerLine = contentView.getNumWordsPerLine();

        int addressMultiple = numWordsPerLine * 4;

        userTopAddress = address;

        // Make top address a multiple of addressMultiple when the contentAreaHeight changes
        long topAddress = userTopAddress - (userTopAddress % addressMultiple);
        contentView.setTopAddress(topAddress);

        queryVisibleMemoryRegion(false);
    }

    /**
     * Posts the setup to the event dispatch thread and returns at once, so the Swing components
     * and view state are changed only there.
     */
    public void onGDBSessionStart(GDB gdb) {
        // Create a variable that references 'this' because 'this' is redefined in Runnable
        final MemoryView view = this;

        // Run code on the event dispatch thread
        SwingUtilities.invokeLater(
            // Anonymous class enclosing 'run' method
            new Runnable() {
                public void run() {
                    // Initialize the contentRenderer
                    contentView.setContentRenderer(null);
                    // Order matters here: the top is reset before createContentRenderer, which
                    // builds its iterators for a range starting at getTopAddress. The renderer
                    // must also exist before showAddressAtTop, which otherwise only repaints.
                    contentView.setTopAddress(0);

                    // Initialize user top address
                    userTopAddress = 0;

                    // Create a new contentRenderer
                    createContentRenderer();

                    // Show the top address
                    showAddressAtTop(userTopAddress);

                    // Register for memory events
                    Globals.gGdb.addMemoryListener(view);

                    // Enable the 'View as' and 'Words per line' menu options
                    mnuContentPopup_ViewAs.setEnabled(true);
                    mnuContentPopup_WordNum.setEnabled(true);

                    // Allow edits
                    allowEdits = true;
                }
            }
        );
    }

    /**
     * Runs on the calling thread, unlike session start. It stops memory-change events and ends any
     * open edit without writing it.
     */
    public boolean onGDBSessionEnd(GDB gdb) {
        // Stop memory mapping
        Globals.gGdb.removeMemoryListener(this);

        // Stop allowing edits
        allowEdits = false;
        stopEditing();

        return false;
    }

    /**
     * Drops the renderer, so the view repaints without content, and disables the display submenus
     * until the next session start; allowEdits is left as it is.
     */
    public void onGDBSessionClear() {
        contentView.setContentRenderer(null);
        contentView.setTopAddress(0);

        // Initialize user top address
        userTopAddress = 0;

        // Disable the 'View as' and 'Words per line' menu options
        mnuContentPopup_ViewAs.setEnabled(false);
        mnuContentPopup_WordNum.setEnabled(false);
    }

    /**
     * Editing is blocked while the target steps, and an open edit is discarded rather than
     * written.
     */
    public void onSingleStepStart(GDB gdb) {
        allowEdits = false;
        stopEditing();
    }

    /**
     * The visible range is re-read, waiting up to MAX_WAIT_UPDATE_TIME so the repaint shows the
     * new values, before edits are allowed again.
     */
    public void onSingleStepEnd(GDB gdb, Registers registers) {
        queryVisibleMemoryRegion(false);
        allowEdits = true;
    }

    /**
     * Same as a single step: editing is blocked and any open edit is discarded while the target
     * runs.
     */
    public void onContinueStart(GDB gdb) {
        allowEdits = false;
        stopEditing();
    }

    /**
     * Same handling as onSingleStepEnd; forcedHalt makes no difference here.
     */
    public void onContinueEnd(GDB gdb, Registers registers, boolean forcedHalt) {
        queryVisibleMemoryRegion(false);
        allowEdits = true;
    }

    public void onMemoryValueChanged(long startAddress, long endAddress) {
        // Refreshes the entire display, not only the changed region
        updateDisplay();
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * When the field is still shown, clicking elsewhere writes the value just as Enter does.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() == txtContent && txtContent.isVisible())
            commitEdits();
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {

        // Horizontal scrollbar
        if (e.getSource() == horzScrollBar) {
            // The offset is negated so the content shifts left as the bar moves right.
            contentView.setHorizontalOffset(-e.getValue());
            updateDisplay();
        }

        // Vertical scrollbar
        else if (e.getSource() == vertScrollBar) {
            // The vertical bar rests at 0 inside -4096..4096, and each event scrolls the change
            // since the previous event, in lines. For example, a wheel step sets 3, so 3 - 0 = 3
            // lines scroll. With no drag under way the bar is set back to 0, and the event that
            // raises sees 0 - 0 and scrolls nothing. During a drag lastVertScrollValue follows the
            // thumb, so each step scrolls only the new amount.
            int newValue = e.getValue();
            scrollContentViewByLines(newValue - lastVertScrollValue);
            if (!e.getValueIsAdjusting()) {
                lastVertScrollValue = 0;
                vertScrollBar.setValue(0);
            }
            else lastVertScrollValue = newValue;
        }
    }

    /**
     * A left double-click while edits are allowed opens the editor on the element under the
     * pointer, and a right click opens the popup menu there.
     */
    public void mouseClicked(MouseEvent e) {

        Object src = e.getSource();

        if (src == contentView) {

            // Left-mouse button
            if (e.getButton() == MouseEvent.BUTTON1) {

                // Only enter the edit state when edits are allowed
                if (allowEdits) {

                    // Double-left-click
                    if (e.getClickCount() == 2) {

                        // Map the click position to a row/column
                        Point rc = contentView.mapScreenToRC(e.getX(), e.getY());

                        // Don't allow edits of addresses that aren't visible
                        if (rc.y >= 0) {

                            // Get the contentRenderer
                            ContentRenderer contentRenderer = contentView.getContentRenderer();
                            // After onGDBSessionClear the renderer is null, and a click cannot be
                            // mapped to an element.
                            if (contentRenderer != null) {

                                // Map the element
                                int elem = contentRenderer.mapRCToElement(rc.y, rc.x);
                                // -1 means no element lies at that row and column. Otherwise the
                                // field is placed at the element's own row and column rather than
                                // the clicked cell. Its address is the top address plus the
                                // element's offset from it.
                                if (elem != -1) {

                                    // Map the row/column
                                    Point elemRC = contentRenderer.mapElementToRC(elem);

                                    // Get the contentRenderer value
                                    String elemValue = contentRenderer.mapElementToValue(elem);

                                    // Start the edit mode
                                    contentView.startEditing(elemRC.y, elemRC.x, elemValue);

                                    // Set the edit element address
                                    editingAddress
                                        = contentView.getTopAddress() + contentRenderer.mapElementToRelativeAddress(elem);
                                }
                            }
                        }
                    }
                }
            }

            // Right-mouse button
            else if (e.getButton() == MouseEvent.BUTTON3) {
                // The popup opens even without a session; its display submenus are disabled then.
                mnuContentPopup.show(contentView, e.getX(), e.getY());
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Taking focus on a left press lets this panel's key listener receive the arrow and page keys.
     */
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1)
            requestFocusInWindow();
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * The unit count goes into the relative vertical bar, which adjustmentValueChanged scrolls as
     * that many lines before resetting to 0; negative counts move toward lower addresses.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        Object src = e.getSource();
        if (src == contentView || src == vertScrollBar)
            vertScrollBar.setValue(e.getUnitsToScroll());
    }

    public void keyPressed(KeyEvent e) {

        Object src = e.getSource();

        if (src == this) {
            switch (e.getKeyCode()) {
                // Vertical keys write a signed step into the relative bar. Page keys use the block
                // increment, which updateScrollBarExtents sets to the number of whole lines
                // visible. Arrow keys use the unit increment, which stays at the JScrollBar
                // default of 1.
                case KeyEvent.VK_PAGE_UP:
                    vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
                    break;

                case KeyEvent.VK_PAGE_DOWN:
                    vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
                    break;

                case KeyEvent.VK_UP:
                    vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
                    break;

                // Horizontal keys move the absolute pixel offset by one character width, the bar's
                // unit increment.
                case KeyEvent.VK_LEFT:
                    horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
                    break;

                case KeyEvent.VK_RIGHT:
                    horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
                    break;

                case KeyEvent.VK_DOWN:
                    vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
                    break;

                default:
            }
        }
        else if (src == txtContent) {

            // If 'Enter' key pressed, accept changes
            switch (e.getKeyCode()) {
                // Enter writes the edited value and Escape discards it.
                case KeyEvent.VK_ENTER:
                    commitEdits();
                    break;

                case KeyEvent.VK_ESCAPE:
                    stopEditing();
                    break;

                default:
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Built on the first request, with the monitor window looked up by class name through the
     * window factory as owner; later calls only show it again.
     */
    public void showGotoAddrDialog() {
        if (gotoAddrDlg == null) {
            gotoAddrDlg
                = new GotoAddrDialog((MonitorWindow) Globals.gWindowFactory.getWindow("monitor.ui.MonitorWindow"),
                                             false);
        }
        gotoAddrDlg.setVisible(true);
    }

    /**
     * Same lazy creation and reuse as the goto-address dialog.
     */
    public void showMemoryFillDialog() {
        if (memFillDlg == null) {
            memFillDlg
                = new MemoryFillDialog((MonitorWindow) Globals.gWindowFactory.getWindow("monitor.ui.MonitorWindow"),
                                             false);
        }
        memFillDlg.setVisible(true);
    }
    
/* -----------------------------------------------------------------------------------------------------
 * Private methods
 * ----------------------------------------------------------------------------------------------------- 
 */
    private void queryVisibleMemoryRegion(boolean noWait) {

        // Get the contentRenderer
        ContentRenderer contentRenderer = contentView.getContentRenderer();
        // Asks the mapper thread to map the addresses now on screen. With noWait false the caller
        // waits on the thread's monitor until it signals or MAX_WAIT_UPDATE_TIME ms pass, then
        // repaints. With noWait true it returns at once and the thread repaints after mapping.
        // Without a renderer or its iterators nothing is mapped and the view only repaints.
        if (contentRenderer != null) {
            Memory.ContentIterator contentIter = contentRenderer.getContentIterator();
            Memory.DiffIterator diffIter = contentRenderer.getDiffIterator();
            if (contentIter != null && diffIter != null) {

                long startAddress = contentView.getTopAddress();
                // Range size is lines times words per line times 4 bytes: 20 lines of 4 words from
                // 0x1000 end at 0x1000 + 320 = 0x1140.
                long endAddress
                    = startAddress
                      + contentView.getNumLinesToShow() * contentView.getNumWordsPerLine() * 4;

                // Start memory mapping
                memMapThread.startMapping(startAddress, endAddress);

                if (noWait == false) {
                    // The wait must hold the thread object's monitor, the same one its notifyAll
                    // signals after mapping; an interrupt ends the wait early and is ignored.
                    synchronized (memMapThread) {
                        try {
                            memMapThread.wait(MemMapThread.MAX_WAIT_UPDATE_TIME);
                        }
                        catch (InterruptedException e) {
                        }
                    }

                    // Force display update
                    updateDisplay();
                }
            }

            // Force display update if the iterators are missing
            else {
                updateDisplay();
            }
        }

        // Force display update if contentRenderer is null
        else {
            updateDisplay();
        }
    }

    /**
     * Runs on the event dispatch thread and also on the mapper thread after each mapping. It
     * resets both iterators to the current visible range, computed as in queryVisibleMemoryRegion,
     * so the next paint reads the window now on screen. The repaint is requested whether or not a
     * renderer exists.
     */
    private void updateDisplay() {

        // Force redraw of contentRenderer
        ContentRenderer contentRenderer = contentView.getContentRenderer();
        if (contentRenderer != null) {
            Memory.ContentIterator contentIter = contentRenderer.getContentIterator();
            Memory.DiffIterator diffIter = contentRenderer.getDiffIterator();

            if (contentIter != null && diffIter != null) {

            long startAddress = contentView.getTopAddress();
            long endAddress
                = startAddress
                  + contentView.getNumLinesToShow() * contentView.getNumWordsPerLine() * 4;

            // Reset the iterators with the address range
            contentIter.reset(startAddress, endAddress);
            diffIter.reset(startAddress, endAddress);

            }
        }

        // Repaint the content view
        contentView.repaint();
    }

    /**
     * Builds a two-by-two GroupLayout: content with the vertical bar on its right, and the
     * horizontal bar below with an empty gap as wide as the vertical bar. The vertical bar's
     * column ends in a gap as tall as the horizontal bar, so the bars never meet in the corner.
     * Both bars start with an empty range until the constructor and updateScrollBarExtents set
     * them.
     */
    private void initLayout() {

        // Scroll bars
        vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
        horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);

        contentView = new ContentView();

        // Create a group layout
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // Width of the right column (vertical scroll bar)
        int rightColWidth = vertScrollBar.getPreferredSize().width;

        // Height of the bottom row (horizontal scroll bar)
        int bottomRowHeight = horzScrollBar.getPreferredSize().height;

        // Row 1   [Content ---------------------------] [Scroll Bar]
        // Row 2   [Scroll Bar-------------------------] [          ]

        // Create horizontal group (for all rows)
        GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup();
        // Content and the horizontal bar may stretch from 0 to Short.MAX_VALUE, while each bar's
        // thickness is pinned to its preferred size.
        horzTopSeqGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        horzTopSeqGroup.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                            GroupLayout.PREFERRED_SIZE);

        GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup();
        horzBotSeqGroup.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        // Fixed gap the width of the vertical bar fills the bottom-right corner.
        horzBotSeqGroup.add(rightColWidth, rightColWidth, rightColWidth);

        layout.setHorizontalGroup(
            layout.createParallelGroup().add(horzTopSeqGroup).add(horzBotSeqGroup));

        // Create vertical group (for all rows)
        GroupLayout.SequentialGroup vertCenterSeqGroup = layout.createSequentialGroup();
        vertCenterSeqGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertCenterSeqGroup.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                               GroupLayout.PREFERRED_SIZE);

        GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup();
        vertRightSeqGroup.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertRightSeqGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);

        layout.setVerticalGroup(
            layout.createParallelGroup().add(vertCenterSeqGroup).add(vertRightSeqGroup));
    }

    /**
     * Clears the address first, so a later commitEdits sees no edit, then has ContentView end the
     * edit.
     */
    private void stopEditing() {

        // Clear the editing address
        editingAddress = -1;

        // Stop editing
        contentView.stopEditing();
    }

    /**
     * The scroll bar ranges are refit before ContentView handles the resize. If the new width
     * changed the automatic words per line, the renderer is rebuilt and the user's address is
     * re-aligned to the new line span. The changed flag is then cleared so later resizes do not
     * rebuild again. Otherwise only the iterators are reset and the view repainted.
     */
    private void contentViewResized(ComponentEvent e) {
        updateScrollBarExtents();
        contentView.componentResized(e);

        if (contentView.getContentRenderer() != null) {
            if (contentView.hasNumWordsPerLineChanged()) {
                createContentRenderer();
                showAddressAtTop(userTopAddress);
                contentView.clearNumWordsPerLineChanged();
            }
            else {
                updateDisplay();
            }
        }
    }

    /**
     * Builds a renderer for the current element size and line shape, with GDB iterators covering
     * the visible range. Elements per line are bytes per line divided by element size: 4 words
     * make 16 bytes, so 16 bytes, 8 half-words or 4 full words. Any element size other than 1, 2
     * or 4 leaves the renderer null.
     */
    private void createContentRenderer() {

        int numWordsPerLine = contentView.getNumWordsPerLine();
        int memElemSize = contentView.getMemoryElementSize();
        int numLinesToShow = contentView.getNumLinesToShow();

        int numElemsPerLine = (numWordsPerLine * 4) / memElemSize;

        // Set start, end; then create the desired type of contentRenderer
        long topAddress = contentView.getTopAddress();
        // Uses the same range formula as queryVisibleMemoryRegion, starting at whatever top
        // address the caller set beforehand.
        long endAddress = topAddress + numLinesToShow * numWordsPerLine * 4;

        ContentRenderer contentRenderer = null;
        switch (memElemSize) {
            case 1:
                contentRenderer = new ContentRenderer8(numElemsPerLine);
                contentRenderer.setIterators(Globals.gGdb.getContentIterator8(topAddress, endAddress),
                                             Globals.gGdb.getDiffIterator8(topAddress, endAddress));
                break;

            case 2:
                contentRenderer = new ContentRenderer16(numElemsPerLine);
                contentRenderer.setIterators(Globals.gGdb.getContentIterator16(topAddress, endAddress),
                                             Globals.gGdb.getDiffIterator16(topAddress, endAddress));
                break;

            case 4:
                contentRenderer = new ContentRenderer32(numElemsPerLine);
                contentRenderer.setIterators(Globals.gGdb.getContentIterator32(topAddress, endAddress),
                                             Globals.gGdb.getDiffIterator32(topAddress, endAddress));
                break;
        }

        // Set the contentView contentRenderer
        contentView.setContentRenderer(contentRenderer);
    }

    /** Sets the extent to match that of the view.  Make the maximum of the horizontal scroll bar
     * the line width.
     */
    private void updateScrollBarExtents() {

        // The horizontal range is the line width in pixels and the visible amount is the view
        // width. If the current offset would show past the end of the line, it is pulled back so
        // the line end meets the right edge. For example, a line width of 800, a view of 500 and
        // an offset of 400 become an offset of 300.
        Dimension size = contentView.getSize();
        int horzVisible = size.width;

        // How large scrollbar extents
        int horzValue = horzScrollBar.getValue();
        int horzMax = contentView.getLineWidth();

        if (horzValue + horzVisible > horzMax)
            horzScrollBar.setValue(horzMax - horzVisible);

        horzScrollBar.setMaximum(horzMax);
        horzScrollBar.setVisibleAmount(horzVisible);

        // Horizontal paging is the view width rounded down to whole characters: 503 pixels with
        // 7-pixel characters gives 497. Vertical paging counts lines, because the vertical bar
        // works in lines: 300 pixels at 15 per line gives 20.
        horzScrollBar.setBlockIncrement((size.width / charWidth) * charWidth);
        vertScrollBar.setBlockIncrement(size.height / charHeight);
    }

    /** Scrolls contentView by lines.  The top address is clamped to the 32-bit address range.
     * @param lines Number of lines by which to scroll content.
     */
    private void scrollContentViewByLines(int lines) {

        // If no lines to scroll
        if (lines == 0)
            return;

        // If content renderer is null, don't scroll
        ContentRenderer contentRenderer = contentView.getContentRenderer();
        if (contentRenderer == null)
            return;

        // Compute the last allowed top address
        int numWordsPerLine = contentView.getNumWordsPerLine();

        // Each line spans words per line times 4 bytes. The highest top is the last line start at
        // or below 0xFFFFFFFF: with a 16-byte span, 0xFFFFFFFF / 16 = 0x0FFFFFFF, and times 16
        // gives 0xFFFFFFF0.
        long addressSpanPerLine = numWordsPerLine * 4;

        // Must be address of start of a line!!!
        long lastAllowedTopAddress = (0xFFFFFFFFl / addressSpanPerLine) * addressSpanPerLine;

        // The original top is kept to measure how far the content really moved after clamping. The
        // final query does not wait, so scrolling returns at once and the mapper thread repaints
        // when its mapping is done.
        long origTopAddress = contentView.getTopAddress();

        // Move the top address
        long topAddress = origTopAddress;
        // Moves by whole lines and then clamps to 0 or lastAllowedTopAddress, both line starts, so
        // an aligned top stays aligned.
        topAddress = topAddress + lines * addressSpanPerLine;

        // Clamp upper and lower values
        if (topAddress < 0)
            topAddress = 0;
        else if (topAddress > lastAllowedTopAddress)
            topAddress = lastAllowedTopAddress;

        // Set the top address
        contentView.setTopAddress(topAddress);

        // Keep user top address separate
        userTopAddress = topAddress;

        // Move the content edit text field
        if (txtContent.isVisible()) {
            // Keeps an open editor over its element. Scrolling down 2 lines raises the top by 2
            // spans, so the field moves up 2 * charHeight pixels. The clamped top is used, so at a
            // limit the field moves only as far as the content did.
            int lineDiff = (int) ((topAddress - origTopAddress) / addressSpanPerLine);
            txtContent.setLocation(txtContent.getX(), txtContent.getY() - lineDiff * charHeight);
        }

        // Query visible memory
        queryVisibleMemoryRegion(true);
    }

    private static enum Where {
        HEAD, TAIL
    }

    /**
     * Writes the edited hex text to editingAddress through the GDB setter that matches the element
     * size, then ends the edit in every case where one was open. That includes empty text and a
     * busy connection, which only logs a warning and is not retried. It is reached from Enter and
     * from focus loss while the field is visible.
     */
    private void commitEdits() {

        // Only commit if an edit is in progress
        if (editingAddress != -1) {

            String text = txtContent.getText();

            // Empty text is treated as a cancel
            if (text.length() > 0) {

                // Set the value
                try {
                    switch (contentView.getMemoryElementSize()) {
                        case 1: {
                                int value = Util.hexToInt(text);
                                Globals.gGdb.setContent8(editingAddress, (short) value);
                            }
                            break;

                        case 2: {
                                int value = Util.hexToInt(text);
                                Globals.gGdb.setContent16(editingAddress, value);
                            }
                            break;

                        case 4: {
                                long value = Util.hexToLong(text);
                                Globals.gGdb.setContent32(editingAddress, value);
                            }
                            break;
                    }
                }
                catch (ConnectionBusyException e) {
                    Logger.warning("Could not commit memory content edits. (" + e + ")");
                }
            }

            // Stop editing
            stopEditing();
        }

        // Should never get here
        else {
            Logger.error("ERROR: Trying to commit a non-existent edit!");
        }
    }

/* -----------------------------------------------------------------------------------------------------
 * Private classes
 * ----------------------------------------------------------------------------------------------------- 
 */

    /** Memory mapping thread.  When asked to map an address range, it grabs the contentRenderer
     * lock, asks GDB to map the given region (retrying while the connection is busy), releases
     * the lock, notifies any waiters and updates the display.
     */
    private class MemMapThread
        extends                 Thread
    {
    /* -------------------------------------------------------------------------------------------------
     * Constants
     * ------------------------------------------------------------------------------------------------- 
     */
        /** Maximum number of map range query attempts before the thread gives up */
        public static final int MAX_QUERY_ATTEMPTS = 20;

        /** Time to wait before attempting to resend a query to the device */
        public static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10;

        /** The time to wait before requiring an update of the display */
        public static final long MAX_WAIT_UPDATE_TIME = 200;
        
    /* -------------------------------------------------------------------------------------------------
     * Instance variables
     * ------------------------------------------------------------------------------------------------- 
     */
        private volatile long           startAddress;
        private volatile long           endAddress;
        /**
         * Set by startMapping and cleared by run, both under memMapStartObj, so a request made
         * while the thread is busy mapping stays pending instead of being missed.
         */
        private volatile boolean        memMapStart;
        /**
         * Guards the request fields and carries wait/notify from startMapping to run. The thread
         * object's own monitor is kept separate for the completion signal.
         */
        private final Object            memMapStartObj;

    /* -------------------------------------------------------------------------------------------------
     * Constructor
     * ------------------------------------------------------------------------------------------------- 
     */
        public MemMapThread() {
            super("MemoryView.MemMapThread");
            memMapStartObj = new Object();
        }

    /* -------------------------------------------------------------------------------------------------
     * Thread code
     * ------------------------------------------------------------------------------------------------- 
     */
        @Override
        public void run() {
            // Since this is a daemon thread, we don't have to worry about stopping it
            // explosively when the app closes.
            while (true) {
                // The range is copied into locals under memMapStartObj, so a request arriving
                // during mapping cannot change the range in use; it is taken on the next pass.
                long l_startAddress;
                long l_endAddress;

                // Wait for 'startMapping' to be notified
                synchronized (memMapStartObj) {
                    // Waiting in a loop on the flag sends spurious wakeups and interrupts back to
                    // waiting. Several requests made before the thread wakes collapse into one,
                    // carrying the last range.
                    while (memMapStart == false) {
                        try {
                            memMapStartObj.wait();
                        }
                        catch (InterruptedException e) {
                        }
                    }
                    
                    // Unset the start map flag
                    memMapStart = false;
                    
                    // Set local variables
                    l_startAddress = startAddress;
                    l_endAddress = endAddress;
                }

                // Lock the contentRenderer
                Lock lock = contentView.getContentRendererLock();
                // The renderer lock from contentView is held across all attempts and released in
                // finally, so it is freed even if mapAddressRange throws something other than
                // ConnectionBusyException.
                lock.lock();
                try {

                    // Up to MAX_QUERY_ATTEMPTS tries, sleeping TIME_BETWEEN_QUERY_ATTEMPTS ms
                    // after each busy reply, so 20 tries sleep about 200 ms at most. After the
                    // last failure the request is dropped without notice, but the waiters are
                    // still signalled and the display still refreshed below.
                    for (int i = 0; i < MAX_QUERY_ATTEMPTS; i++) {
                        try {
                            // Pass address range to GDB
                            Globals.gGdb.mapAddressRange(l_startAddress, l_endAddress);
                            break;
                        }
                        catch (ConnectionBusyException e) {
                            try {
                                Thread.sleep(TIME_BETWEEN_QUERY_ATTEMPTS);
                            }
                            catch (InterruptedException ie) {
                            }
                        }
                    }
                }
                finally {
                    lock.unlock();
                }

                // Signal waiters that queries are completed
                synchronized (this) {
                    // Wakes the callers of queryVisibleMemoryRegion that wait on this thread's
                    // monitor, whether or not the mapping succeeded.
                    notifyAll();
                }

                // Indicate that the display should be updated
                updateDisplay();

                // Sleep for 1 ms to allow other threads a chance to grab the lock
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e) {
                }
            }
        }

    /* -------------------------------------------------------------------------------------------------
     * Methods
     * ------------------------------------------------------------------------------------------------- 
     */
        /** Requests that the thread map the given address range.  Returns immediately after
         * signalling the thread.
         */
        public void startMapping(long startAddress, long endAddress) {
            // Overwrites any request not yet taken by run, so only the latest range is mapped.
            synchronized (memMapStartObj) {
                this.startAddress = startAddress;
                this.endAddress = endAddress;
                memMapStart = true;
                memMapStartObj.notifyAll();
            }
        }
        
    }

    /**
     * Builds the popup menu: a View as submenu for element size, a words-per-line submenu with
     * fixed counts and Auto, then the goto and fill commands. The radio items share no
     * ButtonGroup, so the two handlers clear and tick them by hand. It also sets the white
     * background and the Monospaced font the constructor measures.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        mnuContentPopup = new JPopupMenu();
        mnuContentPopup_ViewAs = new JMenu();
        mnuViewAs_Byte = new JRadioButtonMenuItem();
        mnuViewAs_HalfWord = new JRadioButtonMenuItem();
        mnuViewAs_FullWord = new JRadioButtonMenuItem();
        mnuContentPopup_WordNum = new JMenu();
        mnuWordNum_1 = new JRadioButtonMenuItem();
        mnuWordNum_2 = new JRadioButtonMenuItem();
        mnuWordNum_4 = new JRadioButtonMenuItem();
        mnuWordNum_6 = new JRadioButtonMenuItem();
        mnuWordNum_8 = new JRadioButtonMenuItem();
        mnuWordNum_10 = new JRadioButtonMenuItem();
        mnuWordNum_12 = new JRadioButtonMenuItem();
        mnuWordNum_14 = new JRadioButtonMenuItem();
        mnuWordNum_16 = new JRadioButtonMenuItem();
        mnuWordNum_Sep = new JSeparator();
        mnuWordNum_Auto = new JRadioButtonMenuItem();
        mnuContentPopup_Sep1 = new JSeparator();
        mnuContentPopup_GotoAddr = new JMenuItem();
        mnuContentPopup_MemFill = new JMenuItem();

        mnuContentPopup_ViewAs.setMnemonic('V');
        mnuContentPopup_ViewAs.setText("View as");

        mnuViewAs_Byte.setMnemonic('B');
        mnuViewAs_Byte.setText("Byte");
        mnuViewAs_Byte.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuViewAsActionPerformed(evt);
            }
        });
        mnuContentPopup_ViewAs.add(mnuViewAs_Byte);

        mnuViewAs_HalfWord.setMnemonic('H');
        mnuViewAs_HalfWord.setText("Half-word (2 bytes)");
        mnuViewAs_HalfWord.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuViewAsActionPerformed(evt);
            }
        });
        mnuContentPopup_ViewAs.add(mnuViewAs_HalfWord);

        mnuViewAs_FullWord.setMnemonic('F');
        mnuViewAs_FullWord.setText("Full-word (4 bytes)");
        mnuViewAs_FullWord.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuViewAsActionPerformed(evt);
            }
        });
        mnuContentPopup_ViewAs.add(mnuViewAs_FullWord);

        mnuContentPopup.add(mnuContentPopup_ViewAs);

        mnuContentPopup_WordNum.setMnemonic('N');
        mnuContentPopup_WordNum.setText("Number of words to display");

        mnuWordNum_1.setMnemonic('1');
        mnuWordNum_1.setText("1");
        mnuWordNum_1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_1);

        mnuWordNum_2.setMnemonic('2');
        mnuWordNum_2.setText("2");
        mnuWordNum_2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_2);

        mnuWordNum_4.setMnemonic('4');
        mnuWordNum_4.setText("4");
        mnuWordNum_4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_4);

        mnuWordNum_6.setMnemonic('6');
        mnuWordNum_6.setText("6");
        mnuWordNum_6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_6);

        mnuWordNum_8.setMnemonic('8');
        mnuWordNum_8.setText("8");
        mnuWordNum_8.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_8);

        // Item 10 takes '0' as mnemonic because '1' belongs to item 1; items 12, 14 and 16 get
        // none.
        mnuWordNum_10.setMnemonic('0');
        mnuWordNum_10.setText("10");
        mnuWordNum_10.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_10);

        mnuWordNum_12.setText("12");
        mnuWordNum_12.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_12);

        mnuWordNum_14.setText("14");
        mnuWordNum_14.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_14);

        mnuWordNum_16.setText("16");
        mnuWordNum_16.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_16);
        mnuContentPopup_WordNum.add(mnuWordNum_Sep);

        mnuWordNum_Auto.setMnemonic('A');
        mnuWordNum_Auto.setText("Auto");
        mnuWordNum_Auto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuWordNumActionPerformed(evt);
            }
        });
        mnuContentPopup_WordNum.add(mnuWordNum_Auto);

        mnuContentPopup.add(mnuContentPopup_WordNum);
        mnuContentPopup.add(mnuContentPopup_Sep1);

        mnuContentPopup_GotoAddr.setMnemonic('G');
        mnuContentPopup_GotoAddr.setText("Goto address...");
        mnuContentPopup_GotoAddr.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuContentPopup_GotoAddrActionPerformed(evt);
            }
        });
        mnuContentPopup.add(mnuContentPopup_GotoAddr);

        mnuContentPopup_MemFill.setMnemonic('M');
        mnuContentPopup_MemFill.setText("Memory fill...");
        mnuContentPopup_MemFill.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mnuContentPopup_MemFillActionPerformed(evt);
            }
        });
        mnuContentPopup.add(mnuContentPopup_MemFill);

        // This null layout is replaced by the GroupLayout from initLayout, which the constructor
        // runs after this method.
        setLayout(null);

        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));
    }

    private void mnuContentPopup_MemFillActionPerformed(ActionEvent evt) {
        showMemoryFillDialog();
    }

    private void mnuContentPopup_GotoAddrActionPerformed(ActionEvent evt) {
        showGotoAddrDialog();
    }

    /**
     * Unticks every words-per-line item and ticks only the one that fired. It applies its count,
     * or AUTO_NUM_WORDS_PER_LINE for Auto, then rebuilds the renderer for the new line shape and
     * re-aligns the user's address to it. A source matching no item would leave wordNum at 0.
     */
    private void mnuWordNumActionPerformed(ActionEvent evt) {

        Object src = evt.getSource();

        mnuWordNum_1.setSelected(false);
        mnuWordNum_2.setSelected(false);
        mnuWordNum_4.setSelected(false);
        mnuWordNum_6.setSelected(false);
        mnuWordNum_8.setSelected(false);
        mnuWordNum_10.setSelected(false);
        mnuWordNum_12.setSelected(false);
        mnuWordNum_14.setSelected(false);
        mnuWordNum_16.setSelected(false);
        mnuWordNum_Auto.setSelected(false);

        int wordNum = 0;
        if (src == mnuWordNum_1) {
            wordNum = 1;
            mnuWordNum_1.setSelected(true);
        }
        else if (src == mnuWordNum_2) {
            wordNum = 2;
            mnuWordNum_2.setSelected(true);
        }
        else if (src == mnuWordNum_4) {
            wordNum = 4;
            mnuWordNum_4.setSelected(true);
        }
        else if (src == mnuWordNum_6) {
            wordNum = 6;
            mnuWordNum_6.setSelected(true);
        }
        else if (src == mnuWordNum_8) {
            wordNum = 8;
            mnuWordNum_8.setSelected(true);
        }
        else if (src == mnuWordNum_10) {
            wordNum = 10;
            mnuWordNum_10.setSelected(true);
        }
        else if (src == mnuWordNum_12) {
            wordNum = 12;
            mnuWordNum_12.setSelected(true);
        }
        else if (src == mnuWordNum_14) {
            wordNum = 14;
            mnuWordNum_14.setSelected(true);
        }
        else if (src == mnuWordNum_16) {
            wordNum = 16;
            mnuWordNum_16.setSelected(true);
        }
        else if (src == mnuWordNum_Auto) {
            wordNum = ContentView.AUTO_NUM_WORDS_PER_LINE;
            mnuWordNum_Auto.setSelected(true);
        }
        contentView.setNumWordsPerLine(wordNum);

        // Create a new contentRenderer
        createContentRenderer();

        // Show the top address
        showAddressAtTop(userTopAddress);

        // The change was handled in full here, so the flag is cleared to keep the next resize from
        // rebuilding again. The scroll bars are refit because the line width changed.
        contentView.clearNumWordsPerLineChanged();
        updateScrollBarExtents();
    }

    /**
     * Same pattern for element size: tick the chosen item, set 1, 2 or 4 bytes, rebuild the
     * renderer and re-align the top address. A source matching no item sets size 0, for which
     * createContentRenderer builds no renderer.
     */
    private void mnuViewAsActionPerformed(ActionEvent evt) {

        Object src = evt.getSource();

        mnuViewAs_Byte.setSelected(false);
        mnuViewAs_HalfWord.setSelected(false);
        mnuViewAs_FullWord.setSelected(false);

        int memElemSize = 0;

        if (src == mnuViewAs_Byte) {
            memElemSize = 1;
            mnuViewAs_Byte.setSelected(true);
        }
        else if (src == mnuViewAs_HalfWord) {
            memElemSize = 2;
            mnuViewAs_HalfWord.setSelected(true);
        }
        else if (src == mnuViewAs_FullWord) {
            memElemSize = 4;
            mnuViewAs_FullWord.setSelected(true);
        }

        // Set view attributes
        contentView.setMemoryElementSize(memElemSize);

        // Create a new contentRenderer
        createContentRenderer();

        // Show the top address
        showAddressAtTop(userTopAddress);

        contentView.clearNumWordsPerLineChanged();
        updateScrollBarExtents();
    }
/* -----------------------------------------------------------------------------------------------------
 * Menu
 * ----------------------------------------------------------------------------------------------------- 
 */
    JPopupMenu mnuContentPopup;
    /**
     * These package-private menu fields are assigned only in initComponents.
     */
    JMenu mnuContentPopup_ViewAs;
    JRadioButtonMenuItem mnuViewAs_Byte;
    JRadioButtonMenuItem mnuViewAs_HalfWord;
    JRadioButtonMenuItem mnuViewAs_FullWord;
    JMenu mnuContentPopup_WordNum;
    JRadioButtonMenuItem mnuWordNum_1;
    JRadioButtonMenuItem mnuWordNum_2;
    JRadioButtonMenuItem mnuWordNum_4;
    JRadioButtonMenuItem mnuWordNum_6;
    JRadioButtonMenuItem mnuWordNum_8;
    JRadioButtonMenuItem mnuWordNum_10;
    JRadioButtonMenuItem mnuWordNum_12;
    JRadioButtonMenuItem mnuWordNum_14;
    JRadioButtonMenuItem mnuWordNum_16;
    JSeparator mnuWordNum_Sep;
    JRadioButtonMenuItem mnuWordNum_Auto;
    JSeparator mnuContentPopup_Sep1;
    JMenuItem mnuContentPopup_GotoAddr;
    JMenuItem mnuContentPopup_MemFill;
}
