package monitor.ui.components;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Table cell editor that edits through the given text field; the edited
 * value is the field's text.
 */
public class TextFieldCellEditor extends DefaultCellEditor {

	public TextFieldCellEditor(JTextField textField) {
		super(textField);
	}

}
