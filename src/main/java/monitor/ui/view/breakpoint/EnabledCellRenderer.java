/*
 * Paints the breakpoint table's enabled column with one check box reconfigured for each cell:
 * colours from the selection state, the tick from the value, and a focus border on the focused
 * cell.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the "enabled" column of a breakpoint table as a centred check box
 * in the table's normal or selection colours.
 */
class EnabledCellRenderer extends JCheckBox implements TableCellRenderer {

	private static final Border NO_FOCUS_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

	EnabledCellRenderer() {
		setHorizontalAlignment(CENTER);
		setBorderPainted(true);
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		// Anything other than Boolean.TRUE, null included, shows unticked.
		setSelected(Boolean.TRUE.equals(value));
		Border focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
		// Without focus, or when the look and feel has no focus border, a 1-pixel empty border is
		// used instead.
		setBorder(hasFocus && focusBorder != null ? focusBorder : NO_FOCUS_BORDER);
		return this;
	}

}
