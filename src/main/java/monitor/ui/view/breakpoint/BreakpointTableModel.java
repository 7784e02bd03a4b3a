package monitor.ui.view.breakpoint;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.gdb.GDB;
import monitor.gdb.breakpoint.Breakpoint;
import monitor.gdb.breakpoint.Breakpoints.Type;
import monitor.gdb.breakpoint.InstructionBreakpoint;
import monitor.gdb.event.BreakpointListener;
import monitor.gdb.event.SessionListener;

/**
 * Breakpoints table model.
 */
class BreakpointTableModel extends AbstractTableModel implements BreakpointListener, SessionListener
{
    /**
     * Null until the first updateBreakpointList. After that it is never null, because an empty
     * result becomes a zero-length array.
     */
    private Breakpoint[] breakpoints;
    /**
     * While true, one extra placeholder row sits at index breakpoints.length, after all real
     * breakpoints.
     */
    private boolean addingNew;
    private boolean allowEdits;
    private Type type;
    private int numColumns;

    /**
     * Creates a breakpoint table model.
     *
     * @param  type  Breakpoint type.
     */
    public BreakpointTableModel(Type type) {
        this.type = type;
        // Column IDs put instruction and condition last, so the data-breakpoint types keep only
        // enabled and address.
        switch (type) {
            case INSTRUCTION:
                numColumns = 4;
                break;

            case READ:
            case WRITE:
            case ACCESS:
                numColumns = 2;
                break;
        }

        // Add this table to be notified of GDB session changes
        Globals.gGdb.addSessionListener(this);
    }

    /**
     * Returns the breakpoint type.
     */
    public Type getBreakpointType() {
        return type;
    }

    // AbstractTableModel interface
    //===========================================================================================

    @Override
    public int getColumnCount() {
        // Don't display the instruction column for non-instruction breakpoints
        return numColumns;
    }

    @Override
    public String getColumnName(int index) {
        return COLUMN_NAMES[index];
    }

