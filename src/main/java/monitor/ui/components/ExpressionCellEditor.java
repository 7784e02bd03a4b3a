/*
 * Edits an Expression cell through an "Edit..." button that opens an expression dialog.
 * getTableCellEditorComponent captures the cell's text in exprStr, startEdit copies it into the
 * dialog, and on OK stores the edited text, so getCellEditorValue returns a String rather than the
 * original Expression.
 */
package monitor.ui.components;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import monitor.Globals;
import monitor.gdb.Expression;
import monitor.ui.EditExpressionDialog;
import monitor.ui.MonitorWindow;

/**
 * The cell editor for the Expression column in the Watch List table.
 *
 */
public class ExpressionCellEditor extends AbstractCellEditor implements TableCellEditor {
    private JButton btnEdit;
    private EditExpressionDialog editDlg;
    private String exprStr;
    private String title;

    public ExpressionCellEditor(String title) {
        super();

        this.title = title;

        btnEdit = new JButton();

        btnEdit.setText("Edit...");
        btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				startEdit();
			}   			
        });
    }

    public Object getCellEditorValue() {
        return exprStr;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        // The value must be a non-null Expression, or the cast or call throws; only its text is
        // kept.
        exprStr = ((Expression)value).getExpressionString();

        return btnEdit;
    }

    /**
     * Mouse starts need a double click (a single click has count 1 and returns false); keyboard or
     * programmatic starts edit at once.
     */
    @Override
	public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {
            return ((MouseEvent)e).getClickCount() >= 2;
        } else {
            return true;
        }
    }

    public void startEdit() {
        // The dialog is built once and reused, so the owner window is looked up only on the first
        // edit.
        if (editDlg == null) {
            editDlg = new EditExpressionDialog((MonitorWindow)Globals.gWindowFactory.getWindow("monitor.ui.MonitorWindow"), true, title);
        }

        editDlg.setExpressionString(exprStr);
        editDlg.setLocation(MouseInfo.getPointerInfo().getLocation());
        editDlg.setVisible(true);

        // The result is read right after setVisible(true) returns, so this relies on that call
        // blocking until the dialog closes.
        switch (editDlg.getAction()) {
        case OK:
            exprStr = editDlg.getExpressionString();
            stopCellEditing();
            break;

        case CANCEL:
            cancelCellEditing();
            break;
        }
    }
}
