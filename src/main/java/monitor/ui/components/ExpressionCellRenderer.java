/*
 * Renders an Expression cell as its single-line text in the table's font, shown in red when the
 * expression did not parse.
 */
package monitor.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.gdb.Expression;

/**
 * Custom TableCellRenderer for Expression table entries.
 *
 */
public class ExpressionCellRenderer extends DefaultTableCellRenderer {
    public ExpressionCellRenderer() {
        super();
    }

	@Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        setFont(table.getFont());

        Expression expr = (Expression)value;

        // Set text to red if expression failed to parse
        setForeground(expr == null || expr.isParsed() ? table.getForeground() : Color.RED);

        String exprStr = expr != null ? expr.getSingleLineExpressionString() : "";

        return super.getTableCellRendererComponent(table, exprStr, isSelected, hasFocus, row, col);
    }
}
