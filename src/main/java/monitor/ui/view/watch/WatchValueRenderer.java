package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Util;

/**
 * Renderer class for watch value cell. Adds formatting of integer type to render.
 */
class WatchValueRenderer extends DefaultTableCellRenderer {

	public WatchValueRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object watchObj, boolean isSelected, boolean hasFocus,
			int row, int col) {
		setFont(table.getFont());

		// The value column's model returns the Watch itself, not the raw value.
		Watch watch = (Watch) watchObj;
		Object value = watch.getValue();
		setForeground(watch.hasChanged() ? Color.RED : table.getForeground());

		String text = null;
		if (value != null) {
			if (value instanceof Number) {
				// Numbers are shown as 32 bits: the mask keeps the low 32 bits as an unsigned
				// value, so -1 becomes 4294967295.
				long numValue = ((Number) value).longValue() & 0x00000000FFFFFFFFL;
				switch (watch.getFormat()) {
				case AUTO:
					// TODO Switch between hex/dec on some "intelligent" basis?
					text = Long.toString((int) numValue);
					break;
				case BINARY:
					text = "0b" + Util.longToBinary(numValue, 32);
					break;
				case OCTAL:
					// TODO Signed value interpretation of octal?
					text = "0" + Util.longToOctal(numValue, 11);
					break;
				case HEXADECIMAL:
					text = "0x" + Util.longToHex(numValue, 8);
					break;
				case UNSIGNED_DECIMAL:
					text = Long.toString(numValue);
					break;
				case SIGNED_DECIMAL:
					text = Integer.toString((int) numValue);
					break;
				}
			} else {
				text = value.toString();
			}
		} else {
			// Evaluation failed, value is null
			text = "<error>";
		}
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, col);
	}

}
