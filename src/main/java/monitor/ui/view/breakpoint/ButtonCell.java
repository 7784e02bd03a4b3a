/*
 * Renders and edits table cells with one shared JButton labelled with the cell's String value.
 * Listeners added through addActionListener fire when the button is clicked while a cell is being
 * edited.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ButtonCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

	// Components
	private JButton button;

	public ButtonCell() {

		this.button = new JButton();
	}

	public void addActionListener(ActionListener l) {

		this.button.addActionListener(l);
	}

	public Object getCellEditorValue() {

		// The edited value is the button's label, so finishing an edit hands back the same text
		// the table supplied.
		return this.button.getText();
	}

	public boolean shouldSelectCell(EventObject anEvent) {

		// Returning false keeps a click on the button from changing the table's selection.
		return false;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {

		this.button.setText((String)value);
		return this.button;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int col) {

		this.button.setText((String)value);
		return this.button;
	}

	public void setEnabled(boolean b) {

		// The button is shared, so this enables or disables it for every cell drawn or edited
		// afterwards.
		this.button.setEnabled(b);
	}
}
