package monitor.ui.components;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Custom Table Component that allows column size calculation.
 *
 */
public class Table extends JTable {
    public Table() {
        super();
    }

    /**
     * The default allows the column to shrink.
     */
    public void sizeColumnToFit(int colIndex) {
    	sizeColumnToFit(colIndex, true);
    }

    public void sizeColumnToFit(int colIndex, boolean allowReduction) {
        TableModel model = getModel();
        TableColumn col = getColumnModel().getColumn(colIndex);
        Component c;
        int minWidth, width;
        int prefWidth;

        // Default to header renderer
        TableCellRenderer cellRenderer = col.getHeaderRenderer();
        if (cellRenderer == null) {
            cellRenderer = getTableHeader().getDefaultRenderer();
        }

        // Prime value with header
        c = cellRenderer.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, 0, colIndex);
        minWidth = c.getMinimumSize().width;
        prefWidth = c.getPreferredSize().width;
        width = c.getWidth();

        // See if any of the values are larger
        cellRenderer = col.getCellRenderer();
        if (cellRenderer == null) {
            // Without a column renderer, the table's default renderer for the model's column class
            // is used.
            cellRenderer = getDefaultRenderer(model.getColumnClass(colIndex));
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            c = cellRenderer.getTableCellRendererComponent(this, model.getValueAt(row, colIndex), false, false, row, colIndex);
            int cellMinWidth = c.getMinimumSize().width;
            int cellPrefWidth = c.getPreferredSize().width;
            int cellWidth = c.getWidth();

            // Minimum width tracks the smallest value seen, while preferred and actual width track
            // the largest.
            if (cellMinWidth < minWidth) {
            	minWidth = cellMinWidth;
            }

            if (cellPrefWidth > prefWidth) {
            	prefWidth = cellPrefWidth;
            }

            if (cellWidth > width) {
                width = cellWidth;
            }
        }

        // Only go ahead and resize if we have a bit to gain or if shrinkage allowed
        // This behavior can be determined by allowReduction argument
        if (allowReduction || minWidth < col.getMinWidth() || prefWidth+2 > col.getPreferredWidth() || width+2 > col.getWidth()) {
            col.setMinWidth(minWidth);
            col.setPreferredWidth(prefWidth+2);
            col.setWidth(width+2);
        }
    }
}
