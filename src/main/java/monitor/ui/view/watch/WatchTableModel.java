/*
 * Exposes a shared list of watches as a two-column table. The expression column returns the
 * Expression, and the value column returns the whole Watch so its renderer can read the value,
 * format and change flag. Only the expression column is editable.
 */
package monitor.ui.view.watch;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the watch table.
 */
class WatchTableModel extends AbstractTableModel {
	static final int COL_ID_EXPRESSION = 0;
	static final int COL_ID_VALUE = 1;

	private static final String[] COLUMN_NAMES = { "Expression", "Value" };

	private List<Watch> watches;

	public WatchTableModel(List<Watch> watches) {
		this.watches = watches;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public int getRowCount() {
		return watches.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The row must lie in 0..size-1 of the list shared with the owning view, which List.get
		// enforces by throwing.
		Watch watch = watches.get(row);
		switch(col) {
		case COL_ID_EXPRESSION:
			return watch.getExpression();
		case COL_ID_VALUE:
			return watch;
		default:
			return null;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		switch(col) {
		case COL_ID_EXPRESSION:
			String expr = (String)value;
			Watch watch = watches.get(row);
			// Setting the string clears the value and flag, and update() then evaluates at once so
			// the single-row refresh below shows the new result.
			watch.setExpressionString(expr);
			// TODO Update value here, or when updating table?
			watch.update();
			fireTableRowsUpdated(row, row);
			break;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col==COL_ID_EXPRESSION ? true : false;
	}
}