    @Override
    public int getRowCount() {
        int count = (breakpoints != null) ? breakpoints.length : 0;
        if (addingNew) {
            ++count;
        }
        return count;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Rows at or past the end of the array can only be the placeholder for a new breakpoint.
        boolean newBreakpoint = addingNew && (row >= breakpoints.length);

        switch(col) {
            case COL_ID_ENABLED:
                if (newBreakpoint) {
                    return true;
                } else {
                    return breakpoints[row].isEnabled();
                }

            case COL_ID_ADDRESS:
                if (newBreakpoint) {
                    return " ";
                } else {
                    return Util.longToHex(breakpoints[row].getAddress(), 8);
                }

            case COL_ID_INSTRUCTION:
                if (newBreakpoint) {
                    return null;
                } else {
                    // The cast holds because this column exists only in INSTRUCTION models.
                    return ((InstructionBreakpoint)breakpoints[row]).getInstruction();
                }

            case COL_ID_CONDITION:
                if (newBreakpoint) {
                    return null;
                } else {
                    return breakpoints[row].getCondition();
                }

            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        switch (col) {
            // Enabled column
            case COL_ID_ENABLED:
                // No refresh is fired here; the table updates when GDB reports the enable change.
                Globals.gGdb.setBreakpointEnabled(breakpoints[row],
                    (Boolean)value);
                break;

            // Address column
            case COL_ID_ADDRESS:
                String addressStr = (String)value;
                long address = -1;
                boolean valid = false;

                // Check if this is a valid address string
                if (addressStr.length() > 0) {
                    // The accepted range is 0 to 0xffffffff inclusive: for example "ffffffff" is
                    // valid and "100000000" is rejected. An empty string leaves valid false.
                    // NumberFormatException is a subclass of IllegalArgumentException, so it must
                    // be caught first.
                    try {
                        address = Util.hexToLong(addressStr);
                        if (address < 0 || address > 0xffffffffL) {
                            Logger.error("ERROR: Address '" + addressStr +
                                "' is not in the address space.");
                        } else {
                            valid = true;
                        }
                    } catch (NumberFormatException e) {
                        Logger.error("ERROR: Address '" + addressStr +
                            "' is not in the address space.");
                    } catch (IllegalArgumentException e) {
                        // Already reported.
                    }
                }

                if (addingNew && (row >= breakpoints.length)) {
                    // Adding new breakpoint
                    if (valid) {
                        try {
                            Globals.gGdb.addBreakpoint(type, address);
                        } catch (IllegalArgumentException e) {
                            // Already reported.
                        }
                    }
                    // Cleared even when the address was invalid or the add failed, so a bad entry
                    // just drops the placeholder row.
                    addingNew = false;

                    fireTableDataChanged();
                } else {
                    // Changing existing breakpoint

                    // Don't do anything if the text box is empty or the new address is the
                    // same as the current one.
                    if (valid && (breakpoints[row].getAddress() != address)) {
                        // Add a temporary breakpoint with the new address
                        Breakpoint oldBreakpoint = breakpoints[row];
                        // Order matters: the new breakpoint is added before the old one is
                        // removed, so a failed add leaves the original in place with its enabled
                        // state restored.
                        boolean enabled = oldBreakpoint.isEnabled();

                        // Disable old breakpoint so we don't break when temporarily adding
                        // a duplicate breakpoint
                        Globals.gGdb.setBreakpointEnabled(oldBreakpoint, false);

                        try {
                            // Add new breakpoint.
                            Globals.gGdb.addBreakpoint(type, address);
                        } catch (IllegalArgumentException e) {
                            // Already reported.
                        }

                        // Looked up by address rather than trusting the add, because a failed add
                        // only reports through an exception that is swallowed above. Null means
                        // nothing exists there.
                        Breakpoint newBreakpoint = Globals.gGdb.getBreakpoint(type, address);

                        if (newBreakpoint != null) {
                            // Preserve old breakpoint's enabled status
                            Globals.gGdb.setBreakpointEnabled(newBreakpoint, enabled);

                            // Remove old breakpoint
                            Globals.gGdb.removeBreakpoint(oldBreakpoint);

                            fireTableDataChanged();
                        } else {
                            // Re-enable old breakpoint in case we were not able to add the new
                            // one on top of it
                            Globals.gGdb.setBreakpointEnabled(oldBreakpoint, enabled);
                        }
                    }
                }
                break;

            // Condition column
            case COL_ID_CONDITION:
                String conditionStr = (String)value;
                // The existing condition object is changed in place, so the breakpoint must
                // already have a condition.
                breakpoints[row].getCondition().setExpressionString(conditionStr);

                fireTableDataChanged();
                break;
        }
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return COLUMN_CLASS[col];
    }

    @Override
    public boolean isCellEditable(@SuppressWarnings("unused") int row, int col) {
        // The instruction column is never editable. Other cells also need GDB to be ready, not
        // just edits being allowed.
        if (col == COL_ID_INSTRUCTION) {
            return false;
        }
        return allowEdits && Globals.gGdb.isReady();
    }

    // SessionListener interface
    //===========================================================================================

    @Override
    public void onGDBSessionStart(final GDB gdb) {
        final BreakpointTableModel model = this;
        // Deferred to the event dispatch thread so the listener is attached and the rows are
        // loaded where Swing expects model changes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Add session breakpoint listeners
                gdb.addBreakpointListener(model);

                // Populate table
                updateBreakpointList();
            }
        });
    }

    @Override
    public boolean onGDBSessionEnd(GDB gdb) {
        // Remove the breakpoint listener
        gdb.removeBreakpointListener(this);

        // Only the listener is dropped. The last breakpoint list stays visible after the session
        // ends.
        return false;
    }

    @Override
    public void onGDBSessionClear() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateBreakpointList();
            }
        });
    }

    // BreakpointListener interface
    //===========================================================================================

    @Override
    public void onBreakpointAdded(Type type, @SuppressWarnings("unused") Breakpoint breakpoint) {
        // Each model shows one breakpoint type, so events for other types are ignored. The whole
        // list is rebuilt, which also re-sorts it.
        if (type == this.type) {
            updateBreakpointList();
        }
    }

    @Override
    public void onBreakpointRemoved(Type type, @SuppressWarnings("unused") Breakpoint breakpoint)
    {
        if (type == this.type) {
            updateBreakpointList();
        }
    }

    @Override
    public void onBreakpointEnableChanged(Type type,
        @SuppressWarnings("unused") Breakpoint breakpoint, @SuppressWarnings("unused") boolean enabled)
    {
        if (type == this.type) {
            updateBreakpointList();
        }
    }

    // Other methods
    //===========================================================================================

    public void setAllowEdits(boolean allowEdits) {
        this.allowEdits = allowEdits;
    }

    public Breakpoint getBreakpoint(int row) {
        // A row at or past the end of the array is the new-breakpoint placeholder, which has no
        // breakpoint yet.
        if (row < breakpoints.length) {
            return breakpoints[row];
        } else {
            return null;
        }
    }

    /**
     * Sets the model to "adding new" state. The model will contain an additional row.
     *
     * @return  Model row number of the new breakpoint.
     */
    public int addNewBreakpoint() {
        // Return the row index of the new breakpoint row
        int rowIndex = getRowCount();

        // rowIndex was read before this flag was set, so with 3 breakpoints it is 3, the index of
        // the new placeholder row.
        addingNew = true;
        fireTableDataChanged();

        return rowIndex;
    }

    /**
     * Handles the case of the breakpoint editor being canceled while we're in "adding new" mode.
     */
    public void editingCanceled() {
        if (addingNew) {
            addingNew = false;
            fireTableDataChanged();
        }
    }

    /**
     * Updates the breakpoint list.
     */
    private void updateBreakpointList() {
        breakpoints = null;

        // Get the breakpoints
        Collection<Breakpoint> colBreakpoints = Globals.gGdb.getAllBreakpoints(type);

        if (colBreakpoints != null) {
            breakpoints = colBreakpoints.toArray(new Breakpoint[colBreakpoints.size()]);
            // Rows follow Breakpoint's natural ordering, so a row index is valid only until the
            // next refresh.
            Arrays.sort(breakpoints);

            fireTableDataChanged();
        } else {
            // Without a session the rows go too.
            breakpoints = new Breakpoint[0];
            fireTableDataChanged();
        }
    }

    private static final String[] COLUMN_NAMES = {
        " ", "Address", "Instruction", "Condition"
    };

    /**
     * Boolean.class makes JTable use a checkbox editor for the enabled column.
     */
    private static final Class<?>[] COLUMN_CLASS = {
        Boolean.class, Object.class, Object.class, Object.class
    };

    /**
     * These indexes must match the order of COLUMN_NAMES and COLUMN_CLASS.
     */
    static final int COL_ID_ENABLED     = 0;
    static final int COL_ID_ADDRESS     = 1;
    static final int COL_ID_INSTRUCTION = 2;
    static final int COL_ID_CONDITION   = 3;
}
