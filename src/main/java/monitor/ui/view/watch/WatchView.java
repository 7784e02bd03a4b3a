/*
 * Shows a table of watch expressions that are re-evaluated when a debugger session starts, when a
 * single step or continue ends, and when memory changes. The watches vector is shared with
 * WatchTableModel, so every add or remove here is followed by the matching fire call to keep the
 * table's row count in step. A right-click popup adds, removes and reformats watches, and the
 * clicked point is stored so the later menu action can find its row. The memory listener is
 * registered at session start and removed at session end.
 */
package monitor.ui.view.watch;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.MemoryListener;
import monitor.gdb.event.SessionListener;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

/**
 * View with list of expressions to be evaluated.
 * 
 * <p>Implementation of the watch view.
 *
 *
 */
public class WatchView extends JPanel implements TableModelListener, SessionListener, DebugEventListener,
		MemoryListener {
	/**
	 * Wraps the same watches vector, and its events drive column sizing through tableChanged.
	 */
	private WatchTableModel tblModel;
	/**
	 * Kept as a field so the Add action can start editing the new row's expression.
	 */
	private ExpressionCellEditor exprCellEditor;
	/**
	 * The index of a watch in this vector is its row index in the table.
	 */
	private Vector<Watch> watches;
	/**
	 * Point of the last right-click on the table body, in table coordinates. It is set only by
	 * invokeTablePopupMenu and read by the Format and Remove actions after the menu item is
	 * chosen.
	 */
	private Point mnuPopup_point;

	/** Creates new form WatchView */
	public WatchView() {
		// Must run first, because it creates scrollPane and the popup menu items used below.
		initComponents(); // UI Builder generated code
		watches = new Vector<Watch>();
		// Creates pnlContent and tblWatches, so it must precede every use of tblWatches in this
		// constructor.
		initLayout(); // Non-UI Builder generated layout code

		// The table sits in a transparent panel inside the scroll pane, so the viewport takes the
		// view's background to avoid showing a different colour around it.
		scrollPane.setViewportView(pnlContent);
		scrollPane.getViewport().setBackground(getBackground());

		tblModel = new WatchTableModel(watches);
		tblModel.addTableModelListener(this);

		// With auto-resize off, column widths come only from the explicit sizing calls here and in
		// tableChanged.
		tblWatches.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tblWatches.setFont(getFont());
		tblWatches.getTableHeader().setReorderingAllowed(false);
		tblWatches.setModel(tblModel);
		exprCellEditor = new ExpressionCellEditor("Edit Watch Expression");
		// The value column's renderer receives the whole Watch from the model, not a plain value.
		tblWatches.getColumnModel().getColumn(WatchTableModel.COL_ID_EXPRESSION).setCellEditor(exprCellEditor);
		tblWatches.getColumnModel().getColumn(WatchTableModel.COL_ID_EXPRESSION)
				.setCellRenderer(new ExpressionCellRenderer());
		tblWatches.getColumnModel().getColumn(WatchTableModel.COL_ID_VALUE).setCellRenderer(new WatchValueRenderer());
		tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_EXPRESSION);
		tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_VALUE);

		// Listen for popup trigger and pop menu if neccesary
		tblWatches.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// BUTTON3 is the right mouse button, and the menu opens on press.
				if (e.getButton() == MouseEvent.BUTTON3) {
					invokeTablePopupMenu(e);
				}
			}
		});
		// A header right-click shows the same menu with only Add visible, so a watch can be added
		// even when the table has no rows.
		tblWatches.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					invokeTableHeaderPopupMenu(e);
				}
			}
		});

		// Listen for delete key to remove a watch
		tblWatches.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// getSelectedRow gives -1 when nothing is selected, and deleteWatchOnRow ignores
				// that value.
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteWatchOnRow(tblWatches.getSelectedRow());
				}
			}
		});

		// The memory listener is not added here; it is added for each session in
		// onGDBSessionStart.
		Globals.gGdb.addSessionListener(this);
		Globals.gGdb.addDebugEventListener(this);
	}

	/**
	 * Runs for every model event, including those fired after updates, adds and deletes, so both
	 * columns are re-sized to the new contents.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_EXPRESSION, false);
		tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_VALUE, false);
	}

	@Override
	public void onGDBSessionStart(GDB gdb) {
		// Captured because inside the anonymous Runnable, this refers to the Runnable.
		final WatchView view = this;
		// Registration and the first evaluation are queued on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Globals.gGdb.addMemoryListener(view);
				updateWatches();
			};
		});
	}

	@Override
	public boolean onGDBSessionEnd(GDB gdb) {
		Globals.gGdb.removeMemoryListener(this);
		return false; // We don't care about end reason
	}

	@Override
	public void onGDBSessionClear() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Clearing the vector and then calling updateWatches fires a data-changed event
				// with zero rows, which empties the table.
				watches.clear();
				updateWatches();
			}
		});
	}

	@Override
	public void onSingleStepStart(GDB gdb) {
		// Not interested, wait for end event
	}

	@Override
	public void onSingleStepEnd(GDB gdb, Registers registers) {
		updateWatches();
	}

	@Override
	public void onContinueStart(GDB gdb) {
		// Not interested, wait for end event
	}

	@Override
	public void onContinueEnd(GDB gdb, Registers registers, boolean forcedHalt) {
		updateWatches();
	}

	@Override
	public void onMemoryValueChanged(long startAddress, long endAddress) {
		// We handle memory updates because they might affect the evaluation of the expressions
		// TODO We should do an intersection between the address of the expressions (should be registered after each parse)
		//      and the memory address space changed. If no intersection; don't update watches
		updateWatches();
	}

	/**
	 * Re-evaluates each watch in row order, then fires one data-changed event that repaints all
	 * rows. Because each Watch compares against its previous value, the change flag marks values
	 * that differ from the previous call of this method.
	 */
	private void updateWatches() {
		// TODO Would be nice to update change status in a way which allows us to detect changes in 
		//      memory segments pointed to - rather than just the pointers
		Iterator<Watch> iter = watches.iterator();
		while (iter.hasNext()) {
			iter.next().update();
		}
		tblModel.fireTableDataChanged();
	}

	private void invokeTablePopupMenu(MouseEvent e) {
		mnuPopup_point = e.getPoint();
		mnuPopup_Remove.setVisible(true);
		mnuPopup_Sep.setVisible(true);
		// Remove, the separator and Format are shown again because the header menu hides them.
		mnuPopup_Format.setVisible(true);
		// Clear state
		mnuFormat_Auto.setSelected(false);
		mnuFormat_Binary.setSelected(false);
		mnuFormat_Octal.setSelected(false);
		mnuFormat_Dec_Unsigned.setSelected(false);
		mnuFormat_Dec_Signed.setSelected(false);
		mnuFormat_Hex.setSelected(false);
		// Get row on which mouse event is located and break out current state of format
		int row = tblWatches.rowAtPoint(e.getPoint());
		switch (watches.elementAt(row).getFormat()) {
		case AUTO:
			mnuFormat_Auto.setSelected(true);
			break;
		case BINARY:
			mnuFormat_Binary.setSelected(true);
			break;
		case OCTAL:
			mnuFormat_Octal.setSelected(true);
			break;
		case UNSIGNED_DECIMAL:
			mnuFormat_Dec_Unsigned.setSelected(true);
			break;
		case SIGNED_DECIMAL:
			mnuFormat_Dec_Signed.setSelected(true);
			break;
		case HEXADECIMAL:
			mnuFormat_Hex.setSelected(true);
			break;
		}
		mnuPopup.show(tblWatches, e.getX(), e.getY());
	}

	/**
	 * Hides the row-specific items and leaves only Add, because a header click has no row.
	 */
	private void invokeTableHeaderPopupMenu(MouseEvent e) {
		mnuPopup_Remove.setVisible(false);
		mnuPopup_Sep.setVisible(false);
		mnuPopup_Format.setVisible(false);
		mnuPopup.show(tblWatches.getTableHeader(), e.getX(), e.getY());
	}

	/**
	 * Removes the watch from the shared vector before firing a single-row delete, so the table's
	 * row count matches the vector when it repaints.
	 */
	private void deleteWatchOnRow(int row) {
		// No row selected
		if (row < 0) {
			return;
		}
		watches.removeElementAt(row);
		tblModel.fireTableRowsDeleted(row, row);
	}

	/**
	 * Builds the panel that the scroll pane displays: the table header and the table are stacked
	 * at their preferred heights and stretch horizontally, with container gaps around them.
	 */
	private void initLayout() {
		GroupLayout layout;
		GroupLayout.Group horiz, vert;

		pnlContent = new JPanel();
		pnlContent.setOpaque(false);

		tblWatches = new Table();

		/* Layout 'content' panel. */
		/* GroupLayout */
		{
			// The header is laid out by hand because JTable places its header in a scroll pane's
			// column header only when the table itself is the viewport view, and here pnlContent
			// is.
			layout = new GroupLayout(pnlContent);
			pnlContent.setLayout(layout);
			/* Set horizontal group */
			horiz = layout.createParallelGroup().add(tblWatches.getTableHeader(), 0, GroupLayout.PREFERRED_SIZE,
					Short.MAX_VALUE)
					.add(tblWatches, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
			layout.setHorizontalGroup(layout.createSequentialGroup().addContainerGap().add(horiz).addContainerGap());
			/* Set vertical group */
			vert = layout.createSequentialGroup().addContainerGap()
					.add(tblWatches.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.add(tblWatches, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap();
			layout.setVerticalGroup(vert);
		}
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents() {

		// Builds the popup menu with Remove, Add, a separator and a Format submenu of five radio
		// items, a separator and Auto. Every format item shares one handler that tells them apart
		// by event source.
		mnuPopup = new javax.swing.JPopupMenu();
		mnuPopup_Remove = new javax.swing.JMenuItem();
		mnuPopup_Add = new javax.swing.JMenuItem();
		mnuPopup_Sep = new javax.swing.JSeparator();
		mnuPopup_Format = new javax.swing.JMenu();
		mnuFormat_Binary = new javax.swing.JRadioButtonMenuItem();
		mnuFormat_Octal = new javax.swing.JRadioButtonMenuItem();
		mnuFormat_Dec_Unsigned = new javax.swing.JRadioButtonMenuItem();
		mnuFormat_Dec_Signed = new javax.swing.JRadioButtonMenuItem();
		mnuFormat_Hex = new javax.swing.JRadioButtonMenuItem();
		mnuFormat_Sep = new javax.swing.JSeparator();
		mnuFormat_Auto = new javax.swing.JRadioButtonMenuItem();
		scrollPane = new javax.swing.JScrollPane();

		mnuPopup_Remove.setMnemonic('R');
		mnuPopup_Remove.setText("Remove");
		mnuPopup_Remove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuPopup_RemoveActionPerformed(evt);
			}
		});
		mnuPopup.add(mnuPopup_Remove);

		mnuPopup_Add.setMnemonic('A');
		mnuPopup_Add.setText("Add");
		mnuPopup_Add.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuPopup_AddActionPerformed(evt);
			}
		});
		mnuPopup.add(mnuPopup_Add);

		mnuPopup.add(mnuPopup_Sep);

		mnuPopup_Format.setMnemonic('F');
		mnuPopup_Format.setText("Format");

		mnuFormat_Binary.setMnemonic('B');
		mnuFormat_Binary.setText("Binary");
		mnuFormat_Binary.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuFormatActionPerformed(evt);
			}
		});
		mnuPopup_Format.add(mnuFormat_Binary);

		mnuFormat_Octal.setMnemonic('O');
		mnuFormat_Octal.setText("Octal");
		mnuFormat_Octal.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuFormatActionPerformed(evt);
			}
		});
		mnuPopup_Format.add(mnuFormat_Octal);

		mnuFormat_Dec_Unsigned.setMnemonic('U');
		mnuFormat_Dec_Unsigned.setText("Decimal (unsigned)");
		mnuFormat_Dec_Unsigned.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuFormatActionPerformed(evt);
			}
		});
		mnuPopup_Format.add(mnuFormat_Dec_Unsigned);

		mnuFormat_Dec_Signed.setMnemonic('S');
		mnuFormat_Dec_Signed.setText("Decimal (signed)");
		mnuFormat_Dec_Signed.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuFormatActionPerformed(evt);
			}
		});
		mnuPopup_Format.add(mnuFormat_Dec_Signed);

		mnuFormat_Hex.setMnemonic('H');
		mnuFormat_Hex.setText("Hexadecimal");
		mnuFormat_Hex.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuFormatActionPerformed(evt);
			}
		});
		mnuPopup_Format.add(mnuFormat_Hex);

		mnuPopup_Format.add(mnuFormat_Sep);

		mnuFormat_Auto.setMnemonic('A');
		mnuFormat_Auto.setText("Auto");
		mnuFormat_Auto.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuFormatActionPerformed(evt);
			}
		});
		mnuPopup_Format.add(mnuFormat_Auto);

		mnuPopup.add(mnuPopup_Format);

		// The white background is also copied to the viewport in the constructor, and the
		// monospaced font is applied to the table there.
		setBackground(new java.awt.Color(255, 255, 255));
		setFont(new java.awt.Font("Monospaced", 0, 12));

		scrollPane.setBackground(new java.awt.Color(255, 255, 255));

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		this.setLayout(layout);
		// The scroll pane fills the panel, with a preferred size of 395 by 300.
		layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(scrollPane,
				org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(scrollPane,
				org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
	}

	/**
	 * Maps the chosen item to a Format by comparing the event source by identity and applies it to
	 * the row stored when the menu opened. For example, choosing Hexadecimal on row 1 sets that
	 * watch to HEXADECIMAL and repaints only the value cell of row 1.
	 */
	private void mnuFormatActionPerformed(java.awt.event.ActionEvent evt) {
		// Uses the stored point, not the current mouse position, because the click that chose the
		// item landed on the menu.
		int row = tblWatches.rowAtPoint(mnuPopup_point);
		Watch watch = watches.elementAt(row);
		Object src = evt.getSource();
		Watch.Format format = null;
		if (src == mnuFormat_Auto)
			format = Watch.Format.AUTO;
		else if (src == mnuFormat_Binary)
			format = Watch.Format.BINARY;
		else if (src == mnuFormat_Octal)
			format = Watch.Format.OCTAL;
		else if (src == mnuFormat_Dec_Unsigned)
			format = Watch.Format.UNSIGNED_DECIMAL;
		else if (src == mnuFormat_Dec_Signed)
			format = Watch.Format.SIGNED_DECIMAL;
		else if (src == mnuFormat_Hex)
			format = Watch.Format.HEXADECIMAL;
		else if (src == mnuFormat_Auto)
			format = Watch.Format.AUTO;
		watch.setFormat(format);
		// Only the value cell depends on the format.
		tblModel.fireTableCellUpdated(row, WatchTableModel.COL_ID_VALUE);
	}

	private void mnuPopup_RemoveActionPerformed(java.awt.event.ActionEvent evt) {
		// Acts on the row under the original right-click, not on the selected row.
		int row = tblWatches.rowAtPoint(mnuPopup_point);
		deleteWatchOnRow(row);
	}

	private void mnuPopup_AddActionPerformed(java.awt.event.ActionEvent evt) {
		// The new empty watch becomes the last row, and its index is announced as a single-row
		// insert.
		watches.add(new Watch());
		int row = watches.size() - 1;
		tblModel.fireTableRowsInserted(row, row);
		// Deferred so editing begins after the current event, including the row insert, has been
		// handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tblWatches.requestFocusInWindow();
				tblWatches.editCellAt(row, WatchTableModel.COL_ID_EXPRESSION);
				tblWatches.invalidate();
				tblWatches.repaint();
				exprCellEditor.startEdit();
			}
		});
	}

	// Variables declaration - do not modify
	javax.swing.JMenu mnuPopup_Format;
	javax.swing.JMenuItem mnuPopup_Add;
	javax.swing.JPopupMenu mnuPopup;
	javax.swing.JMenuItem mnuPopup_Remove;
	javax.swing.JRadioButtonMenuItem mnuFormat_Hex;
	javax.swing.JRadioButtonMenuItem mnuFormat_Binary;
	javax.swing.JRadioButtonMenuItem mnuFormat_Auto;
	javax.swing.JSeparator mnuFormat_Sep;
	javax.swing.JSeparator mnuPopup_Sep;
	javax.swing.JRadioButtonMenuItem mnuFormat_Octal;
	javax.swing.JRadioButtonMenuItem mnuFormat_Dec_Unsigned;
	javax.swing.JRadioButtonMenuItem mnuFormat_Dec_Signed;
	javax.swing.JScrollPane scrollPane;
	// End of variables declaration
	private JPanel pnlContent;
	/**
	 * Created in initLayout, not initComponents, so it stays null until initLayout runs.
	 */
	private Table tblWatches;
}
