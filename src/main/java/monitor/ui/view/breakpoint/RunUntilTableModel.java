package monitor.ui.view.breakpoint;

import javax.swing.table.AbstractTableModel;

import monitor.gdb.Expression;

/**
 * Table model for run until row.
 */
class RunUntilTableModel extends AbstractTableModel {

	/**
	 * Column headings for table.
	 */
	private static final String[] COLUMN_NAMES = {
		"Condition",
		""
	};
	
	/**
	 * These index COLUMN_NAMES.
	 */
	static final int COL_ID_CONDITION = 0;
	static final int COL_ID_RUN = 1;
	
	private Expression condition;
	private boolean enableRun;
	
	/**
	 * Constructor.
	 */
	public RunUntilTableModel() {
		condition = new Expression();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnName(int index) {
		return COLUMN_NAMES[index];
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		// There is always exactly one row, and the row argument is ignored everywhere.
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int row, int col) {
		switch(col) {
		case COL_ID_CONDITION:
			return condition;
		case COL_ID_RUN:
			return "Run";
		default:
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		if(col == COL_ID_CONDITION){
			// Only the condition column is writable, and the value must be a String. Writes to the
			// run column are dropped.
			condition.setExpressionString((String)value);
			fireTableDataChanged();
		}
	}
	
	/**
	 * Sets the enabled state of the button. When true, the button can be clicked.
	 * When false, the button is disabled.
	 * 
	 * @param enableRun New enable state for button.
	 */
	public void setEnableRun(boolean enableRun){
		this.enableRun = enableRun;
		// Repaints the run cell so the button reflects its new enabled state.
		fireTableCellUpdated(0, COL_ID_RUN);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCellEditable(int row, int col){
		// The condition is always editable. The run button accepts clicks only while enableRun is
		// true.
		return col == COL_ID_RUN ? enableRun : true;
	}

}
