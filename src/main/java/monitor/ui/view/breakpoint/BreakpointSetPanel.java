/*
 * Shows the breakpoints of one type in a table under a label and an expand/collapse button, and
 * lets the user add, re-address, re-condition, enable or delete them. It listens to the global GDB
 * for session and debug events and flips allowEdits, which gates its own popup and Delete handlers
 * and is pushed into the BreakpointTableModel to make cells editable. setTableModel has to run
 * before any of those events arrive, because setAllowEdits, tableChanged and the popup actions
 * dereference tableModel and the address cell editor it installs. Adding puts the model into an
 * adding-new state with one extra row and opens the address editor on it; committing or cancelling
 * that editor ends the state. Deleting goes through the global GDB and then reports the row as
 * removed.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.breakpoint.Breakpoint;
import monitor.gdb.breakpoint.Breakpoints;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.SessionListener;
import monitor.ui.components.AlignedCellRenderer;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumericalTextField;
import monitor.ui.components.Table;
import monitor.ui.components.TextFieldCellEditor;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Displays a list of breakpoints.
 */
public class BreakpointSetPanel extends JPanel implements TableModelListener, CellEditorListener,
    SessionListener, DebugEventListener
{
    /**
     * The model passed to setTableModel, kept with its concrete type; null until that call.
     */
    protected BreakpointTableModel tableModel;

    protected JPopupMenu mnuTablePopup;
    protected JMenuItem mnuTablePopup_Remove;
    protected JPopupMenu.Separator mnuTablePopup_Sep;
    protected JMenuItem mnuTablePopup_Add;
    /**
     * Where the popup was opened, in the coordinates of the component it was shown on, so Remove
     * can later find the clicked row.
     */
    protected Point mnuTablePopup_point;

    /** Cell editor for new breakpoint address. */
    private NumericalTextField addressField;

    private JLabel lblDescription;
    /**
     * Collapses or expands the table; see toggleTableVisibility.
     */
    private ExpandCollapseButton btnExpandCollapse;

    /**
     * Mirrors the model's edit flag so mouse and key handlers can ignore input; false until a
     * session starts or a step or continue ends.
     */
    private boolean allowEdits;

    protected Table table;

    /**
     * Creates a breakpoint set panel.
     */
    public BreakpointSetPanel() {
        // initComponents sets the panel font first because initLayout copies getFont() onto the
        // table.
        initComponents();
        initLayout();

        createTablePopupMenu();

        // Right-clicking the rows opens the popup with both Remove and Add.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (allowEdits) {
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        invokeTablePopupMenu(e);
                    }
                }
            }
        });

        // The header gets its own handler so a breakpoint can still be added when the table has no
        // rows to click.
        table.getTableHeader().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (allowEdits) {
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        invokeTableHeaderPopupMenu(e);
                    }
                }
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Like the popup menu's Remove, Delete acts only while edits are allowed.
                if (allowEdits && e.getKeyCode() == KeyEvent.VK_DELETE) {
                    // getSelectedRow returns -1 when nothing is selected.
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        deleteBreakpointOnRow(row);
                    }
                }
            }
        });

        btnExpandCollapse.addActionListener(new ActionListener() {
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                toggleTableVisibility();
            }
        });

        // Editing stays locked until the session listener registered below reports a session
        // start.
        allowEdits = false;

        Globals.gGdb.addSessionListener(this);
        Globals.gGdb.addDebugEventListener(this);
    }

    /**
     * Sets the descriptive text to display above the breakpoint table.
     */
    public void setDescription(String description) {
        lblDescription.setText(description);
    }

    /**
     * Sets the table model.
     *
     * @param  tableModel  Breakpoint table model.
     */
    public void setTableModel(TableModel tableModel) {
        table.setModel(tableModel);
        // The argument must be a BreakpointTableModel; it is kept cast so the panel can call its
        // breakpoint-specific methods.
        this.tableModel = (BreakpointTableModel)tableModel;
        // Pushes the panel's current flag so a model attached mid-session matches the panel.
        this.tableModel.setAllowEdits(allowEdits);
        tableModel.addTableModelListener(this);

        // Enabled
        table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_ENABLED).
            setCellRenderer(new EnabledCellRenderer());

        // Address
        table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_ADDRESS).
            setCellRenderer(new AlignedCellRenderer(SwingConstants.RIGHT));

        // Only instruction breakpoints have the Instruction and Condition columns; for READ, WRITE
        // and ACCESS the model reports two columns, so indices 2 and 3 would not exist.
        if (this.tableModel.getBreakpointType() == Breakpoints.Type.INSTRUCTION) {
            // Instruction
            table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_INSTRUCTION).
                setCellRenderer(new InstructionCellRenderer());

            // Condition
            table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_CONDITION).
                setCellRenderer(new ExpressionCellRenderer());
        }

        // Configure cell editor for changing breakpoint address
        LineBorder txtFieldBorder = new LineBorder(Color.BLACK);    // text field border
        // One text field serves every address edit and is kept in a field so the Add action can
        // focus it.
        addressField = new NumericalTextField(16, false);
        addressField.setFont(getFont());
        addressField.setBorder(txtFieldBorder);
        TextFieldCellEditor addressEditor = new TextFieldCellEditor(addressField);
        // Listening to the editor routes a cancelled address edit to tableModel.editingCanceled,
        // which drops a pending new row.
        addressEditor.addCellEditorListener(this);
        table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_ADDRESS).
            setCellEditor(addressEditor);

        if (this.tableModel.getBreakpointType() == Breakpoints.Type.INSTRUCTION) {
            // Configure cell editor for changing breakpoint condition
            table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_CONDITION).
                setCellEditor(new ExpressionCellEditor("Edit Breakpoint Condition"));
        }

        // Pack tables columns to fit contents
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // With auto-resize off, these fitted widths are kept instead of being stretched to the
        // panel width.
        table.sizeColumnToFit(BreakpointTableModel.COL_ID_ENABLED);
        table.sizeColumnToFit(BreakpointTableModel.COL_ID_ADDRESS);
        if (this.tableModel.getBreakpointType() == Breakpoints.Type.INSTRUCTION) {
            table.sizeColumnToFit(BreakpointTableModel.COL_ID_INSTRUCTION);
            table.sizeColumnToFit(BreakpointTableModel.COL_ID_CONDITION);
        }
    }

    // TableModelListener interface
    //===========================================================================================

    /**
     * Called on changes to the data model.
     */
    @Override
    public void tableChanged(@SuppressWarnings("unused") TableModelEvent e) {
        // A column resize stops an open edit (Java 7+), which would commit it a second time from
        // inside setValueAt; the edit is dropped first.
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        // Runs on every model change, so widths follow the longest address or condition text.
        table.sizeColumnToFit(BreakpointTableModel.COL_ID_ENABLED, true);
        table.sizeColumnToFit(BreakpointTableModel.COL_ID_ADDRESS, false);
        if (tableModel.getBreakpointType() == Breakpoints.Type.INSTRUCTION) {
            table.sizeColumnToFit(BreakpointTableModel.COL_ID_INSTRUCTION, false);
            table.sizeColumnToFit(BreakpointTableModel.COL_ID_CONDITION, false);
        }
    }

    // CellEditorListener interface
    //===========================================================================================

    @Override
    public void editingCanceled(@SuppressWarnings("unused") ChangeEvent e) {
        // The model only acts if it is in the adding-new state; cancelling an edit of an existing
        // row changes nothing.
        tableModel.editingCanceled();
    }

    /**
     * Commits need no handling here: the table calls the model's setValueAt, which itself clears
     * the adding-new state.
     */
    @Override
    public void editingStopped(@SuppressWarnings("unused") ChangeEvent e) {
    }

    // SessionListener interface
    //===========================================================================================

    @Override
    public void onGDBSessionStart(@SuppressWarnings("unused") GDB gdb) {
        // A started session makes the table editable; ending it locks the table again.
        setAllowEdits(true);
    }

    @Override
    public boolean onGDBSessionEnd(@SuppressWarnings("unused") GDB gdb) {
        setAllowEdits(false);
        return false;
    }

    @Override
    public void onGDBSessionClear() {
        // Not worried about this case
    }

    // DebugEventListener interface
    //===========================================================================================

    @Override
    public void onSingleStepStart(@SuppressWarnings("unused") GDB gdb) {
        // While the target is stepping or running, edits are locked and any open editor is
        // cancelled; they resume when the step or continue ends.
        setAllowEdits(false);
    }

    @Override
    public void onSingleStepEnd(@SuppressWarnings("unused") GDB gdb,
        @SuppressWarnings("unused") Registers registers)
    {
        setAllowEdits(true);
    }

    @Override
    public void onContinueStart(@SuppressWarnings("unused") GDB gdb) {
        setAllowEdits(false);
    }

    /**
     * Editing is allowed again even when the halt was forced.
     */
    @Override
    public void onContinueEnd(@SuppressWarnings("unused") GDB gdb,
        @SuppressWarnings("unused") Registers registers, @SuppressWarnings("unused") boolean forcedHalt)
    {
        setAllowEdits(true);
    }

    // Other methods
    //===========================================================================================

    /**
     * Sets whether the breakpoint table can be edited.
     *
     * @param  allowEdits  True to allow editing; false otherwise.
     */
    public void setAllowEdits(boolean allowEdits) {
        // Cancel any open editing components so they don't cause exceptions later.
        table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_ADDRESS).getCellEditor().
            cancelCellEditing();
        // The condition editor exists only for instruction breakpoints, matching the column set
        // installed in setTableModel.
        if (tableModel.getBreakpointType() == Breakpoints.Type.INSTRUCTION) {
            table.getColumnModel().getColumn(BreakpointTableModel.COL_ID_CONDITION).getCellEditor().
                cancelCellEditing();
        }

        // The flag changes only after open editors are cancelled, so a cancel never runs against a
        // model that already forbids edits.
        this.allowEdits = allowEdits;
        tableModel.setAllowEdits(allowEdits);
    }

    private void initLayout() {
        // Create breakpoints table
        lblDescription = new JLabel();
        // The button and table are created here, not in initComponents, because the layout below
        // refers to them.
        btnExpandCollapse = new ExpandCollapseButton();
        table = new Table();
        JTableHeader tableHeader = table.getTableHeader();
        table.setFont(getFont());
        // Column reordering is off because the code looks columns up by fixed COL_ID indices
        // through the column model.
        tableHeader.setReorderingAllowed(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        //----------------
        // Horizontal
        //----------------

        int height = lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 0x00000001;  // Must be odd number

        // The button is a square as wide and tall as one line of label text, forced to an odd
        // size: a 16-pixel line height gives 17, and 15 stays 15.
        GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup().
            add(btnExpandCollapse, height, height, height).
            addPreferredGap(LayoutStyle.RELATED).
            add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

        // The table is not in a scroll pane, so its header is laid out as a separate component
        // directly above it.
        GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup().
            add(tableHeader, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).
            add(table, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

        // The bottom row starts with an empty gap as wide as the button, so the table lines up
        // under the label text.
        GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup().
            add(height, height, height).
            addPreferredGap(LayoutStyle.RELATED).
            add(horzTableParGroup);

        layout.setHorizontalGroup(layout.createSequentialGroup().
            addContainerGap().
            add(layout.createParallelGroup().
                add(horzTopSeqGroup).
                add(horzBotSeqGroup)).
            addContainerGap()
        );

        //----------------
        // Vertical
        //----------------

        GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup().
            add(btnExpandCollapse, height, height, height);

        // Header and table may grow vertically up to Short.MAX_VALUE, while the label keeps its
        // preferred height.
        GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup().
            add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE).
            addPreferredGap(LayoutStyle.UNRELATED).
            add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE).
            add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

        layout.setVerticalGroup(layout.createSequentialGroup().
            addContainerGap().
            add(layout.createParallelGroup().
                add(vertLeftSeqGroup).
                add(vertRightSeqGroup)).
            addContainerGap()
        );
    }

    private void initComponents() {
        // This null layout is replaced by the GroupLayout set in initLayout.
        setLayout(null);
        // White background and a plain 12-point monospaced font; the font is later copied to the
        // table and the address field.
        setBackground(new Color(255,255,255));
        setFont(new Font("Monospaced", 0, 12));
    }

    /**
     * Toggles the visibility of the breakpoints table.
     */
    private void toggleTableVisibility() {
        // The header follows the table's new visibility, and the button then draws the expand
        // state when the table is hidden.
        table.setVisible(!table.isVisible());
        table.getTableHeader().setVisible(table.isVisible());

        btnExpandCollapse.setDrawExpand(!table.isVisible());
    }

    //=================================================================================
    // Table popup menu stuff
    //=================================================================================

    /**
     * Creates the table popup menu items.
     */
    protected void createTablePopupMenu() {
        mnuTablePopup = new JPopupMenu();

        // R and A are the keyboard mnemonics for the two items.
        mnuTablePopup_Remove = new JMenuItem("Remove", KeyEvent.VK_R);
        mnuTablePopup_Add = new JMenuItem("Add", KeyEvent.VK_A);

        mnuTablePopup.add(mnuTablePopup_Remove);
        mnuTablePopup.add(mnuTablePopup_Add);

        mnuTablePopup_Remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                BreakpointSetPanel.this.mnuTablePopup_RemoveActionPerformed(e);
            }
        });

        mnuTablePopup_Add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                BreakpointSetPanel.this.mnuTablePopup_AddActionPerformed(e);
            }
        });
    }

    /**
     * On a row both items show; the saved point is later mapped to a row by the Remove action.
     */
    protected void invokeTablePopupMenu(MouseEvent e) {
        mnuTablePopup_point = e.getPoint();
        mnuTablePopup_Remove.setVisible(true);
        mnuTablePopup_Add.setVisible(true);
        mnuTablePopup.show(table, mnuTablePopup_point.x, mnuTablePopup_point.y);
    }

    /**
     * Remove is hidden here because the saved point is in header coordinates and names no row.
     */
    protected void invokeTableHeaderPopupMenu(MouseEvent e) {
        mnuTablePopup_point = e.getPoint();
        mnuTablePopup_Remove.setVisible(false);
        mnuTablePopup_Add.setVisible(true);
        mnuTablePopup.show(table.getTableHeader(), mnuTablePopup_point.x, mnuTablePopup_point.y);
    }

    protected void mnuTablePopup_RemoveActionPerformed(@SuppressWarnings("unused") ActionEvent e) {
        // The row comes from where the popup was opened, not from the table selection.
        int row = table.rowAtPoint(mnuTablePopup_point);
        deleteBreakpointOnRow(row);
    }

    protected void mnuTablePopup_AddActionPerformed(@SuppressWarnings("unused") ActionEvent e) {
        // Add a new row and start editing it
        final int row = tableModel.addNewBreakpoint();
        tableModel.fireTableDataChanged();
        // Deferred so the editor opens only after the table has processed the data change and the
        // popup has closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                table.requestFocusInWindow();
                table.editCellAt(row, BreakpointTableModel.COL_ID_ADDRESS);
                table.invalidate();
                table.repaint();
                // Focus moves into the address field so the user can type the new address at once.
                addressField.requestFocusInWindow();
            }
        });
    }

    protected final void deleteBreakpointOnRow(int row) {
        // For the extra adding-new row, getBreakpoint returns null because its index equals the
        // array length, so deleting it does nothing.
        Breakpoint breakpoint = tableModel.getBreakpoint(row);
        if (breakpoint != null) {
            Globals.gGdb.removeBreakpoint(breakpoint);
            // Tells the table that exactly this one row is gone.
            tableModel.fireTableRowsDeleted(row, row);
        }
    }
}
