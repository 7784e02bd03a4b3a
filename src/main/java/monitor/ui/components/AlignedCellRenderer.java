package monitor.ui.components;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer with a fixed horizontal text alignment.
 */
public class AlignedCellRenderer extends DefaultTableCellRenderer {

	/**
	 * @param horizontalAlignment
	 *            one of the {@code SwingConstants} alignments, e.g.
	 *            {@code SwingConstants.RIGHT}
	 */
	public AlignedCellRenderer(int horizontalAlignment) {
		setHorizontalAlignment(horizontalAlignment);
	}

}
